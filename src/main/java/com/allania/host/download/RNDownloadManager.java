/*
 * Shared singleton that holds pending download state and feeds WorkManager. RNDownload puts
 * QueueEntry items into the pre-queue and into the download map keyed by download info URL.
 * addToWorkManagerQueue turns one entry into a one-time RNDownloadWorker request with three tags:
 * the publication uuid, "RNDownload", and uuid plus timestamp. Progress and completion are worked
 * out from WorkManager work infos for a tag plus the entries still in the pre-queue.
 * setReactContext must run first, because queueing, cancelling, network checks and events all use
 * the stored context.
 */
package com.allania.host.download;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.common.util.concurrent.RateLimiter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class RNDownloadManager {

    private static RNDownloadManager instance;
    /**
     * Keyed by downloadInfoUrl; a second entry for the same URL replaces the first.
     */
    private final HashMap<String, QueueEntry> downloadMap = new HashMap<>();
    /**
     * Entries not yet handed to WorkManager, oldest first; changes made in this class hold the
     * instance lock.
     */
    private final LinkedList<QueueEntry> preQueue = new LinkedList<>();
    @SuppressLint("StaticFieldLeak") // Application Context always exists.
    private ReactApplicationContext reactContext;

    private RNDownloadManager() {}

    public static RNDownloadManager getInstance() {
        if (instance == null) {
            instance = new RNDownloadManager();
        }
        return instance;
    }

    /**
     * Counts pre-queue entries for a publication uuid; the lock is reentrant, so callers that
     * already hold it can call this.
     */
    private long getTagCountFromPreQueue(String uuid){
        synchronized(this) {
            return getPreQueue().stream().filter(b -> b.getUuid().equals(uuid)).count();
        }
    }

    /**
     * Blocks the calling thread until WorkManager returns the work infos for the tag. On failure
     * it logs and returns an empty list, so callers see no work rather than an error.
     */
    private List<WorkInfo> getWorkList(String tag){

        Future<List<WorkInfo>> workFutureList = WorkManager.getInstance(getInstance().getReactContext()).getWorkInfosByTag(tag);
        List<WorkInfo> workInfos = Collections.emptyList();
        try {
            workInfos = workFutureList.get();
        } catch (ExecutionException e) {
            Log.d("RNDownload", "ExecutionException: " + e);
        } catch (InterruptedException e) {
            Log.d("RNDownload", "InterruptedException: " + e);
        }

        return workInfos;
    }


    public void addToWorkManagerQueue(QueueEntry queueEntry) {
        // A null entry is ignored and nothing is queued.
        if (queueEntry != null) {
            ReadableMap taskInfo = queueEntry.getTaskInfo();
            ReadableMap trackInfo = queueEntry.getTrackInfo();
            // Entries for one publication created in the same second share this tag; uuid "abc" at
            // 42 s gives "abc42", and getProgressByTag counts work by it.
            String timestamp = queueEntry.getUuid() + queueEntry.getTimestampSeconds();
            // Only the URL, the batch tag and the metered flag travel as input data; the URL is
            // also the downloadMap key for the full entry.
            OneTimeWorkRequest newRequest = new OneTimeWorkRequest.Builder(RNDownloadWorker.class)
                    .setInputData(new Data.Builder()
                            .putString("workId", trackInfo.getString("downloadInfoUrl"))
                            .putString("timestamp", timestamp)
                            .putBoolean("isNotMetered", queueEntry.getWasNotMetered())
                            .build()
                    )
                    .addTag(taskInfo.getString("publicationUuid"))
                    .addTag("RNDownload")
                    .addTag(timestamp)
                    .build();
            WorkManager.getInstance(reactContext).enqueue(newRequest);
        }
    }

    public void cancelAllWork() {
        LinkedList<QueueEntry> preQueue = getPreQueue();
        synchronized(this) {
            preQueue.clear();
        }
        // Cancels all WorkManager work of the app, not only downloads, after the pending entries
        // are cleared.
        WorkManager.getInstance(reactContext).cancelAllWork();
    }

    public void cancelWorkByUUID(String uuid) {
        Collection<QueueEntry> preQueue = getPreQueue();
        synchronized(this) {
            preQueue.removeIf(b -> b.getUuid().equals(uuid));
        }
        // With a null uuid the WorkManager call is skipped.
        if (uuid != null){ WorkManager.getInstance(reactContext).cancelAllWorkByTag(uuid); }
    }

    public HashMap<String, QueueEntry> getDownloadMap() {
        return downloadMap;
    }

    public Boolean getIsNotMetered(){
        synchronized(this) {
            ConnectivityManager connectivityManager = reactContext.getSystemService(ConnectivityManager.class);
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

            // No capabilities, as when there is no active network, counts as metered.
            if (networkCapabilities != null) {
                return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            }else{
                return false;
            }
        }
    }

    public LinkedList<QueueEntry> getPreQueue() {
        return preQueue;
    }

    /**
     * Returns finished work for the batch tag divided by all its work plus the publication's
     * pre-queue entries. With 4 work infos, 3 finished and 2 entries pending, that is 3/(4+2) =
     * 0.5. With no work and no pending entries it is 0/0.0, which gives NaN.
     */
    public double getProgressByTag(String tagWithTimestamp, String tag) {
        synchronized(this) {
            List<WorkInfo> workInfos = getWorkList(tagWithTimestamp);
            long tagCountFromPreQueue = getTagCountFromPreQueue(tag);

            return workInfos.stream()
                    .filter(wi -> wi.getState().isFinished())
                    .count() / ((double) workInfos.size() + tagCountFromPreQueue);
        }
    }

    public ReactApplicationContext getReactContext() {
        return reactContext;
    }

    /**
     * Counts work for the tag in a state that is not finished; RNDownload only moves an entry to
     * WorkManager while this is below 50. The call blocks, as getWorkList does.
     */
    public long getUnfinishedCount(String tag){
        return getWorkList(tag).stream().filter(b -> !b.getState().isFinished()).count();
    }

    /**
     * True only when no entry for the tag waits in the pre-queue and all its work is finished; an
     * empty work list also counts as finished, because allMatch on an empty stream is true.
     */
    public boolean isWorkFinished(String tag) {
        synchronized(this) {
            return getTagCountFromPreQueue(tag) >  0
                    ? false
                    : getWorkList(tag).stream().allMatch(wi -> wi.getState().isFinished());
        }
    }

    public void sendEvent(String key, ReadableMap event) {
        RateLimiter.create(1d).acquire();
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(key, event);
    }

    /**
     * Called from the RNDownload constructor, so the context is replaced each time a new module is
     * created.
     */
    public void setReactContext(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }


}
