package com.allania.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import com.allania.host.backgroundmode.RNBackgroundModeManager;
import com.allania.host.communication.App2AppManager;
import com.allania.host.download.RNDownloadManager;
import com.allania.host.volumechange.VolumeChangeManager;
import com.facebook.react.bridge.CatalystInstance;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app as Robolectric starts it from the manifest, on a device with unmetered Wi-Fi, with the
 * bridge stand-in playing the JS side. The app's process-wide singletons and WorkManager are made
 * anew for each launch, as a new process would have them. WorkManager reads Robolectric's clock
 * (robolectric.properties instruments androidx.work), so a retry's backoff passes in settle.
 */
public final class AppHost {
  public final ActivityController<MainActivity> controller;
  public final CatalystInstance bridge;

  private AppHost(Intent launchIntent) {
    for (Class<?> singleton : new Class<?>[] {App2AppManager.class, RNBackgroundModeManager.class,
        RNDownloadManager.class, VolumeChangeManager.class, WorkManagerImpl.class}) {
      try {
        Field instance = singleton.getDeclaredField(singleton == WorkManagerImpl.class ? "sDefaultInstance" : "instance");
        instance.setAccessible(true);
        instance.set(null, null);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    WorkManagerImpl.setDelegate(null);
    setUnmeteredNetwork(true);
    controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
    bridge = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
        .getReactInstanceManager().getCurrentReactContext().getCatalystInstance();
  }

  public static AppHost launch(Intent launchIntent) {
    return new AppHost(launchIntent);
  }

  public static AppHost launch() {
    return new AppHost(null);
  }

  public static void setUnmeteredNetwork(boolean unmetered) {
    ConnectivityManager connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        unmetered ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addTransportType(unmetered ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
    if (unmetered) {
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }
    shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
  }

  public MainActivity activity() {
    return controller.get();
  }

  /** Calls "Module.method" as the JS side would, then lets the app run for a few rounds. */
  public List<JSONObject> call(String method, Object... args) throws Exception {
    int dot = method.lastIndexOf('.');
    bridge.callNativeMethod(method.substring(0, dot), method.substring(dot + 1), new JSONArray(args));
    return settle(5);
  }

  /**
   * Runs the main looper beside the background threads, and returns what reached the JS side
   * meanwhile. Its clock goes on 2 s a round, but stands while a worker runs: a worker's end posts
   * work that is due only after WorkManager has marked it finished.
   */
  public List<JSONObject> settle(int rounds) throws Exception {
    List<JSONObject> messages = new ArrayList<>();
    WorkQuery running = WorkQuery.Builder.fromStates(Collections.singletonList(WorkInfo.State.RUNNING)).build();
    for (int round = 0; round < rounds; round++) {
      if (WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfos(running).get().isEmpty()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      } else {
        shadowOf(Looper.getMainLooper()).idle();
      }
      Thread.sleep(20);
      messages.addAll(bridge.takeMessagesToJs());
    }
    return messages;
  }
}
