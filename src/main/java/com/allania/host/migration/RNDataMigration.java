/*
 * Gives React Native three calls: auth data for migration, paths of downloaded content, and
 * handing an ACSM file to another reader app. getAuthMigrationData builds a fresh MigrationData
 * and fills the reseller ID from the newest matching dump file on external storage, or else from
 * shared preferences. It then adds the refresh token and device key from the first account of one
 * type and resolves the JSON. getContentMigrationData reads the BOOK and TRACK tables through
 * BookDbHelper. handleAcsmFilesInAndroid copies the file, exposes it as a FileProvider URI, and
 * shows a dialog or a chooser depending on how many other apps can view it.
 */
package com.allania.host.migration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.allania.host.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RNDataMigration extends ReactContextBaseJavaModule {
    /**
     * Also returned by getName, so React Native registers the module as "RNDataMigration".
     */
    private final String LOG_TAG = RNDataMigration.class.getSimpleName();

    /**
     * AccountManager type whose first account supplies the refresh token (stored as its password)
     * and the device key.
     */
    private final String ACCOUNT_TYPE_TOLINO = "com.kobo.app.auth";
    /**
     * Read from the "dt_mesh" preferences only when no dump file yields a reseller ID.
     */
    private final String PREFS_SELECTED_RESELLER_ID_ONE_APP = "de.telekom.tolino.PREFS_SELECTED_RESELLER_ID_ONE_APP";
    private final String DEV_KEY_USER_DATA = "KEY_USERDATA_DEVICEKEY";

    /**
     * Created anew on each getAuthMigrationData call and filled in place by both gather methods,
     * which need it to be non-null.
     */
    private MigrationData migrationData;
    /**
     * Holds the promise only while getAuthMigrationData runs, and is cleared after a successful
     * resolve.
     */
    private Promise migrationDataListener;

    public RNDataMigration(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return this.LOG_TAG;
    }

    /**
     * Gather migration data payload
     */
    private void gatherAccountMigrationData() {
        // Needs a current activity and an existing migrationData; getAuthMigrationData ensures
        // both before calling.
        Context appContext = getCurrentActivity().getApplicationContext();
        AccountManager am = AccountManager.get(appContext);

        Account[] accountsAM = am.getAccountsByType(ACCOUNT_TYPE_TOLINO);

        // Only the first matching account is read. With no account, the token and device key keep
        // their empty-string defaults.
        if (accountsAM.length >= 1) {
            String accountRefreshToken = am.getPassword(accountsAM[0]);

            // Either value may come back null from AccountManager; it is stored as it is and is
            // later left out of the JSON.
            migrationData.setAccountRefreshToken(accountRefreshToken);
            migrationData.setDevKey(am.getUserData(accountsAM[0], DEV_KEY_USER_DATA));
        }
    }

    private void gatherResellerData() {
        // Null when the external directory can't be listed, and empty when no file name matches.
        File[] refFileList = getResellerConfJsonFileList();

        int resultResellerId = -1;

        // 1. Take the reseller id from the newest reseller dump json file
        if (refFileList != null) {
            if (refFileList.length > 0) {
                File resellerFile = getLastUsedResellerFile(refFileList);

                // For "com.mytolino.app.1234dump.json" this yields 1234, the first run of digits
                // in the name.
                resultResellerId = parseResellerIdOutOfResellerConfName(resellerFile.getName());
            }
        }

        // 2. If nothing was gathered check last selected reseller from shared preferences
        if (resultResellerId == -1) {
            // Runs only when no file gave an ID. A missing preference also yields -1, which then
            // stays in migrationData.
            Context context = this.getCurrentActivity();
            SharedPreferences prefs = context.getSharedPreferences("dt_mesh", Context.MODE_PRIVATE);

            resultResellerId = prefs.getInt(PREFS_SELECTED_RESELLER_ID_ONE_APP, -1);
        }

        migrationData.setResellerId(resultResellerId);
    }

    /**
     * Needs a non-empty array, or index 0 throws. With two or more files it sorts the caller's
     * array in place, newest first, and takes the first entry.
     */
    private File getLastUsedResellerFile(File[] resellerConfJsonFileList) {
        File fileOut;

        // several json files may exist, take the most recently modified one
        if (resellerConfJsonFileList.length > 1) {
            File[] sortedByNewestFile = sortFileListByLastModified(resellerConfJsonFileList, true);

            // For example, files modified at 100 and 200 ms sort as [200, 100], so the file
            // modified at 200 is returned.
            fileOut = sortedByNewestFile[0];
        } else {
            fileOut = resellerConfJsonFileList[0];
        }

        return fileOut;
    }

    /**
     * Lists the reseller dump json files in the external storage directory
     * @return list of resellerConf files, or null if the directory can't be listed
     */
    private File[] getResellerConfJsonFileList() {
        // Only the top level of external storage is scanned, not its subdirectories.
        File externalDirectory = Environment.getExternalStorageDirectory();

        // We filter the files and search for the ones that are on the format "com.mytolino.app.1234dump.json"
        File[] filteredFileList = externalDirectory.listFiles(new FileFilter() {
            // matches() requires the whole name to fit, so a name with extra leading text or with
            // no digits is rejected.
            final Pattern pattern = Pattern.compile("com\\.mytolino\\.app\\.\\d+dump\\.json");

            @Override
            public boolean accept(File file) {
                return pattern.matcher(file.getName()).matches();
            }
        });

        return filteredFileList;
    }

    /**
     * Extracts reseller id out of file name
     * @param resellerConfText JSON file name
     * @return extracted reseller id on success, else -1
     */
    private int parseResellerIdOutOfResellerConfName(String resellerConfText) {
        int result = -1; // returned on fail

        // find() takes the first run of digits anywhere in the text. The dump-file pattern keeps
        // digits out of the prefix, so for those names this is the ID.
        Matcher m = Pattern.compile("\\d+").matcher(resellerConfText);

        if (m.find()) {
            result = Integer.valueOf(m.group());
        }

        return result;
    }

    /**
     * Sort the resellerConf files by last modification date
     * @param files files to sort
     * @param newestFirst true sorts newest first, else oldest first
     * @return the sorted files
     */
    private File[] sortFileListByLastModified(File[] files, final boolean newestFirst) {
        // Sorts the passed array itself and returns that same array. Long.compare avoids the
        // overflow that subtracting two timestamps could cause.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File o1, File o2) {

                if (newestFirst) {
                    // Swapped arguments give descending order, with later timestamps first.
                    return Long.compare(o2.lastModified(), o1.lastModified());
                }
                return Long.compare(o1.lastModified(), o2.lastModified());
            }

        });

        return files;
    }

    /**
     * Resolves with the string from MigrationData.toJSON, or rejects when no activity is attached.
     */
    @ReactMethod
    public void getAuthMigrationData(Promise promise) {
        migrationDataListener = promise;

        // Checked first because both gather methods dereference getCurrentActivity() and would
        // throw without one.
        if (getCurrentActivity() == null) {
            migrationDataListener.reject("Activity doesn't exist");
            return;
        }

        // A new object on each call, so values from an earlier call never carry over.
        migrationData = new MigrationData();

        // Each gather method sets its own fields, so the order of the two calls does not change
        // the result.
        this.gatherResellerData();
        this.gatherAccountMigrationData();

        migrationDataListener.resolve(migrationData.toJSON());
        migrationDataListener = null;
    }

    /**
     * Resolves with {"audiobooks":[...],"books":[...]}, where each entry is a one-key object
     * mapping an ID to a path. It rejects only when there is no activity or the database is null.
     */
    @ReactMethod
    /*
     * Collects the downloaded content: CLOUD_ID -> LOCAL_PATH from the TRACK table (audiobooks)
     * and DELIVERABLE_ID -> FILE_PATH from the BOOK table (books).
     */
    public void getContentMigrationData(Promise promise) {
        if (getCurrentActivity() == null) {
            promise.reject("Activity doesn't exist");
            return;
        }

        // Opening a database that does not exist yet runs onCreate, which makes BOOK and TRACK
        // with only ID, so both lists then come back empty.
        BookDbHelper bookDbHelper = new BookDbHelper(getCurrentActivity().getApplicationContext());
        SQLiteDatabase db = bookDbHelper.getReadableDatabase();
        if (db != null) {
            // Audiobook resources
            JSONArray audiobooksArray = new JSONArray();
            // This unfiltered query only finds the column indices. With a null projection, the
            // later filtered query returns the same columns in the same order, so the indices stay
            // valid.
            Cursor audiobookCursor = db.query("TRACK", null, null, null, null, null, null);
            final int cloudIdIdx = audiobookCursor.getColumnIndex("CLOUD_ID");
            final int localPathIdx = audiobookCursor.getColumnIndex("LOCAL_PATH");
            // If either column is missing, the table is skipped and its array stays empty.
            if (cloudIdIdx != -1 && localPathIdx != -1) {
                audiobookCursor.close();
                audiobookCursor = db.query("TRACK", null, "LOCAL_PATH IS NOT NULL", null, null, null, null);
                while (audiobookCursor.moveToNext()) {
                    JSONObject resource = new JSONObject();
                    try {
                        // Row (CLOUD_ID "a1", LOCAL_PATH "/x.mp3") becomes {"a1":"/x.mp3"}. A null
                        // CLOUD_ID makes put throw JSONException, so that row is logged and
                        // skipped. Each row gets its own object, so duplicate IDs stay separate
                        // entries.
                        resource.put(
                                audiobookCursor.getString(cloudIdIdx),
                                audiobookCursor.getString(localPathIdx)
                        );
                        audiobooksArray.put(resource);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Closes whichever cursor the variable holds at this point, the probe or the filtered
            // one.
            audiobookCursor.close();

            // Book resources
            JSONArray booksArray = new JSONArray();
            // Same probe-then-filter steps as for TRACK, keyed by DELIVERABLE_ID and FILE_PATH.
            Cursor bookCursor = db.query("BOOK", null, null, null, null, null, null);
            final int deliverableIdIdx = bookCursor.getColumnIndex("DELIVERABLE_ID");
            final int filePathIdx = bookCursor.getColumnIndex("FILE_PATH");
            if (deliverableIdIdx != -1 && filePathIdx != -1) {
                bookCursor.close();
                bookCursor = db.query("BOOK", null, "FILE_PATH IS NOT NULL", null, null, null, null);
                while (bookCursor.moveToNext()) {
                    JSONObject resource = new JSONObject();
                    try {
                        resource.put(
                                bookCursor.getString(deliverableIdIdx),
                                bookCursor.getString(filePathIdx)
                        );
                        booksArray.put(resource);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            bookCursor.close();
            // Closed only after both cursors are done, since closing the helper closes the shared
            // database.
            bookDbHelper.close();

            // Audiobooks and books resources
            JSONObject resourceContent = new JSONObject();
            try {
                resourceContent.put("audiobooks", audiobooksArray);
                resourceContent.put("books", booksArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Sent as a string rather than a map, so the JavaScript side has to parse it.
            promise.resolve(resourceContent.toString());
        } else {
            promise.reject("failed");
        }

    }

    /**
     * Nothing is returned to JavaScript; the only outcome is the dialog or chooser that is shown.
     * The copy is made first, so every intent below points at the exported copy, not at the source
     * path.
     */
    @ReactMethod
    public void handleAcsmFilesInAndroid(final String acsmFilePath) {
        Uri tempParsableUriToDrmFile = handleDrmEpubExport(acsmFilePath);
        String mimePath = "application/vnd.adobe.adept+xml";

        Intent targetShareIntent = new Intent(Intent.ACTION_VIEW);
        targetShareIntent.setDataAndType(tempParsableUriToDrmFile, mimePath);
        targetShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // These grants let the receiving app open the content URI, which it would otherwise have
        // no permission to read or write.
        targetShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        targetShareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Lists every activity that can view this URI with this MIME type.
        List<ResolveInfo> resInfos = getReactApplicationContext().getPackageManager().queryIntentActivities(targetShareIntent, 0);
        final List<Intent> openInAppList = new ArrayList<>();
        ResolveInfo offeredApp = null;

        if (!resInfos.isEmpty()) {
            for (ResolveInfo info : resInfos) {
                String packageName = info.activityInfo.packageName;
                // skip tolino apps
                if (packageName.toLowerCase().contains("tolino")) {
                    continue;
                }

                // Builds one explicit intent per activity, so each can be offered as its own
                // entry.
                Intent targetedShare = new Intent();
                ComponentName componentName = new ComponentName(packageName, info.activityInfo.name);

                targetedShare.setComponent(componentName);
                targetedShare.setAction(Intent.ACTION_VIEW);
                targetedShare.setDataAndType(tempParsableUriToDrmFile, mimePath);
                targetedShare.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                targetedShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                targetedShare.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                targetedShare.setPackage(packageName);
                openInAppList.add(targetedShare);
                // Ends up holding the last accepted app. It is read only in the one-app branch,
                // where it is the only one.
                offeredApp = info;

            }
        }

        if (openInAppList.isEmpty()) { // "Nicht unterstützt" popup.
            // AlertDialog needs an activity context, so getCurrentActivity is used here rather
            // than the application context.
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getCurrentActivity());

            alertDialog.setTitle(
                    getReactApplicationContext().getString(R.string.open_this_book_with) +
                            " " +
                            getReactApplicationContext().getString(R.string.another_app) +
                            "."
            );

            alertDialog.setMessage(
                    getReactApplicationContext().getString(R.string.encryption_method_no_longer_supported) +
                            "\n\n" +
                            getReactApplicationContext().getString(R.string.use_another_provider_from_google_play) +
                            "\n"
            );

            alertDialog.setPositiveButton("GOOGLE PLAY", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=adobeDrm&c=apps"));
                    // Started from the application context, which is not an Activity, so
                    // FLAG_ACTIVITY_NEW_TASK is required.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getReactApplicationContext().startActivity(intent);
                }
            });

            alertDialog.setNegativeButton(getReactApplicationContext().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.show();
        } else if (openInAppList.size() == 1) { // "Unterstützt" popup.
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getCurrentActivity());

            alertDialog.setTitle(
                    getReactApplicationContext().getString(R.string.open_this_book_with) +
                            " " +
                            offeredApp.loadLabel(getReactApplicationContext().getPackageManager()) +
                            "."
            );

            alertDialog.setMessage(getReactApplicationContext().getString(R.string.encryption_method_no_longer_supported));

            alertDialog.setPositiveButton(getReactApplicationContext().getString(R.string.open).toUpperCase(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // remove(0) takes the only intent as the target and empties the list, so the
                    // initial-intents extra is an empty array.
                    Intent chooserIntent = Intent.createChooser(openInAppList.remove(0), getReactApplicationContext().getString(R.string.open_with) + ":");

                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, openInAppList.toArray(new Parcelable[]{}));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getReactApplicationContext().startActivity(chooserIntent);
                }
            });

            alertDialog.setNegativeButton(getReactApplicationContext().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.show();
        } else { // popup with possible reader apps
            // The first app becomes the chooser's target and the rest go in EXTRA_INITIAL_INTENTS.
            // For example, with apps A, B and C, A is the target and B and C are extra entries.
            Intent chooserIntent = Intent.createChooser(openInAppList.remove(0), getReactApplicationContext().getString(R.string.encryption_method_no_longer_supported) + " " + getReactApplicationContext().getString(R.string.select_one_of_the_following_apps));

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, openInAppList.toArray(new Parcelable[]{}));
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(chooserIntent);
        }
    }

    /**
     * Copies the file into a fixed folder on external storage and returns a content URI for the
     * copy.
     */
    private Uri handleDrmEpubExport(String acsmFilePath) {
        // Copy the file into a folder on external storage
        String targetCopyDir = Environment.getExternalStorageDirectory().toString() + "/" + "tolinoExportedDrmContent";

        // mkdirs also creates any missing parent folders; its result is not checked.
        if (!new File(targetCopyDir).exists()) {
            new File(targetCopyDir).mkdirs();
        }

        // Keeps only the text after the last slash, so "/data/in/book.acsm" gives "book.acsm".
        // With no slash, lastIndexOf is -1 and the whole string is used. A file of the same name
        // in the folder is overwritten.
        String targetDrmDataPath = targetCopyDir + "/" + acsmFilePath.substring(acsmFilePath.lastIndexOf("/") + 1);

        try (InputStream in = new FileInputStream(acsmFilePath);
             OutputStream out = new FileOutputStream(targetDrmDataPath)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop. Try-with-resources closes
            // both streams even when the copy fails.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (FileNotFoundException fnfe1) {
            // Copy errors are only logged, and a URI for the target path is returned either way.
            // The authority below must match a FileProvider whose configured paths include this
            // folder, or getUriForFile throws IllegalArgumentException.
            fnfe1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Expose the copied file to other apps through the file provider
        return FileProvider.getUriForFile(getReactApplicationContext(),
                "com.mytolino.app.provider", new File(targetDrmDataPath));
    }
}
