/*
 * Registers the background mode module with React Native, giving a new RNBackgroundMode per call
 * and no view managers.
 */
package com.allania.host.backgroundmode;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RNBackgroundModePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Every instance reads and writes the mode through the shared manager singleton, so all
        // instances see the same saved mode.
        modules.add(new RNBackgroundMode(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
