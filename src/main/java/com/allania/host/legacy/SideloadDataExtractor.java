package com.allania.host.legacy;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;

import com.allania.host.MainApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Reads the reading and listening state of sideloaded files from the local SQLite database and
 * returns it as JSON. Each instance opens the database once, and getDataForPath closes it, so any
 * query run on the same instance after that call finds it closed.
 */
public class SideloadDataExtractor {

    private String DATABASE_TABLE_EBOOK = "BOOK";
    private String DATABASE_TABLE_DOGEAR = "BOOKMARK";
    private String DATABASE_TABLE_BOOKMARK = "READ_POSITION";
    private String DATABASE_TABLE_MARK = "MARKER";

    private String DATABASE_TABLE_AUDIOBOOK = "AUDIOBOOK";
    private String DATABASE_TABLE_TRACK = "TRACK";
    private String DATABASE_TABLE_LISTENING_POSITION = "LISTENING_POSITION";

    private String DATABASE_TABLE_COLLECTION = "TOLINO_COLLECTION";
    private String DATABASE_TABLE_COLLECTION_BOOK = "TOLINO_COLLECTION_BOOK";
    private String DATABASE_TABLE_COLLECTION_AUDIOBOOK = "TOLINO_COLLECTION_AUDIOBOOK";

    private SQLiteDatabase db;

    public SideloadDataExtractor() {
        Context context = MainApplication.getContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        // This single handle is shared by every query below and is closed only in getDataForPath.
        db = dbHelper.getReadableDatabase();
    }

