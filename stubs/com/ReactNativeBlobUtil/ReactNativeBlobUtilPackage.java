/*
 * Stand-in for the package of react-native-blob-util, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.ReactNativeBlobUtil;

import com.facebook.react.ReactPackage;

public class ReactNativeBlobUtilPackage implements ReactPackage {
}
