/*
 * Keeps a flag, set from JavaScript, that native code can read through
 * isTextSelectionMenuDisabled.
 */
package com.belvolin;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNActionModeModule extends ReactContextBaseJavaModule {

  private boolean isTextSelectionMenuDisabled = false;

  public RNActionModeModule(ReactApplicationContext reactContext) {
      super(reactContext);
  }
  @ReactMethod
  public void setTextSelectionMenuEnabled(boolean disable){
      // The argument is stored unchanged, so passing true makes isTextSelectionMenuDisabled return
      // true.
      isTextSelectionMenuDisabled = disable;
  }

  public boolean isTextSelectionMenuDisabled(){
    return isTextSelectionMenuDisabled;
  }

  @Override
  public String getName() {
    return "RNActionMode";
  }
}
