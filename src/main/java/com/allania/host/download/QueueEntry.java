/*
 * Holds one track that is waiting to download. It keeps the task and track maps from JavaScript,
 * the promise of the enqueue call, the publication uuid, whether the network was unmetered when
 * the entry was created, and the creation time in whole seconds.
 */
package com.allania.host.download;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import java.util.concurrent.TimeUnit;

public class QueueEntry {

    private final ReadableMap taskInfo;
    private final ReadableMap trackInfo;
    private final Promise promise;
    private final long timestampSeconds;
    private final String uuid;
    private final Boolean wasNotMetered;

    public QueueEntry(String uuid, ReadableMap taskInfo, ReadableMap trackInfo, Promise promise, Boolean wasNotMetered) {
        this.taskInfo = taskInfo;
        this.trackInfo = trackInfo;
        this.promise = promise;
        this.uuid = uuid;
        this.wasNotMetered = wasNotMetered;
        // Stored in whole seconds; RNDownloadManager appends it to the uuid to form a batch tag,
        // so uuid "abc" at 42 s gives "abc42".
        this.timestampSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    public Promise getPromise() {
        return promise;
    }

    public ReadableMap getTaskInfo() {
        return taskInfo;
    }

    public long getTimestampSeconds() {
        return timestampSeconds;
    }

    public ReadableMap getTrackInfo() {
        return trackInfo;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Unboxes the stored Boolean, so a null passed to the constructor throws here.
     */
    public boolean getWasNotMetered() { return wasNotMetered; }
}
