package com.valbetra;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * The native module that ValbeTraPackage registers, exposed to JavaScript as "ValbeTra".
 */
public class ValbeTraModule extends ReactContextBaseJavaModule {
  public ValbeTraModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "ValbeTra";
  }
}
