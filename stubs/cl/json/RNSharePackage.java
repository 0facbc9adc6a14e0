/*
 * Stand-in for the package of react-native-share, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package cl.json;

import com.facebook.react.ReactPackage;

public class RNSharePackage implements ReactPackage {
}
