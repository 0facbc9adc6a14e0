/*
 * Stand-in for the package of @react-native-firebase/crashlytics, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package io.invertase.firebase.crashlytics;

import com.facebook.react.ReactPackage;

public class ReactNativeFirebaseCrashlyticsPackage implements ReactPackage {
}
