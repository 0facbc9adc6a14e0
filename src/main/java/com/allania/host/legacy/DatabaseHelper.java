/*
 * Defines the names and schema of a local SQLite database with ten tables: books with their
 * bookmarks, markers and read positions; audiobooks with their tracks and listening positions; and
 * collections with their book and audiobook links. SQLiteOpenHelper calls onCreate the first time
 * the database file is opened, and onCreate creates all ten tables in one pass. The public column
 * constants carry the same names the CREATE statements use. extractColumnValue turns one cursor
 * column into a value that can go directly into a JSONObject.
 */
package com.allania.host.legacy;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper, which compares it with the version stored in the database file
     * and calls onUpgrade when the file's version is lower.
     */
    public static final int DATABASE_VERSION = 42;
    /**
     * Name of the file in the app's database directory; changing it opens a new, empty database
     * instead of the existing one.
     */
    public static final String DATABASE_NAME = "tolinoPoC.db";
    /* "book" table */
    public static final String TABLE_BOOK = "BOOK";
    /**
     * Every table's key is named _id and declared INTEGER PRIMARY KEY, which in SQLite makes it an
     * alias of the rowid, so an insert without an id is assigned one automatically.
     */
    public static final String COLUMN_BOOK_ID = "_id";
    public static final String COLUMN_FILE_PATH = "FILE_PATH";
    public static final String COLUMN_PAGE_COUNT = "PAGE_COUNT";
    /**
     * SQLite has no boolean type, so flags like this one are INTEGER columns, and
     * extractColumnValue returns them as Long.
     */
    public static final String COLUMN_IS_SIDELOADED = "IS_SIDELOADED";

    /* "bookmark" table */
    public static final String TABLE_BOOKMARK = "BOOKMARK";
    public static final String COLUMN_BOOKMARK_ID = "_id";
    /**
     * BOOK_ID is NOT NULL UNIQUE here, as in the marker and read-position tables. Each of those
     * tables therefore holds at most one row per book, and a second insert for the same book fails
     * the constraint unless the insert uses a replacing conflict strategy.
     */
    public static final String COLUMN_BOOKMARK_BOOK_ID = "BOOK_ID";

    /* "marker" table */
    public static final String TABLE_MARKER = "MARKER";
    public static final String COLUMN_MARKER_ID = "_id";
    public static final String COLUMN_MARKER_BOOK_ID = "BOOK_ID";

    /* "read position" table */
    public static final String TABLE_READ_POSITION = "READ_POSITION";
    public static final String COLUMN_READ_POSITION_ID = "_id";
    public static final String COLUMN_READ_POSITION_BOOK_ID = "BOOK_ID";

    /* "audiobook" table */
    public static final String TABLE_AUDIOBOOK = "AUDIOBOOK";
    public static final String COLUMN_AUDIOBOOK_ID = "_id";
    public static final String COLUMN_AUDIOBOOK_COUNT_OF_CHAPTERS = "COUNT_OF_CHAPTERS";
    /**
     * The audiobook and track tables both use the column name DURATION, so a query joining them
     * must qualify it with the table name.
     */
    public static final String COLUMN_AUDIOBOOK_DURATION = "DURATION";
    public static final String COLUMN_AUDIOBOOK_PROGRESS = "PROGRESS";
    public static final String COLUMN_AUDIOBOOK_RELEASE_ID = "RELEASE_ID";
    public static final String COLUMN_AUDIOBOOK_TYPE = "TYPE";

    /* "track" table */
    public static final String TABLE_TRACK = "TRACK";
    public static final String COLUMN_TRACK_ID = "_id";
    /**
     * AUDIOBOOK_ID is NOT NULL but not unique, so one audiobook can own many tracks.
     */
    public static final String COLUMN_TRACK_AUDIOBOOK_ID = "AUDIOBOOK_ID";
    public static final String COLUMN_TRACK_DURATION = "DURATION";
    public static final String COLUMN_TRACK_FILE_SIZE = "FILE_SIZE";
    public static final String COLUMN_TRACK_LOCAL_PATH = "LOCAL_PATH";
    public static final String COLUMN_TRACK_TRACK_NO = "TRACK_NO";
    public static final String COLUMN_TRACK_URL = "URL";

    /* "listening position" table */
    public static final String TABLE_LISTENING_POSITION = "LISTENING_POSITION";
    public static final String COLUMN_LISTENING_POSITION_ID = "_id";
    public static final String COLUMN_LISTENING_POSITION_CHAPTER = "CURRENT_CHAPTER";
    public static final String COLUMN_LISTENING_POSITION_CHAPTER_PROGRESS = "CHAPTER_PROGRESS";
    public static final String COLUMN_LISTENING_POSITION_REVISION = "REVISION";
    public static final String COLUMN_LISTENING_POSITION_REMOTE_ID = "REMOTE_ID";
    /**
     * LAST_MODIFIED_DATE is the same string here and in the collection and collection-book tables,
     * so joins among them need table-qualified names.
     */
    public static final String COLUMN_LISTENING_POSITION_LAST_MODIFIED_DATE = "LAST_MODIFIED_DATE";
    public static final String COLUMN_LISTENING_POSITION_LAST_MODIFIED_SERVER_DATE = "LAST_MODIFIED_SERVER_DATE";
    public static final String COLUMN_LISTENING_POSITION_IS_SYNCED = "IS_SYNCED";
    /**
     * Declared UNIQUE in the schema, so each audiobook has at most one listening position row.
     */
    public static final String COLUMN_LISTENING_POSITION_AUDIOBOOK_ID = "AUDIOBOOK_ID";
    public static final String COLUMN_LISTENING_POSITION_POS_AT_LIST = "POSITION_AT_LIST";

    /* "tolino collections" table */
    public static final String TABLE_TOLINO_COLLECTION = "TOLINO_COLLECTION";
    public static final String COLUMN_COLLECTION_ID = "_id";
    public static final String COLUMN_COLLECTION_NAME = "NAME";
    public static final String COLUMN_COLLECTION_LIBRARY_TYPE = "LIBRARY_TYPE";
    public static final String COLUMN_TOLINO_COLLECTION_LAST_MODIFIED_DATE = "LAST_MODIFIED_DATE";
    public static final String COLUMN_COLLECTION_IS_VISIBLE = "IS_VISIBLE";
    public static final String COLUMN_COLLECTION_IS_DELETED = "IS_DELETED";
    public static final String COLUMN_COLLECTION_SUBSCRIPTION_ID = "SUBSCRIPTION_ID";

    /* "tolino collection - book" table */
    public static final String TABLE_TOLINO_COLLECTION_BOOK = "TOLINO_COLLECTION_BOOK";
    public static final String COLUMN_TOLINO_COLLECTION_BOOK_ID = "_id";
    public static final String COLUMN_TOLINO_COLLECTION_BOOK_REVISION = "REVISION";
    public static final String COLUMN_TOLINO_COLLECTION_BOOK_REMOTE_ID = "REMOTE_ID";
    public static final String COLUMN_TOLINO_COLLECTION_BOOK_LAST_MODIFIED_SERVER_DATE = "LAST_MODIFIED_SERVER_DATE";
    public static final String COLUMN_TOLINO_COLLECTION_BOOK_LAST_MODIFIED_DATE = "LAST_MODIFIED_DATE";
    public static final String COLUMN_TOLINO_COLLECTION_BOOK_TOLINO_COLLECTION_ID = "TOLINO_COLLECTION_ID";
    /**
     * BOOK_ID is NOT NULL without UNIQUE, and no constraint covers the collection and book pair,
     * so one book can belong to several collections.
     */
    public static final String COLUMN_TOLINO_COLLECTION_BOOK_BOOK_ID = "BOOK_ID";
    public static final String COLUMN_TOLINO_COLLECTION_BOOK_IS_VISIBLE = "IS_VISIBLE";
    public static final String COLUMN_TOLINO_COLLECTION_BOOK_IS_SYNCED = "IS_SYNCED";
    public static final String COLUMN_TOLINO_COLLECTION_BOOK_IS_DELETED = "IS_DELETED";

    /* "tolino collection - audiobook" table */
    public static final String TABLE_TOLINO_COLLECTION_AUDIOBOOK = "TOLINO_COLLECTION_AUDIOBOOK";
    public static final String COLUMN_TOLINO_COLLECTION_AUDIOBOOK_ID = "_id";
    public static final String COLUMN_TOLINO_COLLECTION_AUDIOBOOK_AUDIOBOOK_ID = "AUDIOBOOK_ID";
    /**
     * Unlike the book link table, neither link column here is NOT NULL, so rows with a missing
     * audiobook or collection id are accepted.
     */
    public static final String COLUMN_TOLINO_COLLECTION_AUDIOBOOK_TOLINO_COLLECTION_ID = "TOLINO_COLLECTION_ID";


    /**
     * With a null cursor factory, queries return the default SQLiteCursor.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table declares a REFERENCES clause, so SQLite does not check ids that point to other
        // tables, and the order of the CREATE statements below does not matter.
        String queryBook = "CREATE TABLE " + TABLE_BOOK
                + " (" + COLUMN_BOOK_ID + " INTEGER PRIMARY KEY, " +
                COLUMN_FILE_PATH + " TEXT, " +
                COLUMN_PAGE_COUNT + " INTEGER, " +
                COLUMN_IS_SIDELOADED + " INTEGER" +
                ")";
        String queryBookmark = "CREATE TABLE " + TABLE_BOOKMARK
                + " (" + COLUMN_BOOKMARK_ID + " INTEGER PRIMARY KEY, " +
                COLUMN_BOOKMARK_BOOK_ID + " INTEGER NOT NULL UNIQUE" +
                ")";
        String queryMarker = "CREATE TABLE " + TABLE_MARKER
                + " (" + COLUMN_MARKER_ID + " INTEGER PRIMARY KEY, " +
                COLUMN_MARKER_BOOK_ID + " INTEGER NOT NULL UNIQUE" +
                ")";
        String queryReadPosition = "CREATE TABLE " + TABLE_READ_POSITION
                + " (" + COLUMN_READ_POSITION_ID + " INTEGER PRIMARY KEY, " +
                COLUMN_READ_POSITION_BOOK_ID + " INTEGER NOT NULL UNIQUE" +
                ")";

        String queryAudiobook = "CREATE TABLE " + TABLE_AUDIOBOOK
                + " (" + COLUMN_AUDIOBOOK_ID + " INTEGER PRIMARY KEY, " +
                COLUMN_AUDIOBOOK_COUNT_OF_CHAPTERS + " INTEGER, " +
                COLUMN_AUDIOBOOK_DURATION + " INTEGER, " +
                COLUMN_AUDIOBOOK_PROGRESS + " INTEGER, " +
                COLUMN_AUDIOBOOK_RELEASE_ID + " TEXT, " +
                COLUMN_AUDIOBOOK_TYPE + " TEXT" +
                ")";

        String queryTrack = "CREATE TABLE " + TABLE_TRACK
                + " (" + COLUMN_TRACK_ID + " INTEGER PRIMARY KEY, " +
                COLUMN_TRACK_AUDIOBOOK_ID + " INTEGER NOT NULL, " +
                COLUMN_TRACK_DURATION + " INTEGER, " +
                COLUMN_TRACK_FILE_SIZE + " INTEGER, " +
                COLUMN_TRACK_LOCAL_PATH + " TEXT, " +
                COLUMN_TRACK_TRACK_NO + " INTEGER, " +
                COLUMN_TRACK_URL + " TEXT" +
                ")";

        String queryListeningPosition = "CREATE TABLE " + TABLE_LISTENING_POSITION
                + " (" + COLUMN_LISTENING_POSITION_ID + " INTEGER PRIMARY KEY ," +
                COLUMN_LISTENING_POSITION_REVISION + " TEXT," +
                COLUMN_LISTENING_POSITION_LAST_MODIFIED_DATE + " INTEGER," +
                COLUMN_LISTENING_POSITION_LAST_MODIFIED_SERVER_DATE + " INTEGER," +
                COLUMN_LISTENING_POSITION_REMOTE_ID + " TEXT," +
                COLUMN_LISTENING_POSITION_CHAPTER + " INTEGER," +
                COLUMN_LISTENING_POSITION_CHAPTER_PROGRESS + " INTEGER," +
                COLUMN_LISTENING_POSITION_IS_SYNCED + " INTEGER," +
                COLUMN_LISTENING_POSITION_AUDIOBOOK_ID + " INTEGER NOT NULL UNIQUE ," +
                COLUMN_LISTENING_POSITION_POS_AT_LIST + " INTEGER" +
                ");";

        String queryCollection = "CREATE TABLE " + TABLE_TOLINO_COLLECTION
                + " (" + COLUMN_COLLECTION_ID + " INTEGER PRIMARY KEY ," +
                COLUMN_COLLECTION_NAME + " TEXT," +
                COLUMN_COLLECTION_LIBRARY_TYPE + " INTEGER," +
                COLUMN_TOLINO_COLLECTION_LAST_MODIFIED_DATE + " INTEGER," +
                COLUMN_COLLECTION_IS_VISIBLE + " INTEGER," +
                COLUMN_COLLECTION_IS_DELETED + " INTEGER," +
                COLUMN_COLLECTION_SUBSCRIPTION_ID + " INTEGER" +
                ")";

        String queryCollectionBook = "CREATE TABLE " + TABLE_TOLINO_COLLECTION_BOOK
                + " (" + COLUMN_TOLINO_COLLECTION_BOOK_ID + " INTEGER PRIMARY KEY ," +
                    COLUMN_TOLINO_COLLECTION_BOOK_REVISION + " TEXT," +
                    COLUMN_TOLINO_COLLECTION_BOOK_REMOTE_ID + " TEXT," +
                    COLUMN_TOLINO_COLLECTION_BOOK_LAST_MODIFIED_SERVER_DATE + " INTEGER," +
                    COLUMN_TOLINO_COLLECTION_BOOK_LAST_MODIFIED_DATE + " INTEGER," +
                    COLUMN_TOLINO_COLLECTION_BOOK_TOLINO_COLLECTION_ID + " INTEGER," +
                    COLUMN_TOLINO_COLLECTION_BOOK_BOOK_ID + " INTEGER NOT NULL ," +
                    COLUMN_TOLINO_COLLECTION_BOOK_IS_VISIBLE + " INTEGER," +
                    COLUMN_TOLINO_COLLECTION_BOOK_IS_SYNCED + " INTEGER," +
                    COLUMN_TOLINO_COLLECTION_BOOK_IS_DELETED + " INTEGER" +
                ")";

        String queryCollectionAudiobook = "CREATE TABLE " + TABLE_TOLINO_COLLECTION_AUDIOBOOK
                + " (" + COLUMN_TOLINO_COLLECTION_AUDIOBOOK_ID + " INTEGER PRIMARY KEY, " +
                    COLUMN_TOLINO_COLLECTION_AUDIOBOOK_AUDIOBOOK_ID + " INTEGER, " +
                    COLUMN_TOLINO_COLLECTION_AUDIOBOOK_TOLINO_COLLECTION_ID + " INTEGER " +
                ")";

        // SQLiteOpenHelper runs onCreate inside a transaction, so if any statement throws, none of
        // the tables are kept and the next open calls onCreate again.
        db.execSQL(queryBook);
        db.execSQL(queryBookmark);
        db.execSQL(queryMarker);
        db.execSQL(queryReadPosition);
        db.execSQL(queryAudiobook);
        db.execSQL(queryTrack);
        db.execSQL(queryListeningPosition);
        db.execSQL(queryCollection);
        db.execSQL(queryCollectionBook);
        db.execSQL(queryCollectionAudiobook);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /* Returns the column's value, or JSONObject.NULL if the column is missing, null or a blob */
    public static Object extractColumnValue(Cursor cursor, String name) {
        // Checking the index first keeps isNull and getType from being called with -1 when the
        // cursor has no column of that name.
        int columnIndex = cursor.getColumnIndex(name);
        if (columnIndex > -1 && !cursor.isNull(columnIndex)) {
            // The switch follows the type SQLite stored in this row, not the declared column type,
            // so the same column can yield a Long in one row and a String in another.
            switch (cursor.getType(columnIndex)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    // Values are boxed as Long, Float or String so the result can be put
                    // straight into a JSONObject; a Long keeps epoch milliseconds and large sizes.
                    return cursor.getLong(columnIndex);
                case Cursor.FIELD_TYPE_FLOAT:
                    // getFloat narrows a stored double to float precision: 0.1 stored as REAL
                    // comes back as 0.1f, which widens to about 0.10000000149 when read as a
                    // double later.
                    return cursor.getFloat(columnIndex);
                case Cursor.FIELD_TYPE_STRING:
                    return cursor.getString(columnIndex);
            }
        }
        // JSONObject.NULL is returned instead of Java null because JSONObject.put with null
        // removes the key, while NULL keeps it with a JSON null value.
        return JSONObject.NULL;
    }
}
