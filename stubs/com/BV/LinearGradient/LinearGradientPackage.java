/*
 * Stand-in for the package of react-native-linear-gradient, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.BV.LinearGradient;

import com.facebook.react.ReactPackage;

public class LinearGradientPackage implements ReactPackage {
}
