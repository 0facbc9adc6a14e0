/*
 * Stand-in for React Native's PromiseImpl: settles the promise of one native call by sending the
 * result or the rejection to the JS side. Only the first settlement counts, as in React Native.
 */
package com.facebook.react.bridge;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class PromiseImpl implements Promise {
  private static final String ERROR_DEFAULT_CODE = "EUNSPECIFIED";

  private final CatalystInstance mCatalystInstance;
  private final String mCall;
  private final AtomicBoolean mSettled = new AtomicBoolean();

  public PromiseImpl(CatalystInstance catalystInstance, String call) {
    mCatalystInstance = catalystInstance;
    mCall = call;
  }

  private void settle(String key, Object value) {
    if (mSettled.compareAndSet(false, true)) {
      try {
        mCatalystInstance.sendToJs(new JSONObject().put("promise", mCall).put(key, CatalystInstance.toJson(value)));
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private void settleRejection(String code, String message) {
    try {
      settle("reject", new JSONObject().put("code", code).put("message", message == null ? JSONObject.NULL : message));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void resolve(Object value) {
    settle("resolve", value);
  }

  @Override
  public void reject(String message) {
    settleRejection(ERROR_DEFAULT_CODE, message);
  }

  @Override
  public void reject(String code, String message) {
    settleRejection(code, message);
  }

  @Override
  public void reject(Throwable throwable) {
    settleRejection(ERROR_DEFAULT_CODE, throwable.getMessage());
  }
}