    /**
     * Fetches the bookmark for the given book file path.
     * @param path Path of the book
     * @return Returns the last position of the user in the given book as a {@link JSONObject}.
     */
    private JSONObject getBookmarkForFilePath(String path) {
        JSONObject data = new JSONObject();

        if (db != null) {
            String query = "SELECT " + DATABASE_TABLE_EBOOK + ".PAGE_COUNT, " + DATABASE_TABLE_BOOKMARK + ".* FROM " + DATABASE_TABLE_EBOOK +
                    ", " + DATABASE_TABLE_BOOKMARK +
                    " WHERE " + DATABASE_TABLE_EBOOK + ".IS_SIDELOADED = ? AND LOWER(" + DATABASE_TABLE_EBOOK + ".FILE_PATH) = ? AND " +
                    DATABASE_TABLE_EBOOK + "._id = " + DATABASE_TABLE_BOOKMARK + ".BOOK_ID";

            // rawQuery binds every argument as text, so the sideloaded flag is passed as "1". The
            // path must already be lowercased to match LOWER(FILE_PATH).
            String[] selectionArgs = new String[] { "1", path };

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, selectionArgs);

                if (cursor != null && cursor.getCount() > 0) {
                    // Only the first joined row is used, even if the book has several
                    // READ_POSITION rows.
                    cursor.moveToFirst();

                    Object oPageCount = DatabaseHelper.extractColumnValue(cursor,"PAGE_COUNT");
                    Object oLastReadPage = DatabaseHelper.extractColumnValue(cursor, "LAST_READ_PAGE_NUMBER");

                    // These casts need extractColumnValue to return a number and a Float. Any
                    // other type throws, the exception is caught, and the method returns an empty
                    // object.
                    int pageCount = ((Number) oPageCount).intValue();
                    float lastReadPage = (float)oLastReadPage;

                    // Float divided by int gives a fraction, for example 50 / 200 = 0.25. A
                    // PAGE_COUNT of 0 gives a progress of 0, since JSONObject.put rejects the
                    // Infinity or NaN that the division would give.
                    float progress = pageCount == 0 ? 0 : lastReadPage / pageCount;

                    data.put("rmsdkPosition", DatabaseHelper.extractColumnValue(cursor,"LAST_READ_LOCATION")); // Rmsdk position
                    data.put("currentPage", oLastReadPage); // Current page
                    data.put("id", DatabaseHelper.extractColumnValue(cursor, "REMOTE_ID")); // Remote ID
                    data.put("lastPage", oPageCount); // Last page
                    data.put("modified", DatabaseHelper.extractColumnValue(cursor, "LAST_MODIFIED_DATE")); // Last modified
                    data.put("progress", progress); // Progress
                    data.put("revision", DatabaseHelper.extractColumnValue(cursor, "REVISION")); // Revision number
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return data;
    }

    /**
     * Fetches all dogears for the given book file path.
     * @param path Path of the book
     * @return Returns a {@link JSONArray} of all the dogears for the given book.
     */
    private JSONArray getDogearsForFilePath(String path) {
        JSONArray dogears = new JSONArray();

        if (db != null) {
            // The selected table is written as the literal BOOKMARK. It must stay equal to
            // DATABASE_TABLE_DOGEAR.
            String query = "SELECT BOOKMARK.* FROM " + DATABASE_TABLE_EBOOK + ", " + DATABASE_TABLE_DOGEAR +
                    " WHERE " + DATABASE_TABLE_EBOOK + ".IS_SIDELOADED = ? AND LOWER (" + DATABASE_TABLE_EBOOK + ".FILE_PATH) = ? AND " +
                    DATABASE_TABLE_EBOOK + "._id = " + DATABASE_TABLE_DOGEAR + ".BOOK_ID";

            String[] selectionArgs = new String[] { "1", path };

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, selectionArgs);

                if (cursor != null && cursor.getCount() > 0) {
                    // A new cursor starts before the first row, so the first moveToNext lands on
                    // row 0 and no row is skipped.
                    while (cursor.moveToNext()) {
                        JSONObject dogear = new JSONObject();
                        dogear.put("displayName", DatabaseHelper.extractColumnValue(cursor, "NAME")); // Display name
                        dogear.put("deleted", DatabaseHelper.extractColumnValue(cursor, "IS_DELETED")); // Deleted?
                        dogear.put("modified", DatabaseHelper.extractColumnValue(cursor, "LAST_MODIFIED_DATE")); // Last modified
                        dogear.put("rmsdkPosition", DatabaseHelper.extractColumnValue(cursor, "POSITION")); // RMSDK position
                        dogear.put("id", DatabaseHelper.extractColumnValue(cursor, "REMOTE_ID")); // Remote ID
                        dogear.put("revision", DatabaseHelper.extractColumnValue(cursor, "REVISION")); // Revision
                        dogears.put(dogear);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return dogears;
    }

    /**
     * Fetches all annotations for the given book file path.
     * @param path Path of the book
     * @return Returns a {@link JSONArray} of all the annotations in the given book.
     */
    private JSONArray getAnnotationsForFilePath(String path) {
        JSONArray annotations = new JSONArray();

        if (db != null) {
            String query = "SELECT " + DATABASE_TABLE_MARK + ".*" +
                    "FROM " + DATABASE_TABLE_MARK + ", " + DATABASE_TABLE_EBOOK +
                    " WHERE " + DATABASE_TABLE_EBOOK + ".IS_SIDELOADED = ? AND LOWER( " + DATABASE_TABLE_EBOOK + ".FILE_PATH) = ? AND " +
                    DATABASE_TABLE_EBOOK + "._id = " + DATABASE_TABLE_MARK +".BOOK_ID";

            String[] selectionArgs = new String[] { "1", path };

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, selectionArgs);

                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        JSONObject marker = new JSONObject();
                        marker.put("deleted", DatabaseHelper.extractColumnValue(cursor, "IS_DELETED")); // Marker deleted?
                        marker.put("markerComment", DatabaseHelper.extractColumnValue(cursor,"NOTE")); // Comment for the mark
                        marker.put("id", DatabaseHelper.extractColumnValue(cursor, "REMOTE_ID")); // Remote ID
                        marker.put("markedBookText", DatabaseHelper.extractColumnValue(cursor, "SELECTED_TEXT")); // Selected text
                        marker.put("rmsdkPosition", DatabaseHelper.extractColumnValue(cursor, "TEXT_RANGE_START_LOCATION")); // RMSDK start position
                        marker.put("endPosition", DatabaseHelper.extractColumnValue(cursor, "TEXT_RANGE_END_LOCATION")); // RMSDK end position
                        marker.put("revision", DatabaseHelper.extractColumnValue(cursor, "REVISION")); // Revision
                        marker.put("modified", DatabaseHelper.extractColumnValue(cursor, "LAST_MODIFIED_DATE")); // Last modified
                        annotations.put(marker);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return annotations;
    }

    /**
     * Parses the MP3 file at the given path and extracts all relevant metadata.
     * @param path Location of the MP3 file
     * @return Returns a {@link JSONObject} containing metadata of the MP3 file.
     */
    private JSONObject parseMP3File(String path) {
        JSONObject data = new JSONObject();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Any failure here leaves data holding only the keys put before it.
            retriever.setDataSource(path);

            // extractMetadata returns null for keys the file lacks, and putting null removes the
            // key, so those keys are simply absent. Duration is a string in milliseconds.
            data.put("name", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            data.put("album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            data.put("artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            data.put("trackNr", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
            data.put("duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Release has its own try so a failure there neither escapes nor loses the metadata
            // already collected.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Fetches the current position in the listening book.
     * @param path Location of the listened file
     * @return Returns a {@link JSONObject} containing the listening position in the given audiobook.
     */
    private JSONObject getListeningForFilePath(String path) {
        JSONObject data = new JSONObject();

        if (db != null) {
            // The CURRENT_CHAPTER = TRACK_NO join means a row comes back only when the path is the
            // track of the current chapter. Other tracks of the same audiobook return an empty
            // object.
            String query = "SELECT " + DATABASE_TABLE_LISTENING_POSITION + ".*, " + DATABASE_TABLE_AUDIOBOOK + ".COUNT_OF_CHAPTERS, " +
                    DATABASE_TABLE_AUDIOBOOK +  ".PROGRESS, " + DATABASE_TABLE_AUDIOBOOK + ".DURATION" +
                    " FROM " + DATABASE_TABLE_TRACK + ", " + DATABASE_TABLE_AUDIOBOOK + ", " + DATABASE_TABLE_LISTENING_POSITION +
                    " WHERE LOWER(" + DATABASE_TABLE_TRACK + ".LOCAL_PATH) = ? AND " + DATABASE_TABLE_LISTENING_POSITION + ".AUDIOBOOK_ID = " +
                    DATABASE_TABLE_AUDIOBOOK + "._id AND " + DATABASE_TABLE_LISTENING_POSITION + ".AUDIOBOOK_ID = " + DATABASE_TABLE_TRACK + ".AUDIOBOOK_ID" +
                    " AND " + DATABASE_TABLE_LISTENING_POSITION + ".CURRENT_CHAPTER = " + DATABASE_TABLE_TRACK + ".TRACK_NO";

            String[] selectionArgs = new String[] { path };

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, selectionArgs);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    // A null column makes toString throw. That is caught and leaves the object
                    // empty.
                    float chapterProgress =  Float.parseFloat(DatabaseHelper.extractColumnValue(cursor, "CHAPTER_PROGRESS").toString());
                    // CHAPTER_PROGRESS, PROGRESS and DURATION are stored in thousandths and scaled
                    // down here. For example, 45600 becomes 45.6.
                    chapterProgress = chapterProgress / 1000;

                    float progress =  Float.parseFloat(DatabaseHelper.extractColumnValue(cursor, "PROGRESS").toString());
                    progress = progress / 1000;

                    // This cast needs extractColumnValue to return a number for CURRENT_CHAPTER.
                    Integer currentChapter = ((Number) DatabaseHelper.extractColumnValue(cursor, "CURRENT_CHAPTER")).intValue();

                    float duration =  Float.parseFloat(DatabaseHelper.extractColumnValue(cursor, "DURATION").toString());
                    duration = duration / 1000;

                    data.put("currentPage", currentChapter);
                    data.put("lastPage", DatabaseHelper.extractColumnValue(cursor, "COUNT_OF_CHAPTERS"));
                    // Chapter progress is truncated, not rounded: chapter 3 at 45.6 gives
                    // "#medialoc(3,45)".
                    data.put("rmsdkPosition", "#medialoc(" + currentChapter + "," + (int) chapterProgress + ")");
                    data.put("id", DatabaseHelper.extractColumnValue(cursor, "REMOTE_ID"));
                    data.put("modified", DatabaseHelper.extractColumnValue(cursor, "LAST_MODIFIED_DATE"));
                    // The two divisions by 1000 cancel, so this is the raw ratio: PROGRESS 90000
                    // and DURATION 360000 give 0.25. A DURATION of 0 gives 0, as a PAGE_COUNT of 0
                    // does for a book.
                    data.put("progress", duration == 0 ? 0 : progress/duration);
                    data.put("revision", DatabaseHelper.extractColumnValue(cursor, "REVISION"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return data;
    }

    /**
     *  Returns all collections the given book is in.
     * @param path Path of the book
     * @return Returns a {@link JSONArray} containing the collections the book is in.
     */
    public JSONArray getCollectionsForFilePath(String path) {
        JSONArray collections = new JSONArray();

        if (db != null) {
            // COLLECTION_BOOK.* supplies the deleted, modified, revision and id values of the
            // book-in-collection link row. Only NAME comes from the collection itself.
            String query = "SELECT " + DATABASE_TABLE_COLLECTION_BOOK + ".*, " + DATABASE_TABLE_COLLECTION +".NAME FROM " + DATABASE_TABLE_COLLECTION_BOOK +
                    ", " + DATABASE_TABLE_EBOOK + ", " + DATABASE_TABLE_COLLECTION + " WHERE " + DATABASE_TABLE_EBOOK + ".IS_SIDELOADED = ? AND LOWER( " +
                    DATABASE_TABLE_EBOOK + ".FILE_PATH) = ? AND " + DATABASE_TABLE_EBOOK + "._id = " + DATABASE_TABLE_COLLECTION_BOOK + ".BOOK_ID AND " +
                    DATABASE_TABLE_COLLECTION_BOOK + ".TOLINO_COLLECTION_ID = " + DATABASE_TABLE_COLLECTION + "._id";

            String[] selectionArgs = new String[] { "1", path };

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, selectionArgs);

                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        JSONObject collection = new JSONObject();
                        collection.put("deleted", DatabaseHelper.extractColumnValue(cursor, "IS_DELETED")); // Deleted?
                        collection.put("name", DatabaseHelper.extractColumnValue(cursor, "NAME")); // Collection name
                        // Every entry carries the fixed category "collection".
                        collection.put("category", "collection"); // Collection category
                        collection.put("modified", DatabaseHelper.extractColumnValue(cursor, "LAST_MODIFIED_DATE")); // Last modified
                        collection.put("revision", DatabaseHelper.extractColumnValue(cursor, "REVISION")); // Revision
                        collection.put("id", DatabaseHelper.extractColumnValue(cursor, "REMOTE_ID")); // Remote ID
                        collections.put(collection);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return collections;
    }

    /**
     * Returns all collections the given audiobook is in.
     * @param path Path of the audiobook
     * @return Returns a {@link JSONArray} containing the collections the book is in.
     */
    private JSONArray getCollectionsForAudiobookPath(String path) {
        JSONArray collections = new JSONArray();

        if (db != null) {
            // As in the ebook variant, COLLECTION_AUDIOBOOK.* supplies the deleted, modified,
            // revision and id values of the audiobook-in-collection link row. Only NAME comes from
            // the collection itself.
            String query = "SELECT " + DATABASE_TABLE_COLLECTION_AUDIOBOOK + ".*, " + DATABASE_TABLE_COLLECTION + ".NAME FROM " + DATABASE_TABLE_AUDIOBOOK +
                    ", " + DATABASE_TABLE_TRACK + ", " + DATABASE_TABLE_COLLECTION_AUDIOBOOK + ", " + DATABASE_TABLE_COLLECTION +
                    " WHERE LOWER( " + DATABASE_TABLE_TRACK + ".LOCAL_PATH) = ? AND " + DATABASE_TABLE_TRACK + ".AUDIOBOOK_ID = " +
                    DATABASE_TABLE_AUDIOBOOK + "._id AND " + DATABASE_TABLE_COLLECTION_AUDIOBOOK + ".AUDIOBOOK_ID = " + DATABASE_TABLE_AUDIOBOOK +
                    "._id AND " + DATABASE_TABLE_COLLECTION_AUDIOBOOK + ".TOLINO_COLLECTION_ID = " + DATABASE_TABLE_COLLECTION + "._id";

            String[] selectionArgs = new String[] { path };

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, selectionArgs);

                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        JSONObject collection = new JSONObject();
                        collection.put("deleted", DatabaseHelper.extractColumnValue(cursor, "IS_DELETED")); // Deleted?
                        collection.put("name", DatabaseHelper.extractColumnValue(cursor, "NAME")); // Collection name
                        collection.put("category", "collection"); // Collection category
                        collection.put("modified", DatabaseHelper.extractColumnValue(cursor, "LAST_MODIFIED_DATE")); // Last modified
                        collection.put("revision", DatabaseHelper.extractColumnValue(cursor, "REVISION")); // Revision
                        collection.put("id", DatabaseHelper.extractColumnValue(cursor, "REMOTE_ID")); // Remote ID
                        collections.put(collection);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return collections;
    }

    /**
     * Fetches all data relevant for the given path.
     * @param path Path to the book
     * @param audio True if the book is an audiobook, otherwise false
     * @return Returns a {@link JSONObject} containing all metadata.
     */
    public JSONObject getDataForPath(String path, boolean audio) {
        JSONObject data = new JSONObject();
        JSONArray tags = new JSONArray();

        // Every query compares against LOWER(path column), so the path is lowercased once here.
        // The decoder reads the file at the path as given.
        String filePath = path;
        path = path.toLowerCase(Locale.ROOT);

        try {
            JSONObject metadata = new JSONObject();

            // The helpers catch their own exceptions and return empty JSON, so one failing part
            // does not stop the others.
            if (!audio) {
                JSONObject bookmark = getBookmarkForFilePath(path);
                JSONArray dogears = getDogearsForFilePath(path);
                JSONArray comments = getAnnotationsForFilePath(path);
                tags = getCollectionsForFilePath(path);
                metadata.put("bookmark", bookmark);
                metadata.put("dogears", dogears);
                metadata.put("comments", comments);
            } else {
                JSONObject audioInfo = parseMP3File(filePath);
                JSONObject bookmark = getListeningForFilePath(path);
                tags = getCollectionsForAudiobookPath(path);

                metadata.put("bookmark", bookmark);
                metadata.put("audioInfo", audioInfo);
            }
            data.put("metadata", metadata);
            data.put("tags", tags);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // This closes the shared database, which ends the instance's use for further queries,
            // including the public getCollectionsForFilePath.
            db.close();
        }

        return data;
    }
}
