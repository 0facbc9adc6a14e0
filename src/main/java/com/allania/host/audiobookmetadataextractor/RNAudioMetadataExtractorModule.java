/*
 * Reads the title, artist and duration of audio files for JavaScript. getMetadata walks the given
 * URI array in order and calls getData for each URI. It resolves the promise with one map per URI,
 * at the same index. getData opens a fresh MediaMetadataRetriever for each file and releases it in
 * a finally block.
 */
package com.allania.host.audiobookmetadataextractor;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;

public class RNAudioMetadataExtractorModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    public RNAudioMetadataExtractorModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * Never throws. Any failure yields a duration of 0, the uri unchanged and the title and artist
     * read before it, or else empty ones, so every map has the same four keys.
     */
    private WritableMap getData(String fileUri) {
        WritableMap map = Arguments.createMap();
        MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
        String title = null;
        String author = null;

        try {
            Uri soundUri = Uri.parse(fileUri);
            mediaRetriever.setDataSource(getReactApplicationContext(), soundUri);
            title = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            author = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // The retriever reports milliseconds, converted here to seconds, e.g. "90500" becomes
            // 90.5. A missing duration throws here and takes the fallback, which keeps the title and
            // artist already read.
            Double duration = Double.valueOf(mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0;

            // On this path, a tag the file lacks is stored as null rather than as an empty string.
            map.putString("title", title);
            map.putString("artist", author);
            map.putDouble("duration", duration);
            map.putString("uri", fileUri);
        } catch (Exception e) {
            // getMessage can be null, so a fixed text is logged in that case.
            String errorMessage = e.getMessage() == null ? "Metadata Extract failed" : e.getMessage();
            Log.e("Catched MetaDataExtractor => ", errorMessage);
            map.putString("title", title == null ? "" : title);
            map.putString("artist", author == null ? "" : author);
            map.putDouble("duration", 0);
            map.putString("uri", fileUri);
        } finally {
            try {
                mediaRetriever.release();
            } catch (IOException e) {
                Log.e("Catched MetaDataExtractor => ", "release failed");
            }
        }
        return map;
    }

    @ReactMethod
    public void getMetadata(ReadableArray fileUriArray, Promise promise) {
        WritableArray resultArray = Arguments.createArray();
        // Files are read synchronously on the calling thread, one at a time. An empty array
        // resolves with an empty array, and the promise is never rejected.
        for (int i = 0; i < fileUriArray.size(); i++) {
            String fileUri = fileUriArray.getString(i);
            WritableMap map = getData(fileUri);
            resultArray.pushMap(map);
        }
        promise.resolve(resultArray);
    }

    @Override
    public String getName() {
        return "RNAudioMetadataExtractor";
    }
}
