/*
 * Checks that TAButton views created through UIManager.createView show their text and report each
 * click under the clicked view's own tag.
 */
package com.allania.host.tabutton;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import com.allania.host.AppHost;
import com.allania.host.MainActivityTest;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TAButtonManagerTest {
  @Test
  public void buttonsShowTextAndSendClicksForTheirOwnTag() throws Exception {
    AppHost app = AppHost.launch();
    // Tag 3 gets empty props, so it is expected to show the default text "Login"; tag 5 sets
    // "Read".
    app.call("UIManager.createView", 3, "TAButton", 1, new JSONObject());
    app.call("UIManager.createView", 5, "TAButton", 1, new JSONObject().put("text", "Read"));
    Button first = app.activity().findViewById(3);
    Button second = app.activity().findViewById(5);
    assertEquals("Login", first.getText().toString());
    assertEquals("Read", second.getText().toString());
    first.performClick();
    second.performClick();
    // The click events are expected in the order the buttons were clicked, first tag 3 and then
    // tag 5.
    List<JSONObject> clicks = MainActivityTest.events(app.settle(1), "onClick");
    assertEquals(3, clicks.get(0).getInt("viewTag"));
    assertEquals(5, clicks.get(1).getInt("viewTag"));
  }
}
