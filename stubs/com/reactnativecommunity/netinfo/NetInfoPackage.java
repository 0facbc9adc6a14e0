/*
 * Stand-in for the package of @react-native-community/netinfo, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.reactnativecommunity.netinfo;

import com.facebook.react.ReactPackage;

public class NetInfoPackage implements ReactPackage {
}
