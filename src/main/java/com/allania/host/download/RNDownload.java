package com.allania.host.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.LinkedList;

public class RNDownload extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    /**
     * Hands the context to the shared manager, which needs it for WorkManager and connectivity
     * lookups before any enqueue.
     */
    public RNDownload(ReactApplicationContext reactContext) {
        super(reactContext);
        RNDownloadManager.getInstance().setReactContext(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void enqueue(@Nullable ReadableMap taskInfo, final Promise promise) {
        if (taskInfo != null) {
            // Get track info map array
            ReadableArray trackInfos = taskInfo.getArray("trackInfos");

            //Create promise entry map and add to it all given tracks not yet downloaded.
            LinkedList<QueueEntry> preQueue = RNDownloadManager.getInstance().getPreQueue();
            HashMap<String, QueueEntry> downloadMap = RNDownloadManager.getInstance().getDownloadMap();

            // Tracks flagged isDownloaded are skipped. downloadMap is keyed by downloadInfoUrl, so
            // a repeated URL replaces the earlier map entry while both entries stay in preQueue.
            for( int index=0; index<trackInfos.size(); index++){

                ReadableMap trackInfo = trackInfos.getMap(index);
                if (!trackInfo.getBoolean("isDownloaded")) {
                    // The metered state is read once, at enqueue time, and copied into every entry
                    // of this call.
                    QueueEntry queueEntry = new QueueEntry(taskInfo.getString("publicationUuid"), taskInfo, trackInfo, promise, RNDownloadManager.getInstance().getIsNotMetered());
                    downloadMap.put(trackInfo.getString("downloadInfoUrl"), queueEntry);
                    preQueue.add(queueEntry);
                }
            }

            //Get current amount of jobs in workmanager queue.
            long unfinishedCount = RNDownloadManager.getInstance().getUnfinishedCount("RNDownload");
            // Move the first pre-queue item to the work-manager queue while it has fewer than 50 unfinished jobs.
            QueueEntry entry = preQueue.peekFirst();
            // Check first element in queue
            if (unfinishedCount < 50) {
                // At most one entry moves per call. The limit of 50 counts unfinished jobs tagged
                // RNDownload across all publications.
                if (entry != null) {
                    //Synchronized to prevent race conditions where the same QueueEntry may be used before being removed from queue
                    synchronized(this) {
                        QueueEntry queueEntry = preQueue.removeFirst();
                        RNDownloadManager.getInstance().addToWorkManagerQueue(queueEntry);
                    }
                }
            }
        }
    }


    @ReactMethod
    public void cancelWorkByUUID(String uuid, Promise promise) {
        RNDownloadManager.getInstance().cancelWorkByUUID(uuid);
        promise.resolve(null);
    }

    @ReactMethod
    public void cancelWork(Promise promise) {
        RNDownloadManager.getInstance().cancelAllWork();
        promise.resolve(null);
    }

    @ReactMethod
    public void getNativeConstants(Promise promise) {
        promise.resolve(RNDownloadConstants.getConstants());
    }

    @NonNull
    @Override
    public String getName() {
        return "RNDownload";
    }
}
