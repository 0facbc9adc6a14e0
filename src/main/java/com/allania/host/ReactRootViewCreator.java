/*
 * Creates the app's React root view as a gesture-handler-enabled root view for the given activity.
 */
package com.allania.host;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

public class ReactRootViewCreator {

  public static ReactRootView createRootView(ReactActivity activity) {
    return new RNGestureHandlerEnabledRootView(activity);
  }
}
