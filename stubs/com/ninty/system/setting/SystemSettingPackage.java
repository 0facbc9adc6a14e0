/*
 * Stand-in for the package of react-native-system-setting, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.ninty.system.setting;

import com.facebook.react.ReactPackage;

public class SystemSettingPackage implements ReactPackage {
}
