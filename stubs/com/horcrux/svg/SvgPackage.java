/*
 * Stand-in for the package of react-native-svg, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.horcrux.svg;

import com.facebook.react.ReactPackage;

public class SvgPackage implements ReactPackage {
}
