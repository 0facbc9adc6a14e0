/*
 * Stand-in for the package of react-native-pager-view, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.reactnativepagerview;

import com.facebook.react.ReactPackage;

public class PagerViewPackage implements ReactPackage {
}
