/*
 * Stand-in for React Native's NativeModule (React Native is not served by any registry and its
 * runtime is native code): a Java object that the JS side reaches by its name.
 */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
