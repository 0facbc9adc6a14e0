/*
 * Stand-in for the package of react-native-device-info, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.learnium.RNDeviceInfo;

import com.facebook.react.ReactPackage;

public class RNDeviceInfo implements ReactPackage {
}
