/*
 * Stand-in for the package of react-native-static-server, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.futurepress.staticserver;

import com.facebook.react.ReactPackage;

public class FPStaticServerPackage implements ReactPackage {
}
