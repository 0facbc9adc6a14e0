/*
 * Stand-in for the package of react-native-zip-archive, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.rnziparchive;

import com.facebook.react.ReactPackage;

public class RNZipArchivePackage implements ReactPackage {
}
