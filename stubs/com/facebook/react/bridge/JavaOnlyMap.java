/*
 * Stand-in for React Native's JavaOnlyMap: a ReadableMap and WritableMap backed by a Java HashMap.
 * Numbers are read the way JS numbers are, as any Number.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

/**
 * React Native's JavaOnlyMap also has getDouble, getMap, putArray, putNull and merge, which this
 * stub lacks.
 */
public class JavaOnlyMap implements WritableMap {
  private final HashMap<String, Object> mBackingMap = new HashMap<>();

  public static JavaOnlyMap from(Map<String, Object> map) {
    JavaOnlyMap result = new JavaOnlyMap();
    result.mBackingMap.putAll(map);
    return result;
  }

  @Override
  public boolean hasKey(String name) {
    return mBackingMap.containsKey(name);
  }

  @Override
  public String getString(String name) {
    return (String) mBackingMap.get(name);
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) mBackingMap.get(name);
  }

  @Override
  public int getInt(String name) {
    return ((Number) mBackingMap.get(name)).intValue();
  }

  @Override
  public ReadableArray getArray(String name) {
    return (ReadableArray) mBackingMap.get(name);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = new HashMap<>();
    for (Map.Entry<String, Object> entry : mBackingMap.entrySet()) {
      map.put(entry.getKey(), Arguments.toJavaValue(entry.getValue()));
    }
    return map;
  }

  @Override
  public void putString(String key, String value) {
    mBackingMap.put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    mBackingMap.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    mBackingMap.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    mBackingMap.put(key, value);
  }

  @Override
  public void putMap(String key, ReadableMap value) {
    mBackingMap.put(key, value);
  }

  @Override
  public WritableMap copy() {
    return from(mBackingMap);
  }
}
