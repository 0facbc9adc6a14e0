/*
 * Runs one track download as a background job. doWork looks up the queue entry for its work id in
 * the manager's shared download map, then fetchStoredFile checks whether a matching file already
 * sits under the app's files directory. When it does not, fetchDownloadInfo asks the info URL for
 * the content URL, and loadPublicationFile streams that content to disk and reads its media
 * metadata. Progress goes out through onProgress as per-work-id events and the result goes out as
 * one info event. onFinish may later resolve the caller's promise and start the next pre-queued
 * entry, and final failures go to onCatch, which rejects the promise and drops the entry from the
 * map.
 */
package com.allania.host.download;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.common.base.Throwables;
import com.allania.host.sideload.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONException;
import org.json.JSONObject;

public class RNDownloadWorker extends Worker {
  /**
   * One client is kept per worker. Each request derives a client with a 30-second read timeout
   * from it through newBuilder, which shares this client's connection pool.
   */
  private final OkHttpClient client = new OkHttpClient();

  public RNDownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
      super(context, workerParams);
  }

  /**
   * Reads duration, author and title from a local media file. The duration comes back in
   * milliseconds and integer division cuts it to whole seconds, so 185999 ms becomes 185. If the
   * file has no readable duration, Integer.valueOf throws and the exception reaches the caller.
   */
  private ReadableMap extractMetadata(String absoluteFilePath) throws IOException {
    WritableMap map = Arguments.createMap();

    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
    metaRetriever.setDataSource(absoluteFilePath);

    map.putInt("duration",Integer.valueOf(
      metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/1000);

    map.putString("author",metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR));
    map.putString("title",metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
    metaRetriever.release();

    return map;
  }

  /**
   * Asks the track's download info URL for the details of the file to fetch. It sends JSON accept
   * and content-type headers plus the hardware, authorization and reseller headers taken from the
   * task map. A non-2xx reply throws IOException, and a reply missing any of the five fields read
   * throws JSONException; both reach doWork's retry handling. Try-with-resources closes the
   * response however the block ends.
   */
  private ReadableMap fetchDownloadInfo(ReadableMap taskInfo, ReadableMap trackInfo)
      throws IOException, JSONException {

    OkHttpClient clientWithTimeout = client.newBuilder()
      .readTimeout(30, TimeUnit.SECONDS)
      .build();
    WritableMap jsonSummaryObject = Arguments.createMap();

    Request request = new Request.Builder()
      .url(trackInfo.getString("downloadInfoUrl"))
      .header("accept", "application/json")
      .addHeader("content-type", "application/json")
      .addHeader("Hardware-Id", taskInfo.getString("Hardware-Id"))
      .addHeader("Authorization", taskInfo.getString("Authorization"))
      .addHeader("Reseller-Id", taskInfo.getString("Reseller-Id"))
      .build();
    try (Response response = clientWithTimeout.newCall(request).execute()) {
      if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

      JSONObject jsonObj = new JSONObject(response.body().string());

      jsonSummaryObject.putString("contentUrl",jsonObj.getString("contentUrl"));
      jsonSummaryObject.putInt("fileSize",jsonObj.getInt("fileSize"));
      jsonSummaryObject.putString("location",jsonObj.getString("location"));
      jsonSummaryObject.putString("format",jsonObj.getString("format"));
      jsonSummaryObject.putString("encryptionInfo",jsonObj.getString("encryptionInfo"));
    }

    return jsonSummaryObject;
  }

  /**
   * Checks whether the track is already on disk at filesDir/filePath/fileName and describes that
   * file either way. Sizes are whole KiB, and a missing file reports 0 because File.length returns
   * 0 for it. A file counts as stored only when it exists, the expected duration is positive and
   * the measured duration is within two seconds of it: expected 300 with 298 measured passes, but
   * 303 does not.
   */
  private ReadableMap fetchStoredFile(ReadableMap taskInfo, ReadableMap trackInfo) {
    Context context = RNDownloadManager.getInstance().getReactContext();
    String fileName = trackInfo.getString("fileName");
    String filePath = taskInfo.getString("filePath");
    boolean isStored = false;

    WritableMap fileInfoObject = Arguments.createMap();

    File file = new File(context.getFilesDir() + File.separator + filePath + File.separator +fileName);

    fileInfoObject.putString("absoluteFilePath",file.getAbsolutePath());
    fileInfoObject.putString("relativeFilePath",filePath + File.separator +fileName);
    fileInfoObject.putInt("fileSize", Math.toIntExact(file.length() / 1024));
    fileInfoObject.putString("fileName",file.getName());

    if (file.exists()){
      int expectedDuration = trackInfo.getInt("duration");
      if (expectedDuration > 0) {
        fileInfoObject.putInt("info-duration",expectedDuration);

        try {
          ReadableMap metadata = extractMetadata(file.getAbsolutePath());
          int actualDuration = metadata.getInt("duration");

          // The measured duration is put as a double next to the expected one under info-duration,
          // so the listener of the info event receives both.
          fileInfoObject.putDouble("duration",actualDuration);
          fileInfoObject.putString("author",metadata.getString("author"));
          fileInfoObject.putString("title",metadata.getString("title"));

          int differenceInSeconds = Math.abs(expectedDuration - actualDuration);

          int precision = 2;

          if (differenceInSeconds <= precision) {
            isStored = true;
          }
        } catch (Exception e) {
          // If a file's metadata cannot be read, the error is logged and the file stays not
          // stored, so doWork downloads it again.
          Log.e("RNDownload","MediaMetadataRetriever at \n" + file.getAbsolutePath()+ "\n" + e);
        }
      }
    }

    if (isStored) {
      String downloadInfoUrl = trackInfo.getString("downloadInfoUrl");
      String publicationUuid = taskInfo.getString("publicationUuid");
      double progress = 1;

      double allOfUuidProgress = RNDownloadManager.getInstance().getProgressByTag(
        getInputData().getString("timestamp"), publicationUuid);

      // A stored file gets a single progress event at 1, so listeners see the track as complete
      // without any download.
      onProgress(downloadInfoUrl, isStopped(), progress, allOfUuidProgress);
    }

    fileInfoObject.putBoolean("isStored",isStored);

    return fileInfoObject;
  }

  /**
   * Streams the content URL into filesDir/filePath/fileName while sending progress events, then
   * reads the saved file's metadata and size. Both the directory and the file path are checked
   * against the files directory before anything is created. A path that resolves outside that
   * directory throws IOException, and nothing is written.
   */
  private ReadableMap loadPublicationFile(ReadableMap jsonSummaryObject, ReadableMap taskInfo,
                                          ReadableMap trackInfo) throws IOException {
    String url = jsonSummaryObject.getString("contentUrl"); // product url
    String downloadInfoUrl = trackInfo.getString("downloadInfoUrl");
    String publicationUuid = taskInfo.getString("publicationUuid");
    String publicationTrack = trackInfo.getString("publicationTrack");
    String filePath = taskInfo.getString("filePath");
    String fileName = trackInfo.getString("fileName");
    Context context = RNDownloadManager.getInstance().getReactContext();

    ensureInsideDirectory(context.getFilesDir(), filePath);
    ensureInsideDirectory(context.getFilesDir(), filePath + File.separator + fileName);

    StorageUtil.createDirectoryIfNeeded(context.getFilesDir() + File.separator + filePath);

    OkHttpClient clientWithTimeout = client.newBuilder()
      .readTimeout(30, TimeUnit.SECONDS)
      .build();
    Request request = new Request.Builder().url(url).build();

    Response response = clientWithTimeout.newCall(request).execute();
    // As for the download info, a non-2xx reply is an IOException and its body is not saved.
    if (!response.isSuccessful()) {
      response.close();
      throw new IOException("Unexpected code " + response);
    }
    ResponseBody body = response.body();
    long contentLength = body.contentLength();

    Source source = body.source();
    File file = new File(context.getFilesDir() + File.separator +  filePath + File.separator
        + fileName);
    BufferedSink sink = Okio.buffer(Okio.sink(file));

    // The file and the body are closed however the read ends, also on a dropped connection.
    try {
      long totalRead = 0;
      long read;
      double progress = 0;

      // Each pass reads at most 8192 bytes into the sink's buffer. A stop request ends the loop
      // before that chunk counts toward progress.
      while ((read = source.read(sink.buffer(), 8192)) != -1) {
        if (isStopped()) {
          break;
        }

        totalRead += read;
        // Progress is rounded half-up to one decimal place, so an event goes out only when the
        // tenth changes. For example, 3,500,000 of 10,000,000 bytes gives 0.35, which rounds to
        // 0.4, and later reads stay silent until the value rounds to 0.5.
        if (trackInfo.getBoolean("hasProgressEvent")) {
          double newProgress = BigDecimal.valueOf((double) totalRead / contentLength)
            .setScale(1, RoundingMode.HALF_UP)
            .doubleValue();

          if (newProgress != progress) {
            double allOfUuidProgress = RNDownloadManager.getInstance().getProgressByTag(
              getInputData().getString("timestamp"), publicationUuid);

            onProgress(downloadInfoUrl, isStopped(), newProgress, allOfUuidProgress);
            progress = newProgress;
          }
        }
      }

      // Without per-chunk events, the track reports 1 once after the read loop, even if the loop
      // ended because of a stop; the stop flag goes along as isCancelled.
      if (! trackInfo.getBoolean("hasProgressEvent")) {
        double allOfUuidProgress = RNDownloadManager.getInstance().getProgressByTag(
          getInputData().getString("timestamp"), publicationUuid);

        onProgress(downloadInfoUrl, isStopped(), 1, allOfUuidProgress);
      }

      // A stopped worker reads no more; what was read so far is written and the body released.
      if (!isStopped()) {
        sink.writeAll(source);
      }
      sink.flush();
    } finally {
      sink.close();
      body.close();
    }

    // Metadata is read from the file as written, so a body that is not readable media throws here
    // and reaches doWork's retry handling.
    WritableMap map = Arguments.createMap();

    ReadableMap metadata = extractMetadata(file.getAbsolutePath());
    map.putInt("duration",metadata.getInt("duration"));
    map.putString("author",metadata.getString("author"));
    map.putString("title",metadata.getString("title"));

    map.putInt("fileSize", Math.toIntExact(file.length() / 1024));
    map.putString("fileName",file.getName());
    map.putString("absoluteFilePath",file.getAbsolutePath());
    map.putString("relativeFilePath",filePath + File.separator +fileName);

    return map;
  }

  /**
   * Resolves both paths with getCanonicalPath, which removes .. segments and follows symbolic
   * links. The target is accepted only if it equals the base or starts with the base plus a
   * separator. That separator matters: with base /data/files, /data/files2/x would pass a plain
   * startsWith but is rejected here, and /data/files/a/../../x resolves to /data/x and is rejected
   * too.
   */
  private static void ensureInsideDirectory(File baseDir, String relativePath) throws IOException {
    String basePath = baseDir.getCanonicalPath();
    String targetPath = new File(baseDir + File.separator + relativePath).getCanonicalPath();
    if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
      throw new IOException("Invalid file path: " + relativePath);
    }
  }

  /**
   * This is the final failure path. It rejects the caller's promise, logs the error with its cause
   * and root cause, sends a cancelled progress event with zero values and removes the entry from
   * the shared map. A Network change failure also cancels all work through the manager.
   */
  private void onCatch(Exception e, QueueEntry queueEntry, String workId){
    if (queueEntry != null) {
      Promise promise = queueEntry.getPromise();
      promise.reject(e);
    }
    Log.e("RNDownload",e.toString());

    Throwable reason = e.getCause();

    if (reason != null) {
      Log.e("RNDownload",reason.getMessage());
      Log.e("RNDownload","Root -> "+ Throwables.getRootCause(e).getMessage());
    }
    e.printStackTrace();

    onProgress(workId, true, 0, 0);

    RNDownloadManager.getInstance().getDownloadMap().remove(workId);

    String exceptionMessage = e.getMessage();
    if (exceptionMessage != null && exceptionMessage.equals("Network change"))
        RNDownloadManager.getInstance().cancelAllWork();
  }

  /**
   * Runs after every doWork attempt, including retries and failures, and does nothing without a
   * queue entry. After a 500 ms delay on the main thread, it resolves the promise with true once
   * manager.isWorkFinished reports the publication done. Then, unless this worker was stopped, it
   * hands the first pre-queued entry to the work queue. An exception while posting is only logged
   * at info level.
   */
  private void onFinish(QueueEntry queueEntry){
    if (queueEntry != null) {
      String publicationUuid = queueEntry.getTaskInfo().getString("publicationUuid");
      RNDownloadManager manager = RNDownloadManager.getInstance();

      try {
        new Handler(manager.getReactContext().getMainLooper()).postDelayed(() -> {
          if (queueEntry != null && manager.isWorkFinished(publicationUuid)) {
            Promise promise = queueEntry.getPromise();
            promise.resolve(true);
          }

          LinkedList<QueueEntry> preQueue = manager.getPreQueue();

          if (preQueue.size() > 0 && preQueue.peekFirst() != null && !isStopped()) {
            // Inside the lambda, this is still the worker rather than the Runnable, so the lock
            // only orders calls made through this worker instance.
            synchronized(this) {
              manager.addToWorkManagerQueue(preQueue.removeFirst());
            }
          }
        }, 500);
      } catch (Exception e) {
        Log.i("RNDownload","App was killed while downloading");
      }
    }
  }

  /**
   * Builds a progress payload for one track and sends it under the event name RNDownloadProgress-
   * plus the work id, so each listener hears only its own download. The publication id and track
   * come from the queue entry in the shared map, so this must run before that entry is removed.
   */
  private void onProgress(String downloadInfoUrl, boolean isCancelled,
                          double progress, double allOfUuidProgress){
    QueueEntry queueEntry = RNDownloadManager.getInstance()
      .getDownloadMap().get(downloadInfoUrl);

    WritableMap writableMap = Arguments.createMap();

    writableMap.putDouble("progress", progress);
    writableMap.putDouble("overallProgress",allOfUuidProgress);
    writableMap.putString("publicationUuid",queueEntry.getUuid());
    writableMap.putString("publicationTrack",queueEntry.getTrackInfo()
      .getString("publicationTrack"));
    writableMap.putString("workId", downloadInfoUrl);
    writableMap.putBoolean("isCancelled", isCancelled);

    RNDownloadManager.getInstance().sendEvent("RNDownloadProgress-"+downloadInfoUrl,
      writableMap);
  }

  /**
   * Entry point on the work thread. The isNotMetered input defaults to true, so work enqueued
   * without it fails at once with Network change when the manager reports a metered connection. If
   * no queue entry exists, all work is skipped and, unless stopped, the result is success without
   * any event.
   */
  @NonNull
  @Override
  public Result doWork() {
    String downloadInfoUrl = getInputData().getString("workId");

    HashMap<String, QueueEntry> downloadMap = RNDownloadManager.getInstance().getDownloadMap();
    QueueEntry queueEntry = downloadMap.get(downloadInfoUrl);

    boolean isWorkNotMetered = getInputData().getBoolean("isNotMetered", true);
    boolean isConnectedOverWiFi = RNDownloadManager.getInstance().getIsNotMetered();

    try {
      if (!isConnectedOverWiFi && isWorkNotMetered) throw new Exception("Network change");

      // Prepare map and start download work
      WritableMap map = Arguments.createMap();
      map.putString("workId",downloadInfoUrl);

      if (queueEntry != null) {
        ReadableMap taskMap = queueEntry.getTaskInfo();
        ReadableMap trackMap = queueEntry.getTrackInfo();
        ReadableMap fileInfo = fetchStoredFile(taskMap, trackMap);

        boolean isStored = fileInfo.getBoolean("isStored");

        if (!isStored) {
          ReadableMap summary = fetchDownloadInfo(taskMap, trackMap);
          ReadableMap mediaInfo = loadPublicationFile(summary, taskMap, trackMap);

          map.putMap("fileInfo", mediaInfo);
          map.putMap("downloadInfo", summary);
        }

        map.putMap("storedFileInfo",fileInfo);

        if (isStopped()) {
          map.putBoolean("isCancelled",isStopped());
        }

        RNDownloadManager.getInstance().sendEvent("RNDownloadInfo-"+downloadInfoUrl,map);
      }
    } catch (Exception e) {
      String exceptionMessage = e.getMessage();

      // A failure whose message is not Network change retries while the run attempt count, which
      // starts at 0, is below 3 and the worker is not stopped, so a track gets at most four runs.
      // An exception without a message fails at once. The queue entry stays in the map across
      // retries so the next run finds it.
      if (exceptionMessage != null && !exceptionMessage.equals("Network change") &&
          getRunAttemptCount() < 3 && !isStopped()) {
        Log.i("RNDownload",e.toString());
        Log.i("RNDownload","Error, retrying");

        return Result.retry();
      } else {
        onCatch(e, queueEntry, downloadInfoUrl);
        return Result.failure();
      }
    } finally {
      onFinish(queueEntry);
    }

    // Only a completed run removes its entry here; failures remove it in onCatch.
    downloadMap.remove(downloadInfoUrl);

    if (isStopped()) {
      return Result.failure();
    }
    else return Result.success();
  }
}
