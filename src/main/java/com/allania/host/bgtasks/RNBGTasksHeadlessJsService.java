/*
 * Runs the JavaScript task BackgroundHeadlessTask as a foreground service with a low-importance
 * notification. On Android 8 and later, startService first tries a direct start. If that throws,
 * scheduleAlarmService sets an exact alarm five seconds ahead to start the service, or sends the
 * user to the exact alarm settings when that right is missing. Once the service runs,
 * getTaskConfig posts the notification, enters the foreground and hands the intent extras to the
 * JavaScript task.
 */
package com.allania.host.bgtasks;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.allania.host.R;

import java.util.Calendar;

public class RNBGTasksHeadlessJsService extends HeadlessJsTaskService {
    private static final String TAG = "bg";
    private static String CHANNEL_ID = "RNBGTasksHeadlessJsService";
    private static String CHANNEL_NAME = "Background task";

    public static void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    public static void grantAlarmManagerPermission(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if(!alarmManager.canScheduleExactAlarms() ) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:"+ context.getPackageName()));
                // The settings screen is opened from a non-activity context, which needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    public static void scheduleAlarmService(Context context) {
        Bundle bundle = new Bundle();

        Intent service = new Intent(context, RNBGTasksHeadlessJsService.class);
        service.putExtras(bundle);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // Without exact alarm rights, nothing is scheduled in this call. The user is sent to
            // settings, and a later start attempt has to try again.
            if(!alarmManager.canScheduleExactAlarms() ) {
                Log.d(TAG, "Trying to grant permission for Alarm Manager");
                grantAlarmManagerPermission(context);
            } else {
                Log.d(TAG, "Scheduling Alarm Manager");
                // The alarm starts the service as a foreground service. Request code 0 with
                // FLAG_UPDATE_CURRENT reuses one pending intent, so a new alarm replaces an
                // earlier one.
                PendingIntent pendingIntent = PendingIntent.getForegroundService(context, 0, service, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Calendar calendar= Calendar.getInstance();
                calendar.add(Calendar.SECOND, 5);
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        }
    }

    public static void startService(Context context) {
        Log.d(TAG, "Trying to start a background service");

        Bundle bundle = new Bundle();

        Intent service = new Intent(context, RNBGTasksHeadlessJsService.class);
        service.putExtras(bundle);
        // From Android 8 on, the service must start as foreground, and its channel must exist
        // before the notification is posted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createChannel(context);
            boolean serviceStarted = false;
            try {
                // This can throw when the system forbids a foreground start from the background,
                // which is the case the alarm fallback covers.
                context.startForegroundService(service);
                serviceStarted = true;
            } catch (Exception e) {
                Log.w(TAG, "Failed to start foreground service, " + "trying Alarm Manager");
            }
            if (!serviceStarted) {
                scheduleAlarmService(context);
            }
        } else {
            // Before Android 8 a plain start is used, and no notification is posted.
            context.startService(service);
        }
    }


    @Nullable
    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        // In order to run foreground tasks we must show the notification first!
        Log.d(TAG, "service started");
        // startForeground has to follow startForegroundService promptly, so the notification is
        // built and posted before anything else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(getApplicationContext());
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getApplicationContext(), RNBGTasksHeadlessJsService.CHANNEL_ID)
                            .setContentTitle(getApplicationContext().getString(R.string.tolino_cloud_notification_title))
                            .setContentText(getApplicationContext().getString(R.string.tolino_cloud_notification_description))
                            .setSmallIcon(R.drawable.ic_notification_icon)
                            .setProgress(100, 0, true);
            // FOREGROUND_SERVICE_IMMEDIATE asks Android 12 and later to show the notification at
            // once instead of deferring it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
            }

            Notification notification = builder.build();

            try {
                // Android 13 and later get the data sync service type passed explicitly. A failure
                // is logged, and the task is still configured.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    startForeground( 1, notification);
                } else {
                    startForeground( 1, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                }

            } catch (Exception e) {
                Log.w(TAG, "Failed to start foreground service");
            }

        }

        // Don't start the task if no data/extras were set
        Bundle extras = intent.getExtras();
        if (extras == null) {
            // A null config means no JavaScript task is started for this intent.
            return null;
        }
        // The task key must match the name registered in JavaScript. The task times out after 5000
        // ms and may run while the app is in the foreground.
        return new HeadlessJsTaskConfig("BackgroundHeadlessTask", Arguments.fromBundle(extras), 5000, true);
    }


}
