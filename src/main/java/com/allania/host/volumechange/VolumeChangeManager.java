/*
 * Process-wide singleton that holds a listening flag, which startListening and stopListening set
 * and getListeningStatus reports. It also has a helper that emits a named event with a payload to
 * JavaScript through RCTDeviceEventEmitter.
 */
package com.allania.host.volumechange;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class VolumeChangeManager {
    private static VolumeChangeManager instance = null;

    private boolean isListeningEnabled = false;

    private VolumeChangeManager() {}

    public static VolumeChangeManager getInstance() {
        // The single instance is created on the first call and reused afterwards.
        if(instance == null) {
            instance = new VolumeChangeManager();
        }
        return instance;
    }

    public boolean getListeningStatus() {
        return isListeningEnabled;
    }

    /**
     * Does not consult the listening flag, so the event name and params reach the JavaScript
     * emitter exactly as given.
     */
    public void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    public void startListening() {
        isListeningEnabled = true;
    }

    public void stopListening() {
        isListeningEnabled = false;
    }
}
