/*
 * Stand-in for the package of react-native-splash-screen, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package org.devio.rn.splashscreen;

import com.facebook.react.ReactPackage;

public class SplashScreenReactPackage implements ReactPackage {
}
