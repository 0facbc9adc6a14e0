/*
 * Tests RNSendIntent.openLink with Robolectric's activity checking turned on. A link that a
 * registered activity can view starts a VIEW intent flagged only FLAG_ACTIVITY_NEW_TASK and sends
 * nothing back to JS. A link nothing handles ends in a callback message with an error text.
 */
package com.allania.host.sendintent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import com.allania.host.AppHost;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNSendIntentTest {
  @Test
  public void openLinkStartsAViewActivityForTheLink() throws Exception {
    AppHost app = AppHost.launch();
    Application application = RuntimeEnvironment.getApplication();
    // With checkActivities on, starting an intent no activity matches throws
    // ActivityNotFoundException instead of being recorded.
    shadowOf(application).checkActivities(true);
    ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addDataScheme("https");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(application.getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(application.getPackageManager()).addIntentFilterForActivity(browser, filter);
    app.settle(1);
    // A handled link produces no promise and no callback.
    assertEquals(0, app.call("RNSendIntent.openLink", "https://example.org/shop").size());
    Intent started = shadowOf(application).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("https://example.org/shop", started.getDataString());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
  }

  @Test
  public void openLinkWithoutAHandlerTellsTheCallback() throws Exception {
    AppHost app = AppHost.launch();
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    List<JSONObject> out = app.call("RNSendIntent.openLink", "unknownscheme:thing");
    // The error text goes to the callback as its only argument, in the last message.
    assertEquals("{\"callback\":\"RNSendIntent.openLink\",\"args\":[\"The desired link can not be handled by any application on the device.\"]}",
        out.get(out.size() - 1).toString());
  }
}
