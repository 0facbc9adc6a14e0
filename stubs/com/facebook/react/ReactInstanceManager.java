/*
 * Stand-in for React Native's ReactInstanceManager. It creates the ReactApplicationContext with
 * its bridge, registers the UIManager, then the native modules and view managers of every
 * package, attaches root views (the JS side is told to run the component, AppRegistry.runApplication)
 * and passes the current activity on. There is no JS bundle to load, so the context is ready at
 * once.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.appregistry.AppRegistry;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private final Context mApplicationContext;
  private final List<ReactPackage> mPackages;
  private volatile ReactApplicationContext mCurrentReactContext;
  private Activity mCurrentActivity;
  private String mColorScheme;

  ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
    mApplicationContext = applicationContext;
    mPackages = packages;
  }

  public ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  public synchronized void createReactContextInBackground() {
    // A repeat call returns here silently, whereas React Native asserts that initial creation
    // starts only once.
    if (mCurrentReactContext != null) {
      return;
    }
    ReactApplicationContext reactContext = new ReactApplicationContext(mApplicationContext);
    CatalystInstance catalystInstance = new CatalystInstance();
    reactContext.initializeWithInstance(catalystInstance);
    List<ViewManager> viewManagers = new ArrayList<>();
    for (ReactPackage reactPackage : mPackages) {
      viewManagers.addAll(reactPackage.createViewManagers(reactContext));
    }
    // Only UIManager is added beside the packages' modules; React Native also registers its core
    // modules, such as timing and device info.
    catalystInstance.registerNativeModule(new UIManagerModule(reactContext, viewManagers));
    for (ReactPackage reactPackage : mPackages) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        catalystInstance.registerNativeModule(module);
      }
    }
    mColorScheme = colorScheme(mApplicationContext.getResources().getConfiguration());
    if (mCurrentActivity != null) {
      reactContext.onHostResume(mCurrentActivity);
    }
    mCurrentReactContext = reactContext;
  }

  void attachRootView(ReactRootView rootView) {
    createReactContextInBackground();
    UIManagerModule uiManager = (UIManagerModule) mCurrentReactContext.getCatalystInstance().getNativeModule("UIManager");
    int rootTag = uiManager.addRootView(rootView);
    WritableMap appParameters = Arguments.createMap();
    appParameters.putInt("rootTag", rootTag);
    if (rootView.getAppProperties() != null) {
      appParameters.putMap("initialProps", Arguments.fromBundle(rootView.getAppProperties()));
    }
    mCurrentReactContext.getJSModule(AppRegistry.class).runApplication(rootView.getJSModuleName(), appParameters);
  }

  void detachRootView(ReactRootView rootView) {
    if (mCurrentReactContext != null) {
      ((UIManagerModule) mCurrentReactContext.getCatalystInstance().getNativeModule("UIManager")).removeRootView(rootView);
    }
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
    if (mCurrentReactContext != null) {
      mCurrentReactContext.onHostResume(activity);
    }
  }

  public void onHostDestroy(Activity activity) {
    if (activity == mCurrentActivity) {
      mCurrentActivity = null;
      if (mCurrentReactContext != null) {
        mCurrentReactContext.onHostDestroy();
      }
    }
  }

  /** Tells the JS side a new colour scheme, as React Native's appearance module does. */
  public void onConfigurationChanged(Context updatedContext, Configuration newConfig) {
    String colorScheme = colorScheme(newConfig);
    if (mCurrentReactContext != null && !colorScheme.equals(mColorScheme)) {
      mColorScheme = colorScheme;
      WritableMap appearance = Arguments.createMap();
      appearance.putString("colorScheme", colorScheme);
      mCurrentReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("appearanceChanged", appearance);
    }
  }

  private static String colorScheme(Configuration configuration) {
    return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light";
  }
}
