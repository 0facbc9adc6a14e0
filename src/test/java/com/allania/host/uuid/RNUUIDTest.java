/*
 * Checks how the UUID module builds a device id and a display name from system properties, the
 * Wi-Fi MAC and the secure Android id. Each answer is read as the resolve value of the last bridge
 * output, with properties overridden through Robolectric's shadow before the call.
 */
package com.allania.host.uuid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import com.allania.host.AppHost;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class RNUUIDTest {
  /**
   * JUnit makes a new instance for each test method, so each test gets a freshly launched app.
   */
  private final AppHost app = AppHost.launch();

  private String resolved(String method) throws Exception {
    List<JSONObject> out = app.call("RNUUID." + method);
    return out.get(out.size() - 1).getString("resolve");
  }

  @Test
  public void devicePropertiesNameTheDevice() throws Exception {
    ShadowSystemProperties.override("ro.device.uuid", "a1b2-c3d4");
    ShadowSystemProperties.override("ro.product.manufacturer", "Acme");
    ShadowSystemProperties.override("ro.product.model", "Reader 7");
    assertEquals("a1b2-c3d4", resolved("getUUID"));
    // Manufacturer and model are expected joined by a single space.
    assertEquals("Acme Reader 7", resolved("getDeviceDisplayName"));
  }

  @Test
  public void unknownManufacturerGivesTheBrand() throws Exception {
    // The literal manufacturer "unknown" is expected to be replaced by the brand, giving "Shelf
    // S2".
    ShadowSystemProperties.override("ro.product.manufacturer", "unknown");
    ShadowSystemProperties.override("ro.product.brand", "Shelf");
    ShadowSystemProperties.override("ro.product.model", "S2");
    assertEquals("Shelf S2", resolved("getDeviceDisplayName"));
  }

  @Test
  public void withoutThePropertyTheUuidIsTheAndroidIdElseTheWifiMac() throws Exception {
    WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setMacAddress("3c:5a:b4:01:02:0f");
    shadowOf(wifi).setConnectionInfo(info);
    // With no ro.device.uuid and no Android id set, the MAC "3c:5a:b4:01:02:0f" is expected back
    // with its colons turned into dots.
    assertEquals("3c.5a.b4.01.02.0f", resolved("getUUID"));
    assertTrue(wifi.isWifiEnabled());
    // The MAC must still be read with Wi-Fi off, and the call must leave Wi-Fi off.
    wifi.setWifiEnabled(false);
    assertEquals("3c.5a.b4.01.02.0f", resolved("getUUID"));
    assertFalse(wifi.isWifiEnabled());
    // Once ANDROID_ID is set, it is expected to take priority over the MAC.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    assertEquals("9774d56d682e549c", resolved("getUUID"));
  }
}
