/*
 * Stand-in for React Native's JavaOnlyArray: a ReadableArray and WritableArray backed by a Java
 * ArrayList.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * React Native's JavaOnlyArray also has push and get methods for other value types, absent here.
 */
public class JavaOnlyArray implements WritableArray {
  private final List<Object> mBackingList = new ArrayList<>();

  public static JavaOnlyArray from(List<?> list) {
    JavaOnlyArray result = new JavaOnlyArray();
    result.mBackingList.addAll(list);
    return result;
  }

  @Override
  public int size() {
    return mBackingList.size();
  }

  @Override
  public String getString(int index) {
    return (String) mBackingList.get(index);
  }

  @Override
  public ReadableMap getMap(int index) {
    return (ReadableMap) mBackingList.get(index);
  }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> list = new ArrayList<>();
    for (Object value : mBackingList) {
      list.add(Arguments.toJavaValue(value));
    }
    return list;
  }

  @Override
  public void pushMap(ReadableMap map) {
    mBackingList.add(map);
  }
}
