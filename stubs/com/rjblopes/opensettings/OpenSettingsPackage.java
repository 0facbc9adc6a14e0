/*
 * Stand-in for the package of react-native-open-settings, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.rjblopes.opensettings;

import com.facebook.react.ReactPackage;

public class OpenSettingsPackage implements ReactPackage {
}
