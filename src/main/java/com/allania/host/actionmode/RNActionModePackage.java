/*
 * Registers the action mode module with React Native and keeps a reference to it, so native code
 * can reach the same instance that JavaScript calls.
 */
package com.allania.host.actionmode;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNActionModePackage implements ReactPackage {

    private RNActionModeModule module;

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call replaces the kept reference, and getModule returns null until this has run
        // once.
        module = new RNActionModeModule(reactContext);
        return Arrays.<NativeModule>asList(module);
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    public RNActionModeModule getModule() {
        return module;
    }
}
