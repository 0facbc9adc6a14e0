/*
 * Stand-in for React Native's DefaultReactNativeHost: a ReactNativeHost with the new-architecture
 * and Hermes switches.
 */
package com.facebook.react.defaults;

import android.app.Application;

import com.facebook.react.ReactNativeHost;

public abstract class DefaultReactNativeHost extends ReactNativeHost {
  protected DefaultReactNativeHost(Application application) {
    super(application);
  }

  protected boolean isNewArchEnabled() {
    return false;
  }

  protected Boolean isHermesEnabled() {
    return true;
  }
}
