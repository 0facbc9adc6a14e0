/*
 * Stand-in for React Native's CallbackImpl: hands a callback's arguments to the JS side. A callback
 * may be invoked once, as in React Native.
 */
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackImpl implements Callback {
  private final CatalystInstance mCatalystInstance;
  private final String mCall;
  private boolean mInvoked;

  public CallbackImpl(CatalystInstance catalystInstance, String call) {
    mCatalystInstance = catalystInstance;
    mCall = call;
  }

  @Override
  public void invoke(Object... args) {
    if (mInvoked) {
      throw new RuntimeException("Illegal callback invocation from native module. This callback type only permits a single invocation from native code.");
    }
    mInvoked = true;
    try {
      mCatalystInstance.sendToJs(new JSONObject().put("callback", mCall).put("args", CatalystInstance.toJson(args)));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
