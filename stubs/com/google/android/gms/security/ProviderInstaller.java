/*
 * Stand-in for Google Play services' ProviderInstaller, a service of the device. There is no Play
 * services security provider to install here; the platform's provider is kept and the listener is
 * told so on the main thread.
 */
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ProviderInstaller {
  public interface ProviderInstallListener {
    void onProviderInstalled();

    void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
  }

  public static void installIfNeededAsync(Context context, ProviderInstallListener listener) {
    new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
  }
}
