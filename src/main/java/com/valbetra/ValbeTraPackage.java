/*
 * Registers one native module, ValbeTraModule, with React Native and no view managers; React
 * Native calls both factory methods for each application context it sets up.
 */
package com.valbetra;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ValbeTraPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(
    ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();

    // A fresh module is created for every context passed in, so instances are not shared across
    // contexts.
    modules.add(new ValbeTraModule(reactContext));

    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
