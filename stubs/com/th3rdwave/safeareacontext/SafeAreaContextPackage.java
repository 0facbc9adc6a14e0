/*
 * Stand-in for the package of react-native-safe-area-context, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.th3rdwave.safeareacontext;

import com.facebook.react.ReactPackage;

public class SafeAreaContextPackage implements ReactPackage {
}
