/*
 * Exposes a React Native module named RNActionMode that keeps one flag, set from JavaScript and
 * read by native code, telling whether the text selection menu is disabled.
 */
package com.allania.host.actionmode;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNActionModeModule extends ReactContextBaseJavaModule {

    private boolean isTextSelectionMenuDisabled = false;

    public RNActionModeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNActionMode";
    }

    public boolean isTextSelectionMenuDisabled() {
        return isTextSelectionMenuDisabled;
    }

    @ReactMethod
    public void setTextSelectionMenuEnabled(boolean disable) {
        // The argument is stored as is, so passing true marks the menu disabled.
        this.isTextSelectionMenuDisabled = disable;
    }
}
