/*
 * Exposes two one-shot migrations to JavaScript. They read downloaded audiobook tracks and
 * non-sideloaded books from a SQLite database opened through DatabaseHelper, move each file into a
 * directory the caller names, and resolve a JSON string describing what was moved. The database
 * handle is opened once in the constructor and shared by both methods; when it is null, each
 * method resolves an empty JSON value. Both methods do their file work through moveFile, which
 * copies and then deletes the source, and skip any row whose move fails, so the result lists only
 * files that reached the target. Errors caught here are printed and swallowed; neither method
 * calls reject.
 */
package com.allania.host.offlinedatamigration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.allania.host.legacy.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RNOfflineDataMigration extends ReactContextBaseJavaModule {

    /**
     * Table names spliced into the audiobook SQL string and passed to db.query for books.
     */
    private String DATABASE_TABLE_AUDIOBOOK = "AUDIOBOOK";
    private String DATABASE_TABLE_AUDIOBOOK_TRACK = "TRACK";
    private String DATABASE_TABLE_EBOOK = "BOOK";

    /**
     * Opened for reading in the constructor; both migration methods check it for null before
     * querying.
     */
    private SQLiteDatabase db;
    private static ReactApplicationContext reactContext;

    public RNOfflineDataMigration(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;

        DatabaseHelper dbHelper = new DatabaseHelper(reactContext);
        // The database is opened when the module is constructed, whether or not a migration is
        // later run.
        db = dbHelper.getReadableDatabase();
    }

    /**
     * Creates the whole missing directory chain. The result of mkdirs is not checked, so a failure
     * surfaces in moveFile as an IOException when the target file is opened.
     */
    private void createDirectoryIfNeeded(String directoryPath)
    {
        File dir = new File(directoryPath);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
    }

    /**
     * Takes the extension from a path through MimeTypeMap, e.g. "/a/b/track.mp3" gives "mp3". An
     * empty result is passed through as "", so migrateOfflineAudiobooks then builds a name like
     * "3.".
     */
    private String getFileExtension(String file){
        String extension = MimeTypeMap.getFileExtensionFromUrl(file);
        if (extension.length() > 0){

            return extension;
        }

        return "";
    }

    /**
     * Streams the file in 1 KB chunks to targetLocation + filename, then deletes the source.
     * targetLocation is concatenated as is, so it must end with a separator. Returns false on any
     * IOException, and the source is then not deleted. The result of delete() is ignored, so true
     * means the copy completed.
     */
    private Boolean moveFile(String oldLocation, String targetLocation, String filename)
    {
        Boolean success = true;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {

            createDirectoryIfNeeded(targetLocation);

            File oldFile = new File(oldLocation);
            File newFile = new File(targetLocation + filename);
            inputStream = new FileInputStream(oldFile);
            outputStream = new FileOutputStream(newFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) > 0){

                outputStream.write(buffer, 0, read);
            }
            // Each stream is closed and set to null here so the finally block does not close it a
            // second time. The source is deleted only after both closes succeed.
            inputStream.close();
            inputStream = null;
            outputStream.close();
            outputStream = null;
            oldFile.delete();
        }

        catch (IOException e)
        {
            success = false;
            e.printStackTrace();
        }

        finally
        {
            // Reached with streams still open only on the failure path.
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    @Override
    public String getName() {
        // Name under which JavaScript reaches this module through NativeModules.
        return "RNOfflineDataMigration";
    }

    /**
     * Moves every playable track to targetLocation/<releaseId>/<trackNo>.<ext>. It resolves a JSON
     * object keyed by release ID, each value holding entitlementID, noOfChapters and a chapters
     * array indexed by track number.
     */
    @ReactMethod
    public void migrateOfflineAudiobooks(String targetLocation, Promise promise) {
        JSONObject eb = new JSONObject();

        if (db != null){
            Cursor c = null;

            try{
                // Implicit inner join on AUDIOBOOK._id = TRACK.AUDIOBOOK_ID, keeping only tracks
                // that have a local path, a URL and a duration other than the bound value.
                String query = "SELECT " + DATABASE_TABLE_AUDIOBOOK + "." + "COUNT_OF_CHAPTERS" + ", " +
                        DATABASE_TABLE_AUDIOBOOK + "." + "RELEASE_ID" + ", " +
                        DATABASE_TABLE_AUDIOBOOK + "." + "TYPE" + ", " +
                        DATABASE_TABLE_AUDIOBOOK_TRACK + "." + "DURATION" + ", " +
                        DATABASE_TABLE_AUDIOBOOK_TRACK + "." + "FILE_SIZE" + ", " +
                        DATABASE_TABLE_AUDIOBOOK_TRACK + "." + "LOCAL_PATH" + ", " +
                        DATABASE_TABLE_AUDIOBOOK_TRACK + "." + "TRACK_NO" + ", " +
                        DATABASE_TABLE_AUDIOBOOK_TRACK + "." + "URL" + " FROM " +
                        DATABASE_TABLE_AUDIOBOOK + ", " + DATABASE_TABLE_AUDIOBOOK_TRACK + " WHERE " +
                        DATABASE_TABLE_AUDIOBOOK + "." + "_id" + " = " +
                        DATABASE_TABLE_AUDIOBOOK_TRACK + "." + "AUDIOBOOK_ID" + " AND " +
                        DATABASE_TABLE_AUDIOBOOK_TRACK +  "." + "LOCAL_PATH" + " IS NOT NULL AND " +
                        DATABASE_TABLE_AUDIOBOOK_TRACK + "." + "DURATION" + " <> ? AND " +
                        DATABASE_TABLE_AUDIOBOOK_TRACK + "." + "URL" + " IS NOT NULL";

                // "0" binds to the single "DURATION <> ?" placeholder, so tracks with zero
                // duration are left out.
                c = db.rawQuery(query, new String[]{"0"});
                while(c.moveToNext()){
                    try
                    {
                        // Indexes are looked up by name on each row; a name that is not among the
                        // selected columns gives -1.
                        int releaseIdColumnIndex = c.getColumnIndex("RELEASE_ID");
                        int localPathIdColumnIndex = c.getColumnIndex("LOCAL_PATH");
                        int trackNoIdColumnIndex = c.getColumnIndex("TRACK_NO");

                        String releaseId = c.getString(releaseIdColumnIndex);
                        String localPath = c.getString(localPathIdColumnIndex);
                        int trackNumber = c.getInt(trackNoIdColumnIndex);
                        String extension = getFileExtension(localPath);
                        // With targetLocation "/data/x/" and release "R1", track 3 of "a.mp3" is
                        // moved to "/data/x/R1/3.mp3".
                        String newLocation = targetLocation + releaseId +"/";
                        String newFileName = Integer.toString(trackNumber) + "." + extension;

                        // A track whose file could not be moved gets no chapter entry.
                        if (!moveFile(localPath, newLocation, newFileName)) continue;

                        // The first successfully moved track of a release creates its entry, and
                        // COUNT_OF_CHAPTERS is taken from that row. Every joined row of one
                        // release carries the same audiobook columns.
                        if (!eb.has(releaseId)){
                            JSONObject audioBook = new JSONObject();
                            JSONArray chapters = new JSONArray();

                            audioBook.put("chapters", chapters);
                            audioBook.put("entitlementID", releaseId);
                            audioBook.put("noOfChapters", DatabaseHelper.extractColumnValue(c, "COUNT_OF_CHAPTERS"));

                            eb.put(releaseId, audioBook);
                        }

                        JSONObject audioBookChapter = new JSONObject();

                        audioBookChapter.put("cf1", JSONObject.NULL);
                        audioBookChapter.put("cf2", JSONObject.NULL);
                        audioBookChapter.put("contentUrl", DatabaseHelper.extractColumnValue(c, "URL"));
                        audioBookChapter.put("duration", DatabaseHelper.extractColumnValue(c, "DURATION"));
                        audioBookChapter.put("fileName", newFileName);
                        audioBookChapter.put("fileSize", DatabaseHelper.extractColumnValue(c, "FILE_SIZE"));
                        audioBookChapter.put("format", DatabaseHelper.extractColumnValue(c, "TYPE"));
                        audioBookChapter.put("location", "cdp");
                        audioBookChapter.put("trackNo", DatabaseHelper.extractColumnValue(c, "TRACK_NO"));
                        audioBookChapter.put("uri", "file://" + newLocation + newFileName);

                        // Track numbers are treated as 1-based, so track 3 goes to index 2.
                        // JSONArray.put(index, value) pads lower gaps with null, so chapters keep
                        // track order even when rows arrive out of order. A track number of 0
                        // gives index -1, which makes put throw a JSONException that the per-row
                        // catch prints.
                        trackNumber -= 1;
                        eb.getJSONObject(releaseId).getJSONArray("chapters").put(trackNumber, audioBookChapter);
                    }

                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            catch (SQLiteException e){

                e.printStackTrace();
            }

            finally {

                if (c != null){

                    c.close();
                }
            }
        }

        // Resolves "{}" when db is null or no track was moved.
        promise.resolve(eb.toString());
    }

    /**
     * Resolves with a JSON array of {entitlementID, fileName, filePath}, one per non-sideloaded
     * book whose file was moved. Each file is moved flat into targetLocation, which must end with
     * a separator, so books sharing a file name land on the same target. A JSONException ends the
     * loop and keeps the books already added.
     */
    @ReactMethod
    public void migrateOfflineEBooks(String targetLocation, Promise promise) {
        JSONArray eb = new JSONArray();

        if (null != db) {
            Cursor c = null;

            try{
                // Selects every column of non-sideloaded books that have a stored path; the
                // condition is written inline, so no arguments are bound.
                c = db.query(DATABASE_TABLE_EBOOK, null, "FILE_PATH IS NOT NULL AND IS_SIDELOADED=0", null, null, null, null);
                while(c.moveToNext()){
                    JSONObject book = new JSONObject();

                    // Prepare current file path
                    String filePath = c.getString(c.getColumnIndex("FILE_PATH"));
                    File file = new File(filePath);

                    // Get file name
                    String filename = file.getName();

                    // Move file to new location; a book whose file could not be moved is left out
                    if (!moveFile(filePath, targetLocation, filename)) continue;

                    // The book's ID comes from DELIVERABLE_ID, whereas audiobooks use RELEASE_ID.
                    book.put("entitlementID", DatabaseHelper.extractColumnValue(c, "DELIVERABLE_ID"));
                    book.put("fileName", filename);
                    // Matches the path moveFile wrote to, since both join targetLocation and the
                    // file name directly.
                    book.put("filePath", targetLocation + filename);

                    eb.put(book);
                }
            }

            catch (SQLiteException e){

                e.printStackTrace();
            }

            catch (JSONException e){

                e.printStackTrace();
            }

            finally {

                if (c != null){

                    c.close();
                }
            }
        }

        // Resolves "[]" when db is null or no book was moved.
        promise.resolve(eb.toString());
    }
}
