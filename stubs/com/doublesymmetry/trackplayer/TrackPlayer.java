/*
 * Stand-in for the package of react-native-track-player, an npm package that builds only against real React
 * Native. It registers nothing here.
 */
package com.doublesymmetry.trackplayer;

import com.facebook.react.ReactPackage;

public class TrackPlayer implements ReactPackage {
}
