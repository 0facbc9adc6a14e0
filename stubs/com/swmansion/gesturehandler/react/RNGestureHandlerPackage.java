/*
 * Stand-in for the package of react-native-gesture-handler, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.swmansion.gesturehandler.react;

import com.facebook.react.ReactPackage;

public class RNGestureHandlerPackage implements ReactPackage {
}
