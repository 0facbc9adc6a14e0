/*
 * Reads the title, artist and duration of audio sources for JavaScript callers. getMetadata takes
 * an array of path strings and passes each one to getData. getData opens a MediaMetadataRetriever
 * on the parsed URI, reads the fields and returns a map. If reading fails, the error is logged and
 * a fallback map is returned instead, so a bad path still adds an entry. Each retriever is
 * released before getData returns.
 */
package com.allania.audiobookmetadataextractor;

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

    public RNAudioMetadataExtractorModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    /**
     * Builds one map with the title, artist, duration (in seconds) and uri keys. In the fallback
     * case, missing text fields become empty strings.
     */
    private WritableMap getData(String path){
      WritableMap metadata = Arguments.createMap();
      MediaMetadataRetriever metaDataRetrieverInstance = new MediaMetadataRetriever();
      String title = null;
      String artist = null;

      try {
        Uri uri = Uri.parse(path);

        // Taking a context lets the retriever resolve content URIs as well as plain file paths.
        metaDataRetrieverInstance.setDataSource(getReactApplicationContext(), uri);

        title = metaDataRetrieverInstance.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = metaDataRetrieverInstance.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Duration is null when the source has none, and Double.valueOf then throws; the title and
        // artist already read are kept. For example, "95000" becomes 95.0 seconds.
        String durationStr = metaDataRetrieverInstance.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

        // Duration is reported in milliseconds; convert to seconds
        Double duration = Double.valueOf(durationStr) / 1000.0;

        metadata.putString("title", title);
        metadata.putString("artist", artist);
        metadata.putDouble("duration", duration);
        metadata.putString("uri", path);
      }
      catch (Exception e) {
        // Used when the exception carries no message, so Log.e never gets a null message.
        String errorMessage = "Metadata Extract failed";
        if (e.getMessage() != null) {
          errorMessage = e.getMessage();
        }
        Log.e("Catched MetaDataExtractor => ", errorMessage);
        metadata.putString("title", title == null ? "" : title);
        metadata.putString("artist", artist == null ? "" : artist);
        // A zero duration means the source could not be read or has no length.
        metadata.putDouble("duration", 0.0);
        metadata.putString("uri", path);
      }
      finally {
        try {
          // release can throw IOException. It is caught here so that the map built above is still
          // returned.
          metaDataRetrieverInstance.release();
        } catch (IOException e) {
          Log.e("Catched MetaDataExtractor => ", "release failed");
        }
      }

      return metadata;
    }

    @ReactMethod
    public void getMetadata(ReadableArray paths, Promise promise) {
      WritableArray list = Arguments.createArray();

      for (int i = 0; i < paths.size(); i++) {
          // Results are pushed in input order, so index i of the resolved array matches paths[i].
          list.pushMap(getData(paths.getString(i)));
      }
      promise.resolve(list);
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name in NativeModules.
        return "RNAudioMetadataExtractor";
    }
}
