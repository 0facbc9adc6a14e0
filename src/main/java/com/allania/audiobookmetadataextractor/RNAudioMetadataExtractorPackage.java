/*
 * Registers the audio metadata module with React Native. It creates one module for each call with
 * the given context and adds no view managers.
 */
package com.allania.audiobookmetadataextractor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * React Native Audio Metadata Extractor package.
 */
public class RNAudioMetadataExtractorPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Creates a new module instance on each call, for example after the React context is
        // recreated.
        return Arrays.<NativeModule>asList(
                new RNAudioMetadataExtractorModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
