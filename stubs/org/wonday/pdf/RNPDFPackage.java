/*
 * Stand-in for the package of react-native-pdf, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package org.wonday.pdf;

import com.facebook.react.ReactPackage;

public class RNPDFPackage implements ReactPackage {
}
