/*
 * Stand-in for the package of react-native-webview, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.reactnativecommunity.webview;

import com.facebook.react.ReactPackage;

public class RNCWebViewPackage implements ReactPackage {
}
