/*
 * Stand-in for React Native's HeadlessJsTaskService: on a start command it asks getTaskConfig for
 * a task and hands that task to the JS side (AppRegistry.startHeadlessTask), creating the React
 * context first when the app has none.
 */
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.modules.appregistry.AppRegistry;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class HeadlessJsTaskService extends Service {
  private static final AtomicInteger sTaskId = new AtomicInteger();

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
    if (taskConfig != null) {
      startTask(taskConfig);
      return START_REDELIVER_INTENT;
    }
    return START_NOT_STICKY;
  }

  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    return null;
  }

  protected void startTask(HeadlessJsTaskConfig taskConfig) {
    ReactInstanceManager reactInstanceManager = getReactNativeHost().getReactInstanceManager();
    reactInstanceManager.createReactContextInBackground();
    reactInstanceManager.getCurrentReactContext().getJSModule(AppRegistry.class)
        .startHeadlessTask(sTaskId.incrementAndGet(), taskConfig.getTaskKey(), taskConfig.getData());
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) getApplication()).getReactNativeHost();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
