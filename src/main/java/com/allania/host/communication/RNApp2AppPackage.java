/*
 * Registers the app-to-app and bookmark native modules with React Native. Each React context it
 * receives gets a new RNApp2App and a new RNBookmark, in that order.
 */
package com.allania.host.communication;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RNApp2AppPackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        List<NativeModule> list = new ArrayList<>();
        list.add(new RNApp2App(reactContext));
        list.add(new RNBookmark(reactContext));
        return list;
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // No custom views are provided, so the list is always empty.
        return Collections.emptyList();
    }
}
