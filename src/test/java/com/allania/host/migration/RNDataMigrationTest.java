/*
 * Tests RNDataMigration through AppHost. Auth data is built from an AccountManager account, a
 * preferred reseller id in shared preferences and dump files in external storage. Content data
 * maps ids to paths from the legacy database, and ACSM files are offered to other reader apps
 * through a dialog or a chooser. call unwraps the first promise message into its resolve value or
 * its reject message, and constant reads the module's private String fields so the tests use its
 * own keys.
 */
package com.allania.host.migration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.allania.host.AppHost;
import com.allania.host.BuildConfig;
import com.allania.host.R;
import com.allania.host.legacy.DatabaseHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class RNDataMigrationTest {
  private AppHost app;

  private Object call(String method, Object... args) throws Exception {
    // Only the first promise message counts; null comes back when no message carries one.
    for (JSONObject message : app.call("RNDataMigration." + method, args)) {
      if (message.has("promise")) {
        return message.has("reject") ? message.getJSONObject("reject").get("message") : message.get("resolve");
      }
    }
    return null;
  }

  private String constant(String name) throws Exception {
    // Read reflectively from the module instance held by the bridge.
    Field field = RNDataMigration.class.getDeclaredField(name);
    field.setAccessible(true);
    return (String) field.get(app.bridge.getNativeModule("RNDataMigration"));
  }

  private void prefer(int resellerId) throws Exception {
    // commit writes synchronously, so the module sees the id on the next call.
    app.activity().getSharedPreferences("dt_mesh", Context.MODE_PRIVATE).edit()
        .putInt(constant("PREFS_SELECTED_RESELLER_ID_ONE_APP"), resellerId).commit();
  }

  private static void dump(String name, long modified) throws Exception {
    // Creates an empty file in the external storage root whose modification time decides which
    // dump is newest.
    File file = new File(Environment.getExternalStorageDirectory(), name);
    file.createNewFile();
    file.setLastModified(modified);
  }

  @Test
  public void authDataComesFromTheAccountAndTheNewestDumpFile() throws Exception {
    app = AppHost.launch();
    AccountManager accounts = AccountManager.get(app.activity());
    Account account = new Account("reader", constant("ACCOUNT_TYPE_TOLINO"));
    shadowOf(accounts).addAccount(account);
    accounts.setPassword(account, "refresh");
    accounts.setUserData(account, constant("DEV_KEY_USER_DATA"), "device");
    // The dump modified at 2,000,000 ms is newer than the one at 1,000,000 ms, so its 1234 becomes
    // ResellerID, ahead of the preferred 55.
    dump(BuildConfig.APPLICATION_ID + ".1234dump.json", 2_000_000);
    dump(BuildConfig.APPLICATION_ID + ".7dump.json", 1_000_000);
    prefer(55);
    JSONObject data = new JSONObject((String) call("getAuthMigrationData"));
    assertEquals("refresh", data.get("KeychainRefreshTokenKey"));
    assertEquals("device", data.get("KeychainDeviceIdentifier"));
    assertEquals(1234, data.get("ResellerID"));
  }

  @Test
  public void withoutLegacyDataAuthFallsBackContentIsEmptyAndBothNeedAnActivity() throws Exception {
    app = AppHost.launch();
    // A trailing .bak and a leading "x" keep both names from being taken as dumps, so ResellerID
    // falls back to -1 and the refresh token to "".
    dump(BuildConfig.APPLICATION_ID + ".9dump.json.bak", 0);
    dump("x" + BuildConfig.APPLICATION_ID + ".8dump.json", 0);
    JSONObject data = new JSONObject((String) call("getAuthMigrationData"));
    assertEquals(-1, data.get("ResellerID"));
    assertEquals("", data.get("KeychainRefreshTokenKey"));
    // Without a dump, the preferred reseller id is used.
    prefer(55);
    assertEquals(55, new JSONObject((String) call("getAuthMigrationData")).get("ResellerID"));
    // DatabaseHelper's own tables carry neither CLOUD_ID nor DELIVERABLE_ID.
    assertEquals("{\"audiobooks\":[],\"books\":[]}", call("getContentMigrationData"));
    // Once the activity is destroyed, both methods reject.
    app.controller.pause().stop().destroy();
    assertEquals("Activity doesn't exist", call("getAuthMigrationData"));
    assertEquals("Activity doesn't exist", call("getContentMigrationData"));
  }

  @Test
  public void contentDataMapsIdsToStoredPaths() throws Exception {
    // Created before launch at DatabaseHelper's current version, with only the columns the content
    // query reads.
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
        RuntimeEnvironment.getApplication().getDatabasePath(DatabaseHelper.DATABASE_NAME), null);
    db.setVersion(DatabaseHelper.DATABASE_VERSION);
    db.execSQL("CREATE TABLE BOOK (_id INTEGER PRIMARY KEY, DELIVERABLE_ID TEXT, FILE_PATH TEXT)");
    db.execSQL("CREATE TABLE TRACK (_id INTEGER PRIMARY KEY, AUDIOBOOK_ID INTEGER, CLOUD_ID TEXT, LOCAL_PATH TEXT)");
    // Rows whose path is NULL, here d2 and c2, are left out of the result.
    db.execSQL("INSERT INTO BOOK (DELIVERABLE_ID, FILE_PATH) VALUES ('d1', 'b.epub'), ('d2', NULL)");
    db.execSQL("INSERT INTO TRACK (CLOUD_ID, LOCAL_PATH) VALUES ('c1', 'a.mp3'), ('c2', NULL)");
    db.close();
    app = AppHost.launch();
    assertEquals("{\"audiobooks\":[{\"c1\":\"a.mp3\"}],\"books\":[{\"d1\":\"b.epub\"}]}", call("getContentMigrationData"));
  }

  private void acsm() throws Exception {
    // The file holds "adept", which is read back through the content URI later.
    File file = new File(app.activity().getFilesDir(), "book.acsm");
    Files.write(file.toPath(), "adept".getBytes());
    call("handleAcsmFilesInAndroid", file.getPath());
  }

  private static void reader(String packageName, String label) throws Exception {
    // Registers an activity that views the ACSM type; its label becomes the name in the dialog
    // title.
    ComponentName component = new ComponentName(packageName, packageName + ".Open");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("application/vnd.adobe.adept+xml");
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    pm.addActivityIfNotPresent(component).nonLocalizedLabel = label;
    pm.addIntentFilterForActivity(component, filter);
  }

  private static Intent nextStarted() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  @Test
  public void acsmIsExportedAndOfferedToReaderAppsLeavingOutOwnApps() throws Exception {
    // FileProvider keeps its roots for the process: one test method for all cases.
    app = AppHost.launch();
    // With no reader installed, the title falls back to "another app".
    acsm();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Open this book with another app.", shadowOf(dialog).getTitle());
    assertEquals(app.activity().getString(R.string.encryption_method_no_longer_supported) + "\n\n"
        + app.activity().getString(R.string.use_another_provider_from_google_play) + "\n", shadowOf(dialog).getMessage());

    // A reader in the app's own package is left out, so Reader One is the only one named.
    reader(BuildConfig.APPLICATION_ID, "Own");
    reader("org.example.reader", "Reader One");
    acsm();
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Open this book with Reader One.", shadowOf(dialog).getTitle());
    // Confirming starts an intent whose EXTRA_INTENT targets the chosen reader.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent target = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("org.example.reader", target.getComponent().getPackageName());
    // The target's data is a content URI that reads back the bytes written by acsm.
    assertEquals("adept", new String(app.activity().getContentResolver().openInputStream(target.getData()).readAllBytes()));

    reader("org.example.other", "Other");
    acsm();
    // With two foreign readers, the started activity is a chooser.
    Intent chooser = nextStarted();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // One reader is the chooser's target, the other its only initial intent.
    assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
  }
}
