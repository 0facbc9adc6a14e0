/*
 * Stand-in for React Native's WritableArray: a JS array that native code builds.
 */
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushMap(ReadableMap map);
}
