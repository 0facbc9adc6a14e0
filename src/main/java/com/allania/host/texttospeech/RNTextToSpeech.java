/*
 * Bridges Android's TextToSpeech engine to JavaScript as the "RNTextToSpeech" module. The
 * constructor starts the engine asynchronously, and the init callback sets the availability flag
 * that the speech, language and status calls check first. speak requests transient audio focus
 * that lets other audio duck, and the utterance listener gives that focus back when speech ends,
 * fails or is stopped. Language results reach JS promises as string codes. The engine is stopped
 * and shut down when the React instance is torn down.
 */
package com.allania.host.texttospeech;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Locale;

public class RNTextToSpeech extends ReactContextBaseJavaModule {

    /**
     * Compile-time switch; while true, speak asks for focus that lets other apps lower their
     * volume instead of pausing.
     */
    public static final boolean DUCKING = true;
    private TextToSpeech textToSpeech;
    /**
     * Set only by the engine's init callback; until it arrives, calls made right after
     * construction treat TTS as unavailable.
     */
    private boolean textToSpeechAvailable = false;
    private ReactApplicationContext mContext;
    private AudioManager audioManager;
    /**
     * The same listener object is passed to requestAudioFocus and abandonAudioFocus, which is how
     * AudioManager matches an abandon to its request.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    /**
     * Written on the bridge thread in speak and read on the engine's callback thread in onStop;
     * volatile makes the newest id visible there.
     */
    private volatile String lastUtteranceId;

