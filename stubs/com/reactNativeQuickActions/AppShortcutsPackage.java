/*
 * Stand-in for the package of react-native-quick-actions, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.reactNativeQuickActions;

import com.facebook.react.ReactPackage;

public class AppShortcutsPackage implements ReactPackage {
}
