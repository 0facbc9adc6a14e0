/*
 * Stand-in for the package of @react-native-firebase/app, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package io.invertase.firebase.app;

import com.facebook.react.ReactPackage;

public class ReactNativeFirebaseAppPackage implements ReactPackage {
}
