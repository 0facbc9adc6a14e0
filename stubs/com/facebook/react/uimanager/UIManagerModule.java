/*
 * Stand-in for React Native's UIManagerModule: keeps the view managers by name and the root views
 * by tag; the JS side's createView makes a view with its manager and adds it to its root view.
 */
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIManagerModule extends ReactContextBaseJavaModule {
  private final Map<String, ViewManager> mViewManagers = new HashMap<>();
  private final Map<Integer, ViewGroup> mRootViews = new HashMap<>();
  private int mNextRootViewTag = 1;

  public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagers) {
    super(reactContext);
    for (ViewManager viewManager : viewManagers) {
      mViewManagers.put(viewManager.getName(), viewManager);
    }
  }

  @Override
  public String getName() {
    return "UIManager";
  }

  public int addRootView(ViewGroup rootView) {
    int tag = mNextRootViewTag;
    mNextRootViewTag += 10;
    mRootViews.put(tag, rootView);
    return tag;
  }

  public void removeRootView(ViewGroup rootView) {
    mRootViews.values().remove(rootView);
  }

  @ReactMethod
  public void createView(int tag, String className, int rootViewTag, ReadableMap props) {
    ViewManager viewManager = mViewManagers.get(className);
    if (viewManager == null) {
      throw new IllegalArgumentException("No ViewManager found for class " + className);
    }
    ViewGroup rootView = mRootViews.get(rootViewTag);
    View view = viewManager.createView(tag, new ThemedReactContext(getReactApplicationContext(), rootView.getContext()), props);
    // The stub adds each new view straight to its root view, whereas React Native leaves it
    // unattached until manageChildren or setChildren places it.
    rootView.addView(view);
  }
}
