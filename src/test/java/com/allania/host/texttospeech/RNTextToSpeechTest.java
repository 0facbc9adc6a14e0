/*
 * Drives the text-to-speech module over the bridge against Robolectric's shadow TextToSpeech and
 * AudioManager. Each test launches the app, takes the most recently created engine and fires its
 * init listener with a chosen status. It then calls module methods and reads the final bridge
 * output as either a resolve value or a reject code. The tests cover choosing a language by its
 * availability, speaking only once audio focus is granted, and how the module behaves after a
 * failed init, including where the install request sends the user.
 */
package com.allania.host.texttospeech;

import static android.speech.tts.TextToSpeech.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import com.allania.host.AppHost;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class RNTextToSpeechTest {
  private AppHost app;
  private ShadowTextToSpeech engine;

  /**
   * Call this first, because it sets app and engine, which last() and the assertions use.
   */
  private AppHost launch(int initStatus) {
    app = AppHost.launch();
    engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    // The init callback is fired by hand so that the test picks SUCCESS or ERROR.
    engine.getOnInitListener().onInit(initStatus);
    return app;
  }

  private String last(String method, Object... args) throws Exception {
    List<JSONObject> out = app.call("RNTextToSpeech." + method, args);
    // Only the final output entry counts; for a rejection the "code" inside "reject" is returned,
    // so resolve values and reject codes can be compared alike.
    JSONObject result = out.get(out.size() - 1);
    return result.has("resolve") ? result.getString("resolve") : result.getJSONObject("reject").getString("code");
  }

  private ShadowAudioManager audio() {
    return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class));
  }

  @Test
  public void engineSpeaksInTheChosenLanguage() throws Exception {
    launch(SUCCESS);
    ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    assertEquals("success", last("isTTSInstalled"));
    assertEquals("lang_country_var_available", last("setDefaultLanguage", "en-US"));
    assertEquals(Locale.US, engine.getCurrentLanguage());
    app.call("RNTextToSpeech.speak", "Once upon a time");
    // speak is expected to request transient focus that allows ducking before it speaks.
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio().getLastAudioFocusRequest().durationHint);
    assertEquals("Once upon a time", engine.getLastSpokenText());
    app.call("RNTextToSpeech.requestInstallTTS");
    assertEquals(android.speech.tts.TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(app.activity()).getNextStartedActivity().getAction());
  }

  @Test
  public void languageStatusDecidesTheAnswer() throws Exception {
    launch(SUCCESS);
    // German is unsupported until Locale.GERMANY is registered; after that, "de" succeeds and the
    // engine holds the bare Locale("de"), not de-DE.
    assertEquals("lang_not_supported", last("setDefaultLanguage", "de"));
    ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
    assertEquals("success", last("setDefaultLanguage", "de"));
    assertEquals(new Locale("de"), engine.getCurrentLanguage());
  }

  @Test
  public void withoutFocusNothingIsSpoken() throws Exception {
    launch(SUCCESS);
    // When the focus request fails, the text must not reach the engine.
    audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    app.call("RNTextToSpeech.speak", "Hush");
    assertNull(engine.getLastSpokenText());
  }

  @Test
  public void failedInitLeavesTheEngineUnavailable() throws Exception {
    launch(ERROR);
    assertEquals("error", last("isTTSInstalled"));
    assertEquals("error", last("setDefaultLanguage", "en-US"));
    app.call("RNTextToSpeech.speak", "Hello");
    assertNull(engine.getLastSpokenText());
    app.call("RNTextToSpeech.requestInstallTTS");
    Intent store = shadowOf(app.activity()).getNextStartedActivity();
    assertEquals("market://details?id=com.google.android.tts", store.getDataString());
  }
}
