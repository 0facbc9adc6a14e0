/*
 * Exposes openLink to JavaScript, which asks Android to open a URL in whatever activity handles
 * ACTION_VIEW for it and reports failure through a callback.
 */
package com.allania.host.sendintent;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNSendIntent extends ReactContextBaseJavaModule {


    public RNSendIntent(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNSendIntent";
    }

    @ReactMethod
    public void openLink(String link, Callback callback) {

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getReactApplicationContext().startActivity(intent);
        } catch (Exception ex) {
            // The callback is invoked only on failure; a successful launch never calls it.
            callback.invoke("The desired link can not be handled by any application on the device.");
        }
    }
}
