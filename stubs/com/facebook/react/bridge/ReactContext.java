/*
 * Stand-in for React Native's ReactContext: the Context of a running React instance, which knows
 * its bridge and the current activity.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactContext extends ContextWrapper {
  private CatalystInstance mCatalystInstance;
  private volatile Activity mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void initializeWithInstance(CatalystInstance catalystInstance) {
    mCatalystInstance = catalystInstance;
  }

  public CatalystInstance getCatalystInstance() {
    return mCatalystInstance;
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return mCatalystInstance.getJSModule(jsInterface);
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
  }

  public void onHostDestroy() {
    mCurrentActivity = null;
  }
}
