/*
 * Checks that destroying MainActivity cancels the download work tagged RNDownload, while the
 * periodic BGWORK work started from the JS side stays enqueued. The download is queued straight on
 * the bridge, with one 500 reply ready on a local server.
 */
package com.allania.host;

import static org.junit.Assert.assertEquals;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDownloadsTest {
  @Test
  public void onDestroyCancelsTheDownloadWorkOnly() throws Exception {
    AppHost app = AppHost.launch();
    app.call("RNBGTasks.startBackgroundWork");
    MockWebServer server = new MockWebServer();
    server.enqueue(new MockResponse().setResponseCode(500));
    JSONObject track = new JSONObject().put("downloadInfoUrl", server.url("/info").toString()).put("isDownloaded", false);
    // Goes straight to the bridge rather than through call(), so no settle rounds run before the
    // activity is torn down.
    app.bridge.callNativeMethod("RNDownload", "enqueue", new JSONArray().put(new JSONObject()
        .put("publicationUuid", "p1").put("filePath", "books").put("trackInfos", new JSONArray().put(track))));

    // Takes the activity through onPause, onStop and onDestroy in that order, as leaving the app
    // would.
    app.controller.pause().stop().destroy();
    WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
    // get(0) takes the first work item under each name; the download tag and the unique name are
    // each expected to hold one.
    assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosByTag("RNDownload").get().get(0).getState());
    assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("BGWORK").get().get(0).getState());
    server.shutdown();
  }
}
