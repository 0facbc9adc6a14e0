/*
 * Stand-in for the package of react-native-view-shot, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package fr.greweb.reactnativeviewshot;

import com.facebook.react.ReactPackage;

public class RNViewShotPackage implements ReactPackage {
}
