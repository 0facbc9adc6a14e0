/*
 * Stand-in for React Native's ReactPackage (React Native is not served by any registry and its
 * runtime is native code): hands the host a package's native modules and view managers. The
 * stand-ins of third-party packages in stubs/ keep these defaults and register nothing.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public interface ReactPackage {
  default List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  default List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