    public RNTextToSpeech(ReactApplicationContext reactContext) {
        super(reactContext);

        mContext = reactContext;
        audioManager = (AudioManager) reactContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        textToSpeech = new TextToSpeech(getReactApplicationContext(),
        new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.d("TextToSpeech", "Initialised with status: "+ status);
                // Only SUCCESS enables the module; any other status leaves the flag false.
                textToSpeechAvailable = (status == TextToSpeech.SUCCESS);
            }
        });

        // The listener is attached right away, before init completes, so it is in place for the
        // first utterance.
        setUtteranceProgress();
    }

    /**
     * Opens the engine's voice-data installer; it does nothing without a foreground activity and
     * only logs when no activity handles the intent.
     */
    private void requestInstallData() {
        Log.d("TextToSpeech", "Launching intent to install voices");
        Intent intent = new Intent();
        intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        if (getCurrentActivity() == null) return;
        try {
            getCurrentActivity().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e("TextToSpeech", "No TTS engine installed");
        }
    }

    /**
     * Opens a store page for a speech engine package; any exception from the launch is logged and
     * swallowed.
     */
    private void requestInstallEngine() {

        Log.d("TextToSpeech","Launching intent to install google tts engine");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.google.android.tts"));
        try {
            getCurrentActivity().startActivity(intent);
        }catch (Exception ex){
            Log.e("TextToSpeech", "Could not open Google Text to Speech App in the Play Store");
        }
    }

    /**
     * The two country-level codes and SUCCESS resolve with a lowercase name, every other listed
     * code rejects with its own code string, and unlisted values reject with "error" plus the
     * number. For example, setLanguage returning LANG_AVAILABLE, which shares the value 0 with
     * SUCCESS, resolves "success".
     */
    private static void resolvePromiseWithStatusCode(int status, Promise promise) {
        switch (status) {
            case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                promise.resolve("lang_country_available");
                break;
            case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                promise.resolve("lang_country_var_available");
                break;
            case TextToSpeech.LANG_MISSING_DATA:
                promise.reject("lang_missing_data", "Language data is missing");
                break;
            case TextToSpeech.LANG_NOT_SUPPORTED:
                promise.reject("lang_not_supported", "Language is not supported");
                break;
            case TextToSpeech.ERROR_SYNTHESIS:
                promise.reject("synthesis_error", "Failure of a TTS engine to synthesize the given input");
                break;
            case TextToSpeech.ERROR_SERVICE:
                promise.reject("service_error", "Failure of a TTS service");
                break;
            case TextToSpeech.ERROR_OUTPUT:
                promise.reject("output_error", "Failure related to the output (audio device or a file)");
                break;
            case TextToSpeech.ERROR_NETWORK:
                promise.reject("network_error", "Failure caused by a network connectivity problems");
                break;
            case TextToSpeech.ERROR_NETWORK_TIMEOUT:
                promise.reject("network_timeout", "Failure caused by network timeout.");
                break;
            case TextToSpeech.ERROR_INVALID_REQUEST:
                promise.reject("invalid_request", "Failure caused by an invalid request");
                break;
            case TextToSpeech.ERROR_NOT_INSTALLED_YET:
                promise.reject("not_installed_yet", "Unfinished download of voice data");
                break;
            case TextToSpeech.SUCCESS:
                promise.resolve("success");
                break;
            default:
                promise.reject("error", "Unknown error code: " + status);
        }
    }

    private void setUtteranceProgress() {
        if(textToSpeech != null) {
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {

                }

                @Override
                public void onDone(String utteranceId) {
                    // Abandoning focus on done, error and stop ends the ducking of other audio
                    // however the latest utterance finishes.
                    audioManager.abandonAudioFocus(afChangeListener);
                }

                @Override
                public void onError(String utteranceId) {
                    // Released as in onDone, so a failed utterance does not keep other audio
                    // ducked.
                    audioManager.abandonAudioFocus(afChangeListener);
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                    // An utterance flushed by a newer one leaves the newer one's focus in place.
                    if (!utteranceId.equals(lastUtteranceId)) return;
                    audioManager.abandonAudioFocus(afChangeListener);
                }

                @Override
                public void onRangeStart(String utteranceId, int start, int end, int frame) {

                }
            });
        }
    }

    @Override
    public String getName() {
        return "RNTextToSpeech";
    }

    @ReactMethod
    public void isTTSInstalled(Promise promise) {

        // Reflects only the init result, so an engine still initialising reads as not installed.
        if (textToSpeechAvailable){
            promise.resolve("success");
        } else {
            promise.reject("error", "No TTS engine installed");
        }

    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        Log.d("TextToSpeech", "onCatalystInstanceDestroy");
        // stop discards queued speech before shutdown releases the engine.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }

    @ReactMethod
    public void requestInstallTTS() {

        // Without a working engine the user is sent to install one; with one, the engine is asked
        // to install voice data.
        if(!textToSpeechAvailable){
            requestInstallEngine();
        }else {
            requestInstallData();
        }

    }

    @ReactMethod
    public void setDefaultLanguage(String language, Promise promise) {
        Log.d("TextToSpeech", "Trying to set new language "+ language);
        if (!textToSpeechAvailable) {
            promise.reject("error", "TextToSpeech Not available");
            return;
        }

        Locale locale;

        // "en-US" splits into language "en" and country "US", and any parts after the second are
        // ignored; "fr" becomes a language-only locale.
        if(language.indexOf("-") != -1) {
            String[] localeData = language.split("-");
            locale = new Locale(localeData[0], localeData[1]);
        } else {
            locale = new Locale(language);
        }

        try {
            // An exception from setLanguage rejects with a generic code rather than a mapped
            // status.
            resolvePromiseWithStatusCode(textToSpeech.setLanguage(locale), promise);
        } catch (Exception ignored) {
            promise.reject("error", "Unknown error code");
        }
    }

    @ReactMethod
    public void speak(String text) {
        Log.d("TextToSpeech", "speak "+ text);
        if (!textToSpeechAvailable) return;

        if (DUCKING) {
            // When focus is not granted the text is dropped silently and nothing is queued.
            if (audioManager.requestAudioFocus(afChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                return;
            }
        }

        // The id is the text's hash, so repeating the same text reuses the same id;
        // lastUtteranceId records it so onStop can tell whether the stopped utterance is the
        // latest.
        String hash = Integer.toString(text.hashCode());
        lastUtteranceId = hash;

        // QUEUE_FLUSH drops any speech playing or queued, which triggers onStop for it under its
        // older id.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, hash);
    }
}
