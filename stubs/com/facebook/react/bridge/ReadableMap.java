/*
 * Stand-in for React Native's ReadableMap: a JS object handed to or from native code.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  boolean hasKey(String name);

  String getString(String name);

  boolean getBoolean(String name);

  int getInt(String name);

  ReadableArray getArray(String name);

  HashMap<String, Object> toHashMap();
}
