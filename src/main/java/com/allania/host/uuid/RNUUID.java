/*
 * Exposes device identification to JavaScript through the React Native bridge, with one
 * promise-based method building a display name from system properties and another returning an
 * identifier. getUUID tries the "ro.device.uuid" system property first, then the secure settings
 * ANDROID_ID, then the Wi-Fi MAC address with its colons replaced by dots. The constructor stores
 * the context in a static field that every lookup reads, so a module must be constructed before
 * any of its methods run.
 */
package com.allania.host.uuid;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNUUID extends ReactContextBaseJavaModule {
    private static final String SYSTEM_PROPERTY_UNKNOWN = "unknown";
    /**
     * Static, so every instance reads the context from whichever instance was constructed last.
     */
    private static ReactApplicationContext reactContext;

    public RNUUID(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    /**
     * Get the device build info and return to the promise callback
     */
    @ReactMethod
    public void getDeviceDisplayName(Promise promise) {
        String manufacturer = SystemPropertiesProxy.get(
                reactContext.getApplicationContext(), "ro.product.manufacturer", SYSTEM_PROPERTY_UNKNOWN);
        String brand = SystemPropertiesProxy.get(
                reactContext.getApplicationContext(), "ro.product.brand", SYSTEM_PROPERTY_UNKNOWN);
        String model = SystemPropertiesProxy.get(
                reactContext.getApplicationContext(), "ro.product.model", SYSTEM_PROPERTY_UNKNOWN);

        // The manufacturer is used unless it is the "unknown" default or empty; for example,
        // manufacturer "", brand "Acme" and model "X1" resolve to "Acme X1".
        String returnBuild = !SYSTEM_PROPERTY_UNKNOWN.equals(manufacturer) && !manufacturer.isEmpty() ? manufacturer : brand;
        String buildInfo = returnBuild + " " + model;

        // Resolve the callback with the result value
        promise.resolve(buildInfo);
    }

    /**
     * return the name of this module.
     */
    @Override
    public String getName() {
        return "RNUUID";
    }

    /**
     * get uuid and return to the promise callback
     */
    @ReactMethod
    public void getUUID(Promise promise){
        String uuid = SystemPropertiesProxy.get(
                reactContext.getApplicationContext(), "ro.device.uuid", SYSTEM_PROPERTY_UNKNOWN);

        // SystemPropertiesProxy returns the "unknown" default when the property is unset or the
        // reflective call fails, so both that value and null start the fallback chain.
        if (uuid == null || uuid.equals(SYSTEM_PROPERTY_UNKNOWN)) {
            uuid = getUUIDFromSecureSettings();
            // The MAC lookup runs only when ANDROID_ID is null.
            if (uuid == null) {
                uuid = getUUIDFromMacAddress();
            }
        }
        promise.resolve(uuid);
    }

    /***
     * Get the device uuid from MacAddress
     */
    private String getUUIDFromMacAddress() {
        WifiManager wifiManager = (WifiManager) reactContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        boolean enabledHere = false;

        // Wi-Fi is switched on only if it was off, and enabledHere records that so it is switched
        // back off once the connection info has been read.
        if(!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            enabledHere = true;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String macAddress = wifiInfo.getMacAddress();

        if(enabledHere) {
            wifiManager.setWifiEnabled(false);
        }

        if (macAddress != null) {
            // For example, "01:23:45:67:89:ab" becomes "01.23.45.67.89.ab"; a null address is
            // returned as null.
            macAddress = macAddress.replace(":", ".");
        }

        return macAddress;
    }

    /***
     * Get the device uuid from SecureSettings
     */
    private String getUUIDFromSecureSettings() {
        final String androidId = Settings.Secure.getString(
                reactContext.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        return androidId;
    }
}
