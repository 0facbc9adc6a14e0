/*
 * Stand-in for react-native-gesture-handler's root view, an npm package that builds only against
 * real React Native: a plain ReactRootView here.
 */
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

public class RNGestureHandlerEnabledRootView extends ReactRootView {
  public RNGestureHandlerEnabledRootView(Context context) {
    super(context);
  }
}
