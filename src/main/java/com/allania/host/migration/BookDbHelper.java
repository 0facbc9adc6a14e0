/*
 * Opens, or creates on first use, the SQLite database file named by DATABASE_NAME at version
 * DATABASE_VERSION. A new file gets BOOK and TRACK tables that hold only an integer ID column.
 */
package com.allania.host.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookDbHelper extends SQLiteOpenHelper {

    // Increment DB version whenever updating the database model
    private static final int DATABASE_VERSION = 42;
    private static final String DATABASE_NAME = "tolinoPoC.db";
    // SQL statements for creating the tables
    private static final String CREATE_TABLE_BOOK = "CREATE TABLE BOOK (ID INTEGER PRIMARY KEY)";
    private static final String CREATE_TABLE_TRACK = "CREATE TABLE TRACK (ID INTEGER PRIMARY KEY)";

    public BookDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_BOOK);
        db.execSQL(CREATE_TABLE_TRACK);
    }

    /**
     * Does nothing on a version change, so an existing file keeps whatever tables and columns it
     * already had.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
