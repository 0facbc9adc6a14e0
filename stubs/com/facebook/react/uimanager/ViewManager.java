/*
 * Stand-in for React Native's ViewManager: makes the native views of one JS component class and
 * sets their @ReactProp properties. A view's id is its React tag, as in React Native.
 */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public Map getExportedCustomDirectEventTypeConstants() {
    return null;
  }

  public T createView(int reactTag, ThemedReactContext reactContext, ReadableMap props) {
    T view = createViewInstance(reactContext);
    view.setId(reactTag);
    updateProperties(view, props);
    return view;
  }

  public void updateProperties(T view, ReadableMap props) {
    for (Method method : getClass().getMethods()) {
      ReactProp prop = method.getAnnotation(ReactProp.class);
      if (prop != null && props != null && props.hasKey(prop.name())) {
        try {
          method.invoke(this, view, props.toHashMap().get(prop.name()));
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException("Error while updating prop " + prop.name(), e);
        }
      }
    }
  }
}
