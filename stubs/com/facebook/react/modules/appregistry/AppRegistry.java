/*
 * Stand-in for React Native's AppRegistry: the JS side's entry for running a component or a
 * headless task.
 */
package com.facebook.react.modules.appregistry;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;

public interface AppRegistry extends JavaScriptModule {
  void runApplication(String appKey, WritableMap appParameters);

  void startHeadlessTask(int taskId, String taskKey, WritableMap data);
}
