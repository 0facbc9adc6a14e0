/*
 * Resolves two storage directories, one for books and one for audiobooks, and creates them at
 * startup. The paths are kept in static fields that the getters return, so init must run before
 * either getter or the getters return null.
 */
package com.allania.host.sideload;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public abstract class StorageUtil {

    /**
     * Both paths stay null until init runs, and each later call to init overwrites them.
     */
    private static String booksDir = null;
    private static String audioBooksDir = null;

    public static void init(Context context){
        if(context == null){
            throw new IllegalArgumentException("StorageUtil: Context cannot be null");
        }
        String status = Environment.getExternalStorageState();
        String internalMounted = Environment.getExternalStorageDirectory().getAbsolutePath();
        String baseDir;
        // A mounted external storage root is used as the base; any other state falls back to the
        // app's internal files directory.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            //external
            baseDir = internalMounted + File.separator;
        } else {
            //fall back to the app's internal files directory
            baseDir = context.getFilesDir().toString() + File.separator;
        }

        // An existing "Books" folder is renamed to "books" before the path is fixed, so its
        // contents are found under booksDir; the boolean result of renameTo is ignored.
        File dir = new File(baseDir + "Books");
        if(dir.exists()){
            dir.renameTo(new File(baseDir + "books"));
        }

        booksDir = baseDir + "books";
        audioBooksDir = baseDir + "Audiobooks";

        createDirectoryIfNeeded(booksDir);
        createDirectoryIfNeeded(audioBooksDir);
    }

    public static String getBooksPath(){
        return booksDir;
    }

    public static String getAudioBooksPath(){
        return audioBooksDir;
    }

    /**
     * mkdirs also creates missing parent folders; its result is ignored, so a failure goes
     * unreported here.
     */
    public static void createDirectoryIfNeeded(String directory) {
        File folder = new File(directory);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }
}
