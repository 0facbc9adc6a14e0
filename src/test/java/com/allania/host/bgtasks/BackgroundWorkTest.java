/*
 * Tests RNBGTasks' background work. It covers the unique periodic BGWORK request with its daily
 * schedule and constraints, how start keeps or replaces it around stop, the headless JS service it
 * leads to, and the fallbacks when a foreground start is refused. Each test launches a fresh
 * AppHost, so WorkManager and the app's singletons start empty.
 */
package com.allania.host.bgtasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.provider.Settings;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import com.allania.host.AppHost;
import com.allania.host.R;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {
  private static final String SERVICE = RNBGTasksHeadlessJsService.class.getName();
  private final Application app = RuntimeEnvironment.getApplication();
  private AppHost host;

  @Before
  public void launch() throws Exception {
    host = AppHost.launch();
    // One round takes the launch-time messages, so later settles return only what each test
    // causes.
    host.settle(1);
  }

  private WorkInfo bgWork() throws Exception {
    List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("BGWORK").get();
    // The unique name must hold exactly one work entry, whatever its state.
    assertEquals(1, infos.size());
    return infos.get(0);
  }

  @Test
  public void startEnqueuesDailyWorkAtThreeAndStopCancelsIt() throws Exception {
    host.call("RNBGTasks.startBackgroundWork");
    WorkInfo work = bgWork();
    assertEquals(WorkInfo.State.ENQUEUED, work.getState());
    // Reads the stored WorkSpec on a pool thread and waits for it, to get the interval, the
    // constraints and the initial delay.
    WorkSpec spec = CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(app)
        .getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString())).get();
    assertEquals(TimeUnit.DAYS.toMillis(1), spec.intervalDuration);
    assertEquals(NetworkType.UNMETERED, spec.constraints.getRequiredNetworkType());
    assertTrue(spec.constraints.requiresBatteryNotLow());
    ZonedDateTime now = ZonedDateTime.now();
    ZonedDateTime three = now.withHour(3).withMinute(0).withSecond(0).withNano(0);
    // The expected delay runs to the next 03:00 local time: at 01:30 it is 1.5 h, at 04:00 it is
    // 23 h. A one-minute margin allows for the time between enqueueing and now.
    long untilThree = Duration.between(now, three.isAfter(now) ? three : three.plusDays(1)).toMillis();
    assertEquals(untilThree, spec.initialDelay, 60_000);

    host.call("RNBGTasks.stopBackgroundWork");
    assertEquals(WorkInfo.State.CANCELLED, bgWork().getState());
  }

  @Test
  public void startKeepsAnEnqueuedWorkAndEnqueuesAgainAfterStop() throws Exception {
    // A day-long request enqueued with KEEP before start, standing in for work that an earlier run
    // left behind.
    PeriodicWorkRequest earlier = new PeriodicWorkRequest.Builder(RNBGWorker.class, 1, TimeUnit.DAYS)
        .setInitialDelay(1, TimeUnit.DAYS).build();
    WorkManager.getInstance(app).enqueueUniquePeriodicWork("BGWORK", ExistingPeriodicWorkPolicy.KEEP, earlier).getResult().get();
    host.call("RNBGTasks.startBackgroundWork");
    // Start keeps the existing work and does not replace it.
    assertEquals(earlier.getId(), bgWork().getId());

    host.call("RNBGTasks.stopBackgroundWork");
    host.call("RNBGTasks.startBackgroundWork");
    // Once stop has cancelled the work, start enqueues a new request with a new id.
    assertTrue(!earlier.getId().equals(bgWork().getId()));
    assertEquals(WorkInfo.State.ENQUEUED, bgWork().getState());
  }

  @Test
  public void startServiceRunsTheHeadlessTaskInTheForeground() throws Exception {
    host.call("RNBGTasks.startService");
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(SERVICE, started.getComponent().getClassName());

    // The service is built from the started intent, and startCommand hands it the task extras.
    RNBGTasksHeadlessJsService service = Robolectric.buildService(RNBGTasksHeadlessJsService.class, started)
        .create().startCommand(0, 1).get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(app.getString(R.string.tolino_cloud_notification_title),
        notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(app.getString(R.string.tolino_cloud_notification_description),
        notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_notification_icon, notification.getSmallIcon().getResId());
    // Exactly one message follows: an AppRegistry.startHeadlessTask call whose second argument
    // names BackgroundHeadlessTask.
    List<JSONObject> messages = host.settle(1);
    assertEquals(1, messages.size());
    assertEquals("AppRegistry.startHeadlessTask", messages.get(0).getString("call"));
    assertEquals("BackgroundHeadlessTask", messages.get(0).getJSONArray("args").getString(1));

    // An intent without extras (no task data) starts no task.
    Robolectric.buildService(RNBGTasksHeadlessJsService.class, new Intent()).create().startCommand(0, 2);
    assertEquals(0, host.settle(1).size());
  }

  @Test
  public void workerStartsTheService() throws Exception {
    OneTimeWorkRequest request = OneTimeWorkRequest.from(RNBGWorker.class);
    WorkManager workManager = WorkManager.getInstance(app);
    workManager.enqueue(request);
    // Settles for at most 200 rounds, stopping as soon as the work reaches a finished state.
    for (int i = 0; i < 200 && !workManager.getWorkInfoById(request.getId()).get().getState().isFinished(); i++) {
      host.settle(1);
    }
    assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.getId()).get().getState());
    // A successful run leaves the headless service as the next started service.
    assertEquals(SERVICE, shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void aRefusedForegroundStartFallsBackToAnExactAlarmOrItsPermission() {
    // A context whose foreground-service start always throws, as Android does for starts from the
    // background.
    ContextWrapper refusing = new ContextWrapper(app) {
      @Override
      public ComponentName startForegroundService(Intent service) {
        throw new IllegalStateException("not allowed from the background");
      }
    };
    // Without exact-alarm permission, the fallback opens the settings screen that requests it.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    RNBGTasksHeadlessJsService.startService(refusing);
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());

    // With permission, an exact alarm is set instead. Its PendingIntent starts the service in the
    // foreground about 5 s later, and the 1 s tolerance covers the time spent in the call.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    RNBGTasksHeadlessJsService.startService(refusing);
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    assertTrue(shadowOf(alarm.operation).isForegroundService());
    assertEquals(SERVICE, shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    assertEquals(System.currentTimeMillis() + 5000, alarm.getTriggerAtMs(), 1000);
  }
}
