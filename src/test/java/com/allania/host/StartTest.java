/*
 * Launching the app registers native modules from both of its module lists. The test checks this
 * by looking up RNActionMode and RNDownload on the bridge.
 */
package com.allania.host;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launchRegistersModulesOfBothLists() {
    AppHost app = AppHost.launch();
    assertNotNull(app.bridge.getNativeModule("RNActionMode"));
    assertNotNull(app.bridge.getNativeModule("RNDownload"));
  }
}
