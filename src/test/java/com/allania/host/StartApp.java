package com.allania.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Runs the app the way its users run it (start.sh): Robolectric is the Android host, a device on
 * unmetered Wi-Fi, and the React Native stand-in's bridge plays the JS side. It launches
 * MainActivity (with a VIEW intent when a URI is given), then reads lines from standard input:
 * "Module.method [JSON arguments]" calls a native module as the JS side would, "intent URI" hands a
 * VIEW intent to the running activity, "media PATH {"duration":"90500","title":..}" gives the
 * device's decoder a file's metadata (METADATA_KEY_ names; a relative PATH is under the app's files
 * folder). After each line the main looper, background work and the services that the app starts
 * run for a bounded time, and all that reached the JS side is printed, one JSON object a line.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  public static void main(String[] args) {
    System.setProperty("start.uri", args.length > 0 ? args[0] : "");
    Result result = new JUnitCore().run(StartApp.class);
    for (Failure failure : result.getFailures()) {
      failure.getException().printStackTrace();
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    String uri = System.getProperty("start.uri", "");
    AppHost app = AppHost.launch(uri.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    run(app);
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    for (String line = input.readLine(); line != null; line = input.readLine()) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      try {
        if (line.startsWith("intent ")) {
          app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line.substring(7).trim())));
        } else if (line.startsWith("media ")) {
          String[] parts = line.split(" ", 3);
          String source = parts[1].contains(":") || parts[1].startsWith("/") ? parts[1]
              : new File(app.activity().getFilesDir(), parts[1]).getPath();
          JSONObject metadata = new JSONObject(parts[2]);
          for (Iterator<String> keys = metadata.keys(); keys.hasNext(); ) {
            String key = keys.next();
            ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.class.getField("METADATA_KEY_" + key.toUpperCase()).getInt(null), metadata.getString(key));
          }
        } else {
          int space = line.indexOf(' ');
          String method = space < 0 ? line : line.substring(0, space);
          int dot = method.lastIndexOf('.');
          app.bridge.callNativeMethod(method.substring(0, dot), method.substring(dot + 1),
              new JSONArray(space < 0 ? "[]" : line.substring(space + 1)));
        }
      } catch (Exception e) {
        System.out.println(new JSONObject().put("error", e.toString()));
      }
      run(app);
    }
    app.controller.pause().stop().destroy();
  }

  /** 150 rounds of settle; the services that the app starts meanwhile are started, as Android would. */
  private static void run(AppHost app) throws Exception {
    for (int round = 0; round < 150; round++) {
      Intent service;
      while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
        Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
            .create().startCommand(0, 1);
      }
      for (JSONObject message : app.settle(1)) {
        System.out.println(message);
      }
    }
  }
}
