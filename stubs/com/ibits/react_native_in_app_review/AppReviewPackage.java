/*
 * Stand-in for the package of react-native-in-app-review, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.ibits.react_native_in_app_review;

import com.facebook.react.ReactPackage;

public class AppReviewPackage implements ReactPackage {
}
