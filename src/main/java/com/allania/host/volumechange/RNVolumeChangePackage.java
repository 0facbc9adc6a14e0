/*
 * Hands React Native the RNVolumeChange native module, made on the given React context, and an
 * empty view manager list. Both lists are requested when React Native collects the modules of its
 * packages.
 */
package com.allania.host.volumechange;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers RNVolumeChange with React Native: one native module and no view managers.
 */
public class RNVolumeChangePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new list and a new RNVolumeChange, so a rebuilt React context gets
        // its own instance.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new RNVolumeChange(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
