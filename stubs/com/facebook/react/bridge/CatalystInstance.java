/*
 * Stand-in for React Native's CatalystInstance, the bridge between native modules and the JS
 * side. React Native's runtime is native code that cannot run on the JVM, so this bridge plays the
 * JS side's end of it: callNativeMethod is a JS call of a native module's @ReactMethod, and all
 * that native code sends to the JS side (events, JS module calls, promise results, callback
 * arguments) is queued as one JSON object each, where the JS side takes it (takeMessagesToJs).
 */
package com.facebook.react.bridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalystInstance {
  private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
  private final List<JSONObject> mMessagesToJs = new ArrayList<>();

  public void registerNativeModule(NativeModule module) {
    NativeModule existing = mNativeModules.put(module.getName(), module);
    if (existing != null) {
      throw new IllegalStateException("Native module " + module.getClass().getSimpleName() + " tried to override "
          + existing.getClass().getSimpleName() + " for module name " + module.getName()
          + ". Check the getPackages() method in MainApplication.java, it might be that module is being created twice.");
    }
  }

  public NativeModule getNativeModule(String moduleName) {
    return mNativeModules.get(moduleName);
  }

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          callFunction(jsInterface.getSimpleName(), method.getName(), args == null ? new Object[0] : args);
          return null;
        });
  }

  /**
   * A call of a JS module. Events (RCTDeviceEventEmitter.emit, RCTEventEmitter.receiveEvent) are
   * written as their name and payload, a view's event with the view's tag too.
   */
  public void callFunction(String module, String method, Object[] args) {
    try {
      JSONObject message = new JSONObject();
      if (method.equals("emit")) {
        message.put("event", args[0]).put("payload", toJson(args[1]));
      } else if (method.equals("receiveEvent")) {
        message.put("event", args[1]).put("viewTag", args[0]).put("payload", toJson(args[2]));
      } else {
        message.put("call", module + "." + method).put("args", toJson(args));
      }
      sendToJs(message);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Calls a native module's @ReactMethod with the JS side's arguments; a Promise or Callback
   * parameter gets one that answers the JS side.
   */
  public void callNativeMethod(String moduleName, String methodName, JSONArray args) throws Exception {
    NativeModule module = mNativeModules.get(moduleName);
    if (module == null) {
      throw new IllegalArgumentException("Could not find native module " + moduleName);
    }
    String call = moduleName + "." + methodName;
    for (Method method : module.getClass().getMethods()) {
      if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
          if (types[i] == Promise.class) {
            values[i] = new PromiseImpl(this, call);
          } else if (types[i] == Callback.class) {
            values[i] = new CallbackImpl(this, call);
          } else {
            values[i] = fromJs(args.opt(i), types[i]);
          }
        }
        try {
          method.invoke(module, values);
        } catch (InvocationTargetException e) {
          throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        return;
      }
    }
    throw new IllegalArgumentException("Could not find @ReactMethod " + call);
  }

  void sendToJs(JSONObject message) {
    synchronized (mMessagesToJs) {
      mMessagesToJs.add(message);
    }
  }

  /** What native code has sent to the JS side since the last take, in order. */
  public List<JSONObject> takeMessagesToJs() {
    synchronized (mMessagesToJs) {
      List<JSONObject> messages = new ArrayList<>(mMessagesToJs);
      mMessagesToJs.clear();
      return messages;
    }
  }

  static Object toJson(Object value) {
    if (value instanceof Object[]) {
      JSONArray array = new JSONArray();
      for (Object element : (Object[]) value) {
        array.put(toJson(element));
      }
      return array;
    }
    return JSONObject.wrap(Arguments.toJavaValue(value));
  }

  private static Object fromJs(Object value, Class<?> type) {
    if (value instanceof Number) {
      Number number = (Number) value;
      return type == int.class || type == Integer.class ? (Object) number.intValue() : (Object) number.doubleValue();
    }
    return toJava(value);
  }

  private static Object toJava(Object json) {
    if (json instanceof JSONObject) {
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, toJava(((JSONObject) json).opt(key)));
      }
      return JavaOnlyMap.from(map);
    }
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) {
        list.add(toJava(((JSONArray) json).opt(i)));
      }
      return JavaOnlyArray.from(list);
    }
    return json == JSONObject.NULL ? null : json;
  }
}
