/*
 * Declares an empty Activity subclass that adds no behaviour of its own.
 */
package com.allania.host.migration;

import android.app.Activity;

public class AccountAuthenticatiorAndroidLogin  extends Activity {
}
