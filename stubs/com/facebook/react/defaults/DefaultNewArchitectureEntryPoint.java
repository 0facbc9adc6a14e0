/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint: the new architecture (Fabric) is
 * off here, as the app's host sets it.
 */
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint {
  public static boolean getFabricEnabled() {
    return false;
  }
}
