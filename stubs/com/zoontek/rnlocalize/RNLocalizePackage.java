/*
 * Stand-in for the package of react-native-localize, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.zoontek.rnlocalize;

import com.facebook.react.ReactPackage;

public class RNLocalizePackage implements ReactPackage {
}
