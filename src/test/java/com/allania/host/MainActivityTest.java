/*
 * Drives MainActivity through AppHost and checks what reaches the JS side: start-up folders and
 * props, the theme choice, deep links held until JS reports it has started, configuration changes,
 * volume keys and the text selection menu. Each test launches a fresh app, and events() filters
 * the bridge's outgoing messages by name.
 */
package com.allania.host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.allania.host.sideload.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Keeps, in their original order, the messages whose "event" value equals name, or whose "call"
   * value does when there is no "event".
   */
  public static List<JSONObject> events(List<JSONObject> messages, String name) {
    List<JSONObject> found = new ArrayList<>();
    for (JSONObject message : messages) {
      // optString falls back to "call" only when "event" is absent, so an event matches by event
      // name and a bridge call such as AppRegistry.runApplication matches by call name.
      if (name.equals(message.optString("event", message.optString("call")))) {
        found.add(message);
      }
    }
    return found;
  }

  static Intent view(String uri) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
  }

  @Test
  public void startMakesFoldersRunsNativeWithResellerGroupAndThemes() throws Exception {
    AppHost app = AppHost.launch();
    assertTrue(new File(StorageUtil.getBooksPath()).isDirectory());
    assertTrue(new File(StorageUtil.getAudioBooksPath()).isDirectory());
    JSONObject run = events(app.settle(1), "AppRegistry.runApplication").get(0);
    // In a runApplication call, args[0] is the app key and args[1] is the parameters object that
    // carries initialProps.
    assertEquals("native", run.getJSONArray("args").get(0));
    assertFalse(run.getJSONArray("args").getJSONObject(1).getJSONObject("initialProps").getString("resellerGroup").isEmpty());
    assertEquals(R.style.AppTheme, app.activity().getThemeResId());
  }

  @Test
  public void themeFollowsStoredModeElseNightMode() {
    // With the night qualifier and no stored mode, the app gets the dark theme; a stored "light"
    // mode then outranks night on the next launch.
    RuntimeEnvironment.setQualifiers("+night");
    assertEquals(R.style.AppThemeDark, AppHost.launch().activity().getThemeResId());
    // commit() writes synchronously, so the value is stored before the second launch reads it.
    RuntimeEnvironment.getApplication().getSharedPreferences("RNBackgroundModeFile", 0).edit()
        .putString("backgroundMode", "light").commit();
    assertEquals(R.style.AppTheme, AppHost.launch().activity().getThemeResId());
  }

  @Test
  public void deepLinkReachesJsOnceStartedThenAtOnce() throws Exception {
    AppHost app = AppHost.launch(view("epublishing://open?id=1"));
    // Before JS reports that it has started, the launch link is held back rather than sent.
    assertTrue(events(app.settle(1), "App2AppReceiver").isEmpty());
    // reactNativeAppHasStarted releases the held link; after that, new intents reach JS straight
    // away.
    List<JSONObject> sent = events(app.call("RNApp2App.reactNativeAppHasStarted"), "App2AppReceiver");
    assertEquals("epublishing://open?id=1", sent.get(0).getJSONObject("payload").getString("requestedUri"));
    app.controller.newIntent(view("epublishing://open?id=2"));
    sent = events(app.settle(1), "App2AppReceiver");
    assertEquals("epublishing://open?id=2", sent.get(0).getJSONObject("payload").getString("requestedUri"));
  }

  @Test
  public void onlyLatestEarlyLinkIsHeldAndOtherUrisAreNotSent() throws Exception {
    AppHost app = AppHost.launch(view("epublishing://open?id=1"));
    // Before start, only the latest epublishing link is kept: id=2 replaces id=1, and the
    // schemeless id=3 is dropped instead of replacing it.
    app.controller.newIntent(view("epublishing://open?id=2"));
    app.controller.newIntent(view("open?id=3"));
    List<JSONObject> sent = events(app.call("RNApp2App.reactNativeAppHasStarted"), "App2AppReceiver");
    assertEquals(1, sent.size());
    assertEquals("epublishing://open?id=2", sent.get(0).getJSONObject("payload").getString("requestedUri"));
    // Even after start, an upper-case scheme is not sent, so the scheme must match exactly as
    // written.
    app.controller.newIntent(view("EPUBLISHING://open?id=4"));
    assertTrue(events(app.settle(1), "App2AppReceiver").isEmpty());
  }

  @Test
  public void configurationChangesRecreateOnLocaleAndTellJsOfUiMode() throws Exception {
    AppHost app = AppHost.launch();
    MainActivity first = app.activity();
    app.settle(1);
    Configuration config = new Configuration(first.getResources().getConfiguration());
    // Clears only the night bits and sets NIGHT_YES. For example, a uiMode of NORMAL|NIGHT_NO
    // (0x11) becomes NORMAL|NIGHT_YES (0x21).
    config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
    app.controller.configurationChange(config);
    List<JSONObject> sent = events(app.settle(1), "appearanceChanged");
    assertEquals("dark", sent.get(0).getJSONObject("payload").getString("colorScheme"));
    // A ui-mode change leaves the same activity instance in place; it is handled without
    // recreating the activity.
    assertSame(first, app.activity());
    List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    // The app's latest broadcast carries the action "onConfigurationChanged".
    assertEquals("onConfigurationChanged", broadcasts.get(broadcasts.size() - 1).getAction());
    config = new Configuration(config);
    // Copies the night configuration and changes only the locale, so this change recreates the
    // activity and sends no appearance event.
    config.setLocale(Locale.GERMANY);
    app.controller.configurationChange(config);
    assertTrue(events(app.settle(1), "appearanceChanged").isEmpty());
    assertNotSame(first, app.activity());
  }

  private static boolean press(MainActivity activity, int keyCode) {
    // Returns true when the activity consumes the key-down; only the ACTION_DOWN event is sent,
    // with no matching up event.
    return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
  }

  @Test
  public void volumeKeysGoToJsWhileListening() throws Exception {
    AppHost app = AppHost.launch();
    app.call("RNVolumeChange.startListening");
    assertTrue(press(app.activity(), KeyEvent.KEYCODE_VOLUME_UP));
    assertTrue(press(app.activity(), KeyEvent.KEYCODE_VOLUME_DOWN));
    List<JSONObject> sent = events(app.settle(1), "VolumeKeyDownEvent");
    // Volume up is sent as direction -1 and volume down as 1, in the order the keys were pressed.
    assertEquals(-1, sent.get(0).getJSONObject("payload").getInt("direction"));
    assertEquals(1, sent.get(1).getJSONObject("payload").getInt("direction"));
  }

  @Test
  public void volumeKeysAreLeftAloneForMusicOtherKeysAndAfterStop() throws Exception {
    AppHost app = AppHost.launch();
    app.call("RNVolumeChange.startListening");
    // None of these presses is consumed or reaches JS: a non-volume key while listening, a volume
    // key while music plays, and a volume key after stopListening.
    assertFalse(press(app.activity(), KeyEvent.KEYCODE_A));
    shadowOf(app.activity().getSystemService(AudioManager.class)).setIsMusicActive(true);
    assertFalse(press(app.activity(), KeyEvent.KEYCODE_VOLUME_UP));
    shadowOf(app.activity().getSystemService(AudioManager.class)).setIsMusicActive(false);
    app.call("RNVolumeChange.stopListening");
    assertFalse(press(app.activity(), KeyEvent.KEYCODE_VOLUME_DOWN));
    assertTrue(events(app.settle(1), "VolumeKeyDownEvent").isEmpty());
  }

  @Test
  public void selectionMenuIsFinishedOnlyWhenSetTrue() throws Exception {
    AppHost app = AppHost.launch();
    // A one-element array lets the anonymous callback set a flag that the test can read.
    boolean[] finished = new boolean[1];
    ActionMode.Callback callback = new ActionMode.Callback() {
      public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
      public void onDestroyActionMode(ActionMode mode) { finished[0] = true; }
    };
    // Before the setting is made, the floating mode starts and stays open.
    app.activity().startActionMode(callback, ActionMode.TYPE_FLOATING);
    assertFalse(finished[0]);
    // Once the setting is true, the next floating mode is ended at once, which fires
    // onDestroyActionMode.
    app.call("RNActionMode.setTextSelectionMenuEnabled", true);
    app.activity().startActionMode(callback, ActionMode.TYPE_FLOATING);
    assertTrue(finished[0]);
    finished[0] = false;
    // After the setting goes back to false, a new mode stays open again; the flag was reset, so
    // only this third start is checked.
    app.call("RNActionMode.setTextSelectionMenuEnabled", false);
    app.activity().startActionMode(callback, ActionMode.TYPE_FLOATING);
    assertFalse(finished[0]);
  }
}
