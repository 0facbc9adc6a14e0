/*
 * Stand-in for the package of react-native-fs, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.rnfs;

import com.facebook.react.ReactPackage;

public class RNFSPackage implements ReactPackage {
}
