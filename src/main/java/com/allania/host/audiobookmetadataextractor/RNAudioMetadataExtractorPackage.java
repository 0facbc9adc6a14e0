/*
 * Registers the audio metadata module with React Native, supplying that one native module and no
 * view managers.
 */
package com.allania.host.audiobookmetadataextractor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNAudioMetadataExtractorPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built on every call, so no state is shared between React contexts.
        return Arrays.<NativeModule>asList(new RNAudioMetadataExtractorModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
