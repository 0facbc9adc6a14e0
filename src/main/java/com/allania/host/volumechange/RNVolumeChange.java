/*
 * Bridge module registered as "RNVolumeChange" whose two JavaScript-callable methods only switch
 * the listening flag on the shared VolumeChangeManager singleton, and no events are emitted from
 * here.
 */
package com.allania.host.volumechange;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNVolumeChange extends ReactContextBaseJavaModule {
    /**
     * Assigned in the constructor, but no method in this class reads it.
     */
    private static ReactApplicationContext reactContext;

    RNVolumeChange(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

//Required for react-native bridge communication
    @Override
    public String getName() {
        return "RNVolumeChange";
    }

    @ReactMethod
    public void startListening() {
        VolumeChangeManager.getInstance().startListening();
    }

    @ReactMethod
    public void stopListening() {
        VolumeChangeManager.getInstance().stopListening();
    }

}
