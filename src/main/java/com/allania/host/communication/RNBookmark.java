/*
 * Lets JavaScript read a stored playback-progress string from the app's default shared
 * preferences; the string is returned by resolving the promise.
 */
package com.allania.host.communication;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNBookmark extends ReactContextBaseJavaModule {

    public RNBookmark(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void fetchNativeBookmark(Promise promise) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext().getApplicationContext());
        // When the key is missing the promise resolves with the four-letter text "null", not a
        // null value, so JavaScript has to compare against that text.
        String currentString = preferences.getString("playback-progress-updated", "null");
        promise.resolve(currentString);
    }

    @NonNull
    @Override
    public String getName() {
        return "RNBookmark";
    }
}
