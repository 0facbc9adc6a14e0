/*
 * Supplies the RNTextToSpeech module to the host app's React setup and adds no view managers. Each
 * call to createNativeModules builds a new module bound to the given context.
 */
package com.allania.host.texttospeech;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RNTextToSpeechPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(
            ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();


        // The module's constructor starts the speech engine immediately, so engine startup begins
        // when the package creates its modules.
        modules.add(new RNTextToSpeech(reactContext));

        return modules;
    }

}
