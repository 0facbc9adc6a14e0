/*
 * Stand-in for react-native-splash-screen's SplashScreen, an npm package that builds only against
 * real React Native. Its splash dialog is not shown here.
 */
package org.devio.rn.splashscreen;

import android.app.Activity;

public class SplashScreen {
  public static void show(Activity activity) {
  }

  public static void hide(Activity activity) {
  }
}
