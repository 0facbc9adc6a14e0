/*
 * A WorkManager job run on the daily schedule set up in RNBGTasks; each run starts the headless
 * service and reports success.
 */
package com.allania.host.bgtasks;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class RNBGWorker extends Worker {
    private static final String TAG = "bg";
    private final Context context;

    public RNBGWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;

    }

    @NonNull @Override public Result doWork() {
        Log.d(TAG, "do Work");
        RNBGTasksHeadlessJsService.startService(context);


        // Success is returned right after the start request, without waiting for the JavaScript
        // task.
        return Result.success();
    }
}
