/*
 * Stand-in for the package of react-native-screens, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.swmansion.rnscreens;

import com.facebook.react.ReactPackage;

public class RNScreensPackage implements ReactPackage {
}
