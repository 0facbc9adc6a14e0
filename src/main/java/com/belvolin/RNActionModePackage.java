/*
 * Registers the action-mode module and keeps a reference to it. This lets native code reach the
 * module's flag through getModule.
 */
package com.belvolin;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class RNActionModePackage implements ReactPackage {
  /**
   * Stays null until createNativeModules runs. Each later call replaces it with the new instance.
   */
  private RNActionModeModule module;

  @Nullable
  public RNActionModeModule getModule() {
    return module;
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
      module = new RNActionModeModule(reactContext);

      return Arrays.<NativeModule>asList(module);
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
      return Collections.emptyList();
  }
}
