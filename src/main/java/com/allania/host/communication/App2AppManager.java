/*
 * Holds a Uri handed to the native side and passes it to JavaScript as an "App2AppReceiver" event
 * whose "requestedUri" field is the Uri's string form. One shared instance keeps the React
 * instance manager and a started flag. Until the flag is set, sendData only stores the Uri, and
 * setReactNativeAppStarted later resends it. setReactInstanceManager must be called before any
 * delivery, because sendEventToJs uses the manager directly.
 */
package com.allania.host.communication;

import android.net.Uri;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class App2AppManager {

    private static App2AppManager instance;
    private boolean isReactNativeAppStarted = false;
    private ReactInstanceManager reactInstanceManager;
    /**
     * Uri that arrived before start; a later arrival overwrites an earlier one, so at most one is
     * replayed.
     */
    private Uri data;

    private App2AppManager() {}

    public static App2AppManager getInstance() {
        if (instance == null ) {
            instance = new App2AppManager();
        }
        return instance;
    }

    private void sendEventToJs(Uri data){
        String requestedURI = data.toString();
        WritableMap params = Arguments.createMap();
        params.putString("requestedUri", requestedURI);
        ReactContext context = reactInstanceManager.getCurrentReactContext();
        // With no current React context the event is dropped and not retried.
        if (context != null) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("App2AppReceiver", params);
        }
    }

    public void sendData(Uri data){
        if (isReactNativeAppStarted){
            sendEventToJs(data);
        } else {
            // Keep the Uri until the React Native app has started
            this.data = data;
        }
    }

    public void setReactInstanceManager(ReactInstanceManager reactInstanceManager){
        this.reactInstanceManager = reactInstanceManager;
    }

    public void setReactNativeAppStarted(boolean isReactNativeAppStarted){
        this.isReactNativeAppStarted = isReactNativeAppStarted;
        if (this.data != null){
            // Deliver the Uri that arrived before the app had started
            sendData(this.data);
            // Cleared after delivery so a later call to setReactNativeAppStarted does not send the
            // same Uri again.
            this.data = null;
        }
    }
}
