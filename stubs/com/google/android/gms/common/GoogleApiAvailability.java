/*
 * Stand-in for Google Play services' GoogleApiAvailability, a service of the device. Without Play
 * services there is no error notification to show.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
  private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

  public static GoogleApiAvailability getInstance() {
    return INSTANCE;
  }

  public void showErrorNotification(Context context, int errorCode) {
  }
}
