/*
 * Stand-in for com.facebook.soloader.SoLoader, which loads React Native's native libraries. The
 * React Native stand-in has none, and the real SoLoader cannot initialise under Robolectric.
 */
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  public static void init(Context context, boolean nativeExopackage) {
  }
}
