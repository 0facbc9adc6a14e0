package com.allania.host.audiobookmetadataextractor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.Collections;

/**
 * Registers the metadata extractor module and provides no view managers.
 */
public class RNAudioMetadataExtractorPackage implements ReactPackage {
    @Override
    public java.util.List<com.facebook.react.bridge.NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new RNAudioMetadataExtractorModule(reactContext));
    }

    @Override
    public java.util.List<com.facebook.react.uimanager.ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
