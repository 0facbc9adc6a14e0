/*
 * Stand-in for React Native's BaseJavaModule: the base of every native module.
 */
package com.facebook.react.bridge;

public abstract class BaseJavaModule implements NativeModule {
  /** Called when the React instance that holds the module is torn down. */
  public void onCatalystInstanceDestroy() {}
}
