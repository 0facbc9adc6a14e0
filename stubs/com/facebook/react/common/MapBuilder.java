/*
 * Stand-in for React Native's MapBuilder.
 */
package com.facebook.react.common;

import java.util.HashMap;
import java.util.Map;

/**
 * React Native's MapBuilder has more of overloads.
 */
public class MapBuilder {
  public static <K, V> Map<K, V> of(K k1, V v1) {
    Map<K, V> map = new HashMap<>();
    map.put(k1, v1);
    return map;
  }
}
