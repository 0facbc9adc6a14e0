/*
 * Tests MainApplication's app-wide behavior: track player broadcasts become the bookmark that JS
 * fetches, and React Native's HTTP client sends the app's User-Agent. Before each test, the
 * LocalBroadcastManager singleton is cleared and the application's onCreate runs again, so
 * receivers registered there belong to this test's app only.
 */
package com.allania.host;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.modules.network.OkHttpClientProvider;

import java.lang.reflect.Field;
import java.util.List;

import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
  /** The sandbox keeps LocalBroadcastManager's singleton, with earlier tests' app and receivers. */
  @Before
  public void freshLocalBroadcasts() throws Exception {
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
    // Run again after the reset so the application registers with the fresh LocalBroadcastManager.
    RuntimeEnvironment.getApplication().onCreate();
  }

  private static String bookmark(AppHost app) throws Exception {
    // LocalBroadcastManager delivers on the main looper, so settling first handles any broadcasts
    // sent earlier before the fetch.
    app.settle(1);
    List<JSONObject> sent = app.call("RNBookmark.fetchNativeBookmark");
    // The promise's reply is the last message. A JSON null reads as "null"; otherwise the reply is
    // a JSON string holding uuid, trackNo and position.
    return sent.get(sent.size() - 1).getString("resolve");
  }

  /**
   * Puts value into the data bundle as a Bundle or as a double, so a number must be a Double. A
   * null value leaves the bundle empty.
   */
  private static void player(String event, String key, Object value) {
    Bundle data = new Bundle();
    if (value instanceof Bundle) {
      data.putBundle(key, (Bundle) value);
    } else if (value != null) {
      data.putDouble(key, (Double) value);
    }
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
        new Intent("com.doublesymmetry.trackplayer.event").putExtra("event", event).putExtra("data", data));
  }

  /**
   * trackNo is stored either as a string or as a double, which are the two shapes the bookmark
   * tests cover.
   */
  private static Bundle track(String entId, Object trackNo) {
    Bundle track = new Bundle();
    track.putString("entId", entId);
    if (trackNo instanceof String) {
      track.putString("trackNo", (String) trackNo);
    } else {
      track.putDouble("trackNo", (Double) trackNo);
    }
    return track;
  }

  @Test
  public void playerEventsBecomeTheBookmark() throws Exception {
    AppHost app = AppHost.launch();
    assertEquals("null", bookmark(app));
    player("playback-active-track-changed", "track", track("b1", "2"));
    player("playback-progress-updated", "position", 12.5);
    // Every field comes out as a string; for example, position 12.5 becomes "12.5".
    assertEquals("{\"uuid\":\"b1\",\"trackNo\":\"2\",\"position\":\"12.5\"}", bookmark(app));
  }

  @Test
  public void trackChangeDropsProgressAndNumericTrackNoIsKept() throws Exception {
    AppHost app = AppHost.launch();
    // Progress that arrives with no current track gives no bookmark.
    player("playback-progress-updated", "position", 1.0);
    assertEquals("null", bookmark(app));
    player("playback-active-track-changed", "track", track("b1", "2"));
    player("playback-progress-updated", "position", 3.0);
    // Changing to b2 drops b1's position, so the bookmark stays null until new progress arrives.
    player("playback-active-track-changed", "track", track("b2", 3.0));
    assertEquals("null", bookmark(app));
    player("playback-progress-updated", "position", 4.0);
    // A numeric trackNo of 3.0 is kept and rendered as "3.0".
    assertEquals("{\"uuid\":\"b2\",\"trackNo\":\"3.0\",\"position\":\"4.0\"}", bookmark(app));
    // A track change with no "track" in its data keeps b2, and progress with no position sets the
    // position to 0.0.
    player("playback-active-track-changed", "other", null);
    player("playback-progress-updated", null, null);
    assertEquals("{\"uuid\":\"b2\",\"trackNo\":\"3.0\",\"position\":\"0.0\"}", bookmark(app));
  }

  @Test
  public void reactClientSendsTheUserAgent() throws Exception {
    AppHost.launch();
    try (MockWebServer server = new MockWebServer()) {
      server.enqueue(new MockResponse());
      // The request sets its own User-Agent, but the interceptor's header() call replaces it, so
      // the server sees the app's value.
      OkHttpClientProvider.getOkHttpClient().newCall(new Request.Builder().url(server.url("/"))
          .header("User-Agent", "other").build()).execute().close();
      String userAgent = server.takeRequest().getHeader("User-Agent");
      assertEquals(UserAgentClientFactory.USER_AGENT, userAgent);
      PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.allania.host", 0);
      // Compares everything from the first slash on: the installed package's version name, its
      // long version code, and the Android release.
      assertEquals("/" + info.versionName + " (" + info.getLongVersionCode() + "; Android " + Build.VERSION.RELEASE + ")",
          userAgent.substring(userAgent.indexOf('/')));
    }
  }
}
