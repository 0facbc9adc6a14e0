/*
 * Stand-in for the package of react-native-reanimated, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.swmansion.reanimated;

import com.facebook.react.ReactPackage;

public class ReanimatedPackage implements ReactPackage {
}
