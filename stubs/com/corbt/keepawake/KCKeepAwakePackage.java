/*
 * Stand-in for the package of react-native-keep-awake, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.corbt.keepawake;

import com.facebook.react.ReactPackage;

public class KCKeepAwakePackage implements ReactPackage {
}
