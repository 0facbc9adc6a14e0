/*
 * Lets JavaScript schedule, cancel or trigger the background task. The constructor builds a daily
 * WorkManager request whose first run waits until the next 3:00 local time. It also waits for an
 * unmetered network and a battery that is not low. startBackgroundWork enqueues the request under
 * one unique name, each RNBGWorker run starts the headless service, and startService starts that
 * service at once.
 */
package com.allania.host.bgtasks;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class RNBGTasks extends ReactContextBaseJavaModule {
    // scheduled time: 3am (run in background on the next day)
    private static int SCHEDULED_HOUR = 3;
    private static int SCHEDULED_MINUTE = 0;
    private static String UNIQUE_WORK_NAME = "BGWORK";
    private ReactApplicationContext mContext;
    private PeriodicWorkRequest workRequest;
    public RNBGTasks(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;

        // The delay is fixed when the module is created, not when startBackgroundWork is called.
        long initialTime = calculateInitialDelay();
        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .build();

        workRequest = new PeriodicWorkRequest.Builder(RNBGWorker.class, 1, TimeUnit.DAYS)
                .setInitialDelay(initialTime, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();

    }

    @Override
    public String getName() {
        return "RNBGTasks";
    }

    /**
     * Example: at 14:20 the hour is past 3, so the target is 3:00 tomorrow and the delay is about
     * 12 hours 40 minutes. At 02:10 the target is 3:00 today, 50 minutes away. Any time within the
     * 3 o'clock hour also moves to tomorrow.
     */
    private long calculateInitialDelay() {
        Calendar currentDate = Calendar.getInstance();
        long currentTime = currentDate.getTimeInMillis();

        if (currentDate.get(Calendar.HOUR_OF_DAY) > SCHEDULED_HOUR ||
                (currentDate.get(Calendar.HOUR_OF_DAY) == SCHEDULED_HOUR & currentDate.get(Calendar.MINUTE) + 1 >= SCHEDULED_MINUTE)
        ) {
            // run on the next day
            currentDate.add(Calendar.DATE, 1);
        }

        // calculate the scheduled time
        currentDate.set(Calendar.HOUR_OF_DAY, SCHEDULED_HOUR);
        currentDate.set(Calendar.MINUTE, SCHEDULED_MINUTE);
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MILLISECOND, 0);

        long nextTime = currentDate.getTimeInMillis();

        long delay = nextTime - currentTime;

        return delay;
    }

    @ReactMethod
    public void startBackgroundWork() {
        // KEEP leaves already enqueued work of this name as it is, so repeated calls neither reset
        // its schedule nor add a second copy.
        WorkManager.getInstance(mContext)
                .enqueueUniquePeriodicWork(UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP,
                        workRequest);
    }
    @ReactMethod
    public void stopBackgroundWork() {
        WorkManager.getInstance(mContext).cancelUniqueWork(UNIQUE_WORK_NAME);
    }

    @ReactMethod
    public void startService() {
        RNBGTasksHeadlessJsService.startService(mContext);
    }

}
