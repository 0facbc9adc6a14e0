/*
 * Stand-in for the package of @react-native-clipboard/clipboard, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.reactnativecommunity.clipboard;

import com.facebook.react.ReactPackage;

public class ClipboardPackage implements ReactPackage {
}
