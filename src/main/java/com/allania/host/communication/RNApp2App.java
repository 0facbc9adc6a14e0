/*
 * Exposes one method to JavaScript under the module name "RNApp2App". JavaScript calls it once it
 * is ready, which marks the shared App2AppManager as started and delivers any Uri held back until
 * then.
 */
package com.allania.host.communication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNApp2App extends ReactContextBaseJavaModule {

    public RNApp2App(@Nullable ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "RNApp2App";
    }

    @ReactMethod
    public void reactNativeAppHasStarted() {
        App2AppManager.getInstance().setReactNativeAppStarted(true);
    }
}
