/*
 * Stand-in for the package of react-native-fast-image, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.dylanvann.fastimage;

import com.facebook.react.ReactPackage;

public class FastImageViewPackage implements ReactPackage {
}
