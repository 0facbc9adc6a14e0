package com.allania.host;

import static org.junit.Assert.assertNotNull;

import com.facebook.react.bridge.CatalystInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launchRegistersModulesOfBothLists() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    CatalystInstance bridge = ((MainApplication) controller.get().getApplication()).getReactNativeHost()
        .getReactInstanceManager().getCurrentReactContext().getCatalystInstance();
    assertNotNull(bridge.getNativeModule("RNActionMode"));
    assertNotNull(bridge.getNativeModule("RNDownload"));
    System.out.println(bridge.takeMessagesToJs());
  }
}
