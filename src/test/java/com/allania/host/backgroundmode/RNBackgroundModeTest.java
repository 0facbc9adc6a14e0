/*
 * Checks RNBackgroundMode as the JS side uses it. A chosen mode is stored in preferences and
 * re-themes the activity. The system bar colours and light-icon flags follow a given colour, the
 * OS default, or the stored mode.
 */
package com.allania.host.backgroundmode;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

import com.allania.host.AppHost;
import com.allania.host.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNBackgroundModeTest {
  private static final int LIGHT_BARS = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

  private static void assertBars(Window window, int color, int lightFlags) {
    assertEquals(color, window.getNavigationBarColor());
    assertEquals(color, window.getStatusBarColor());
    // Only the two light-bar bits are compared, so other visibility flags cannot affect the
    // result.
    assertEquals(lightFlags, window.getDecorView().getSystemUiVisibility() & LIGHT_BARS);
  }

  @Test
  public void setBackgroundModeStoresAndRethemes() throws Exception {
    AppHost app = AppHost.launch();
    app.call("RNBackgroundMode.setBackgroundMode", "dark");
    assertEquals(R.style.AppThemeDark, app.activity().getThemeResId());
    assertEquals("dark", RuntimeEnvironment.getApplication().getSharedPreferences("RNBackgroundModeFile", 0)
        .getString("backgroundMode", null));
    app.call("RNBackgroundMode.setBackgroundMode", "light");
    assertEquals(R.style.AppTheme, app.activity().getThemeResId());
  }

  @Test
  public void barColoursAndLightIconsFollowColourModeOrSystem() throws Exception {
    AppHost app = AppHost.launch();
    Window window = app.activity().getWindow();
    app.call("RNBackgroundMode.setNavigationBarColor", "#FFFFFF");
    assertBars(window, Color.WHITE, LIGHT_BARS);
    // A dark grey clears both light flags, so the bar icons turn light.
    app.call("RNBackgroundMode.setNavigationBarColor", "#3F3F40");
    assertBars(window, Color.parseColor("#3F3F40"), 0);
    // An empty colour string leaves the colour and the flags as they were.
    app.call("RNBackgroundMode.setNavigationBarColor", "");
    assertBars(window, Color.parseColor("#3F3F40"), 0);
    // The OS default here is white bars with dark icons.
    app.call("RNBackgroundMode.setDefaultOSNavigationBarColor");
    assertBars(window, Color.WHITE, LIGHT_BARS);
    app.call("RNBackgroundMode.setBackgroundMode", "dark");
    // With "dark" stored, the app's default is black bars with light icons.
    app.call("RNBackgroundMode.setDefaultNavigationBarColor");
    assertBars(window, Color.BLACK, 0);
  }
}
