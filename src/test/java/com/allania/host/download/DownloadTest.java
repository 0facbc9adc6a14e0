/*
 * Exercises the RNDownload module through AppHost against a local MockWebServer. The dispatcher
 * answers a track's info path such as /t1 with JSON whose contentUrl is /file/t1, then serves that
 * file's bytes. Each test builds a task from track entries, calls enqueue, and steps the app with
 * until until enough promises have settled and all RNDownload work has finished. It then checks
 * the shared requests list, the files under filesDir/books, the progress and info events and the
 * WorkManager states.
 */
package com.allania.host.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.allania.host.AppHost;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Synchronized because MockWebServer dispatches on its own threads while the test reads and
   * sorts this list.
   */
  private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  private final MockWebServer server = new MockWebServer();
  private final AppHost host;

  public DownloadTest() throws Exception {
    host = AppHost.launch();
    // The messages from this first settle are dropped, so each test's lists hold only what its own
    // calls produced.
    host.settle(1);
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        // The path keeps its leading slash, e.g. "/t1", and is recorded before any branch so even
        // failed requests are counted.
        String path = request.getPath();
        requests.add(path);
        if (path.equals("/fail")) {
          // Every attempt gets a 500, which the retry test sees as four requests for one track.
          return new MockResponse().setResponseCode(500);
        }
        if (path.equals("/file/slow")) {
          // 400,000 bytes at 20,000 per 100 ms take about 20 steps, roughly 2 s, which leaves time
          // to cancel in mid-read.
          return new MockResponse().setBody(new Buffer().write(new byte[400_000])).throttleBody(20_000, 100, TimeUnit.MILLISECONDS);
        }
        // Other file bodies are 20,000 bytes to match the fileSize of 20000 in the info JSON. Any
        // non-file path is an info URL, and it points at "/file" plus that same path.
        return path.startsWith("/file") ? new MockResponse().setBody(new Buffer().write(new byte[20_000]))
            : new MockResponse().setBody("{\"contentUrl\":\"" + server.url("/file" + path)
                + "\",\"fileSize\":20000,\"location\":\"l\",\"format\":\"mp3\",\"encryptionInfo\":\"\"}");
      }
    });
  }

  @After
  public void stopServer() throws Exception {
    server.shutdown();
  }

  /** What the device's decoder reads from the file filesDir/books/name. */
  private File media(String name, String durationMs) {
    // Matches where a task with filePath "books" stores fileName, so the shadow retriever returns
    // this duration, title and author for the downloaded or stored file.
    String path = new File(app.getFilesDir(), "books/" + name).getPath();
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title " + name);
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_AUTHOR, "Author");
    // Only metadata is registered; tests that need a file already on disk create it themselves.
    return new File(path);
  }

  private String url(String name) {
    return server.url("/" + name).toString();
  }

  /** A track of 60 s with progress events, its download info at /name. */
  private JSONObject track(String name) throws Exception {
    // A duration of 60 s lines up with media(name, "60000"), which is given in milliseconds.
    return new JSONObject().put("downloadInfoUrl", url(name)).put("fileName", name).put("publicationTrack", name)
        .put("duration", 60).put("isDownloaded", false).put("hasProgressEvent", true);
  }

  private static JSONObject task(String uuid, JSONObject... tracks) throws Exception {
    // These three header values are checked on the first info request the server records.
    return new JSONObject().put("publicationUuid", uuid).put("filePath", "books").put("Hardware-Id", "hw-1")
        .put("Authorization", "Bearer t").put("Reseller-Id", "r-1").put("trackInfos", new JSONArray(tracks));
  }

  /** Runs the app till that many promises have settled and all download work has ended. */
  private List<JSONObject> until(int promises, List<JSONObject> messages) throws Exception {
    // Runs at most 500 settle rounds. It stops once enough messages carry a promise key and every
    // RNDownload WorkInfo is finished; with no such work, allMatch on the empty list is true, so
    // only the promise count matters. It appends to and returns the list it was given.
    for (int i = 0; i < 500 && (messages.stream().filter(m -> m.has("promise")).count() < promises
        || !workStates("RNDownload").stream().allMatch(WorkInfo.State::isFinished)); i++) {
      messages.addAll(host.settle(1));
    }
    return messages;
  }

  private static List<JSONObject> events(List<JSONObject> messages, String name) {
    // Event names are a prefix plus the track URL, e.g. "RNDownloadProgress-" + url("t1"); only
    // the payloads come back.
    return messages.stream().filter(m -> name.equals(m.optString("event"))).map(m -> m.optJSONObject("payload")).collect(Collectors.toList());
  }

  private static JSONObject promise(List<JSONObject> messages) {
    // Throws NoSuchElementException when no promise message has arrived.
    return messages.stream().filter(m -> m.has("promise")).findFirst().get();
  }

  private List<WorkInfo.State> workStates(String tag) throws Exception {
    // get() blocks on WorkManager's future.
    return WorkManager.getInstance(app).getWorkInfosByTag(tag).get().stream().map(WorkInfo::getState).collect(Collectors.toList());
  }

  @Test
  public void enqueueDownloadsEachTrackAndResolvesWhenThePublicationIsDone() throws Exception {
    // The event-name prefixes are read from the module's constants rather than written out in
    // full.
    JSONObject constants = host.call("RNDownload.getNativeConstants").get(0).getJSONObject("resolve");
    String progress = constants.getString("EVENT_DOWNLOAD_PROGRESS");
    media("t1", "60000");
    media("t2", "60000");
    // Only t2 turns progress events off.
    List<JSONObject> messages = until(1, host.call("RNDownload.enqueue",
        task("p1", track("t1"), track("t2").put("hasProgressEvent", false))));

    assertEquals(true, messages.get(messages.size() - 1).get("resolve"));
    // Tracks run one after another, each fetching its info and then its file, with t1 before t2.
    assertEquals(List.of("/t1", "/file/t1", "/t2", "/file/t2"), requests);
    // takeRequest yields the earliest recorded request, the info request for t1.
    RecordedRequest info = server.takeRequest();
    assertEquals("hw-1 Bearer t r-1", info.getHeader("Hardware-Id") + " " + info.getHeader("Authorization") + " " + info.getHeader("Reseller-Id"));
    assertEquals(20_000, new File(app.getFilesDir(), "books/t1").length());
    List<JSONObject> first = events(messages, progress + url("t1"));
    assertTrue(first.size() > 1);
    // t1 sends several progress events, and the last one reaches a progress of 1.
    assertEquals(1, first.get(first.size() - 1).getDouble("progress"), 0);
    List<JSONObject> second = events(messages, progress + url("t2"));
    // With hasProgressEvent false, t2 still sends one event, carrying overallProgress 0.5.
    assertEquals(1, second.size());
    assertEquals(0.5, second.get(0).getDouble("overallProgress"), 0);
    JSONObject fileInfo = events(messages, constants.getString("EVENT_DOWNLOAD_INFO") + url("t2")).get(0).getJSONObject("fileInfo");
    // The path is relative to filesDir, the duration comes from the track (60) and the title from
    // the metadata registered by media.
    assertEquals("books/t2 60 Title t2", fileInfo.getString("relativeFilePath") + " " + fileInfo.getInt("duration") + " " + fileInfo.getString("title"));
  }

  @Test
  public void skipsDownloadedTracksAndReusesAStoredFileWithin2SecondsOfTheTrack() throws Exception {
    // The stored t2 lasts 58.9 s, 1.1 s short of the track's 60 s, so it is reused.
    File stored = media("t2", "58900");
    stored.getParentFile().mkdirs();
    stored.createNewFile();
    // t3 is 2.1 s short, which is beyond the limit, so it is downloaded again.
    media("t3", "57900").createNewFile();
    List<JSONObject> messages = until(1, host.call("RNDownload.enqueue",
        task("p1", track("t1").put("isDownloaded", true), track("t2"), track("t3"))));

    assertEquals(true, promise(messages).get("resolve"));
    // t1, marked isDownloaded, makes no requests and sends no progress event.
    assertEquals(List.of("/t3", "/file/t3"), requests);
    assertTrue(events(messages, "RNDownloadProgress-" + url("t1")).isEmpty());
    JSONObject reused = events(messages, "RNDownloadInfo-" + url("t2")).get(0);
    assertTrue(reused.getJSONObject("storedFileInfo").getBoolean("isStored"));
    assertFalse(reused.has("fileInfo"));
  }

  @Test
  public void aFailingServerIsRetriedThenRejectedAndAPathOutOfTheFilesFolderIsRefused() throws Exception {
    // Both tasks are enqueued before the app runs, so their requests can interleave.
    List<JSONObject> messages = host.call("RNDownload.enqueue", task("p1", track("fail")));
    // "../files2" leads out of filesDir into a sibling folder.
    messages.addAll(host.call("RNDownload.enqueue", task("p2", track("t2")).put("filePath", "../files2")));
    until(2, messages);

    // Sorted because the order in which the two tasks' requests interleave is not fixed.
    requests.sort(null);
    // Each info URL is fetched four times, including for the task whose path is then refused.
    assertEquals(List.of("/fail", "/fail", "/fail", "/fail", "/t2", "/t2", "/t2", "/t2"), requests);
    assertEquals(2, messages.stream().filter(m -> m.has("reject")).count());
    assertTrue(messages.toString().contains("Unexpected code"));
    assertTrue(messages.toString().contains("Invalid file path"));
    assertTrue(events(messages, "RNDownloadProgress-" + url("fail")).get(0).getBoolean("isCancelled"));
    assertTrue(events(messages, "RNDownloadProgress-" + url("t2")).get(0).getBoolean("isCancelled"));
    // Refusing the path leaves no folder beside files.
    assertFalse(new File(app.getFilesDir().getParentFile(), "files2").exists());
  }

  @Test
  public void aTrackCancelledWhileDownloadingIsReadNoFurther() throws Exception {
    List<JSONObject> messages = host.call("RNDownload.enqueue", task("p1", track("slow")));
    // Waits for the first progress event, so the slow body is being read when the cancel arrives.
    for (int i = 0; i < 500 && events(messages, "RNDownloadProgress-" + url("slow")).isEmpty(); i++) {
      messages.addAll(host.settle(1));
    }
    messages.addAll(host.call("RNDownload.cancelWorkByUUID", "p1"));
    // The worker reports its cancelled end once it has left the track.
    for (int i = 0; i < 500 && !messages.toString().contains("\"isCancelled\":true"); i++) {
      messages.addAll(host.settle(1));
    }
    // The stored file stops short of the full 400,000 bytes.
    assertTrue(new File(app.getFilesDir(), "books/slow").length() < 400_000);
  }

  @Test
  public void aMeteredNetworkRejectsWithNetworkChangeAndCancelsAllWork() throws Exception {
    // Starting background work enqueues RNBGWorker, which the test later sees cancelled.
    host.call("RNBGTasks.startBackgroundWork");
    // Enqueued on Wi-Fi; the device is on a metered network when the work starts.
    call("enqueue", task("p1", track("t1"), track("t2")));
    // The network turns metered after the enqueue and before the app runs the work.
    AppHost.setUnmeteredNetwork(false);
    List<JSONObject> messages = until(1, new ArrayList<>());

    assertEquals("Network change", promise(messages).getJSONObject("reject").getString("message"));
    assertTrue(events(messages, "RNDownloadProgress-" + url("t1")).get(0).getBoolean("isCancelled"));
    // The network change also cancels the background worker.
    assertEquals(List.of(WorkInfo.State.CANCELLED), workStates("com.allania.host.bgtasks.RNBGWorker"));
    // The waiting track is dropped; a task enqueued on the metered network downloads on it.
    media("t3", "60000");
    messages = until(1, host.call("RNDownload.enqueue", task("p2", track("t3"))));
    assertEquals(true, promise(messages).get("resolve"));
    // t1 and t2 were never fetched; only the new task's requests appear.
    assertEquals(List.of("/t3", "/file/t3"), requests);
  }

  /** Calls as the JS side does, without letting the app run. */
  private void call(String method, Object... args) throws Exception {
    // Nothing is settled here, so replies stay queued in the bridge until takeMessagesToJs or a
    // later settle.
    host.bridge.callNativeMethod("RNDownload", method, new JSONArray(args));
  }

  @Test
  public void cancelWorkByUuidAndCancelWorkDropWaitingTracksAndCancelTheirWork() throws Exception {
    host.call("RNBGTasks.startBackgroundWork");
    call("enqueue", task("p1", track("t1"), track("t2"), track("t3")));
    call("enqueue", task("p2", track("t4"), track("t5")));
    call("cancelWorkByUUID", "p1");
    // getPreQueue returns the live queue, so the same instance is seen emptied after cancelWork.
    List<QueueEntry> waiting = RNDownloadManager.getInstance().getPreQueue();
    // Cancelling p1 drops all three of its waiting tracks and keeps both tracks of p2.
    assertEquals(List.of("p2", "p2"), waiting.stream().map(QueueEntry::getUuid).collect(Collectors.toList()));
    assertEquals(List.of(WorkInfo.State.CANCELLED, WorkInfo.State.CANCELLED), workStates("p1"));
    // Cancelling by UUID leaves the background worker enqueued.
    assertEquals(List.of(WorkInfo.State.ENQUEUED), workStates("com.allania.host.bgtasks.RNBGWorker"));

    call("enqueue", task("p3", track("t6")));
    // cancelWork empties the queue for every task, including p3 enqueued just before.
    call("cancelWork");
    assertTrue(waiting.isEmpty());
    assertEquals(List.of(WorkInfo.State.CANCELLED), workStates("p2"));
    // Two of the queued replies are promises resolved with JSON null.
    assertEquals(2, host.bridge.takeMessagesToJs().stream().filter(m -> m.opt("resolve") == JSONObject.NULL).count());
  }
}
