/*
 * Stand-in for the package of react-native-view-overflow, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.entria.views;

import com.facebook.react.ReactPackage;

public class RNViewOverflowPackage implements ReactPackage {
}
