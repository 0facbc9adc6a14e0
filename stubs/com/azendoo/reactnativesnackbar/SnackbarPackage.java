/*
 * Stand-in for the package of react-native-snackbar, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.azendoo.reactnativesnackbar;

import com.facebook.react.ReactPackage;

public class SnackbarPackage implements ReactPackage {
}
