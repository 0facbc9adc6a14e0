/*
 * Checks that getMetadata resolves one entry per given URI, in order. A tagged URI gets the
 * decoder's tags; a URI without tags gets empty defaults.
 */
package com.allania.host.audiobookmetadataextractor;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.net.Uri;
import com.allania.host.AppHost;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RNAudioMetadataExtractorModuleTest {
  @Test
  public void getMetadataGivesEachUrisTagsAndDefaultsWithoutThem() throws Exception {
    AppHost app = AppHost.launch();
    String tagged = "content://media/external/audio/media/7", bare = "file:///sdcard/Books/bare.mp3";
    // Registers the tags under the same data source that a content URI resolves to, so the
    // extractor's lookup finds them.
    DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(tagged));
    addMetadata(source, METADATA_KEY_TITLE, "Chapter 1");
    addMetadata(source, METADATA_KEY_ARTIST, "A. Writer");
    // Duration is given in milliseconds and reported in seconds, so 90500 becomes 90.5.
    addMetadata(source, METADATA_KEY_DURATION, "90500");
    List<JSONObject> out = app.call("RNAudioMetadataExtractor.getMetadata", new JSONArray().put(tagged).put(bare));
    // Compares the text of the last message. JSONObject writes every slash as \/, hence the
    // replace. The untagged URI gets duration 0 and an empty artist and title.
    assertEquals("{\"promise\":\"RNAudioMetadataExtractor.getMetadata\",\"resolve\":["
        + "{\"duration\":90.5,\"artist\":\"A. Writer\",\"title\":\"Chapter 1\",\"uri\":\"" + tagged.replace("/", "\\/") + "\"},"
        + "{\"duration\":0,\"artist\":\"\",\"title\":\"\",\"uri\":\"" + bare.replace("/", "\\/") + "\"}]}",
        out.get(out.size() - 1).toString());
  }
}
