/*
 * Stand-in for the package of react-native-orientation-locker, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package org.wonday.orientation;

import com.facebook.react.ReactPackage;

public class OrientationPackage implements ReactPackage {
}
