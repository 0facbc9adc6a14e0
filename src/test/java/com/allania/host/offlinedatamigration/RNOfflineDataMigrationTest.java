/*
 * Tests RNOfflineDataMigration, which moves the older app's downloads into a new folder. Before
 * each test, five files are written under filesDir/old, rows are inserted into AUDIOBOOK, TRACK
 * and BOOK at DatabaseHelper's version, and then the app launches. migrate calls one method with
 * the target folder and returns the JSON string the promise resolved with.
 */
package com.allania.host.offlinedatamigration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.allania.host.AppHost;
import com.allania.host.legacy.DatabaseHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNOfflineDataMigrationTest {
  private File old;
  private String target;
  private AppHost app;

  /** The older app's database and downloads, laid down before the module opens them at start. */
  @Before
  public void layDownLegacyData() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    old = new File(context.getFilesDir(), "old");
    old.mkdirs();
    // The target ends in a slash, so expected paths are simple concatenations.
    target = context.getFilesDir() + "/new/";
    for (String name : new String[] {"t1.mp3", "t2.mp3", "t3.mp3", "a.epub", "b.epub"}) {
      // Each file's content is its own name, so a moved file shows where it came from.
      Files.write(new File(old, name).toPath(), name.getBytes());
    }
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DatabaseHelper.DATABASE_NAME), null);
    db.setVersion(DatabaseHelper.DATABASE_VERSION);
    db.execSQL("CREATE TABLE AUDIOBOOK (_id INTEGER PRIMARY KEY, COUNT_OF_CHAPTERS INTEGER, RELEASE_ID TEXT, TYPE TEXT)");
    db.execSQL("CREATE TABLE TRACK (_id INTEGER PRIMARY KEY, AUDIOBOOK_ID INTEGER, DURATION INTEGER, FILE_SIZE INTEGER, LOCAL_PATH TEXT, TRACK_NO INTEGER, URL TEXT)");
    db.execSQL("CREATE TABLE BOOK (_id INTEGER PRIMARY KEY, DELIVERABLE_ID TEXT, FILE_PATH TEXT, IS_SIDELOADED INTEGER)");
    db.execSQL("INSERT INTO AUDIOBOOK VALUES (1, 3, 'r1', 'mp3')");
    // Rows in order: track 3 first, track 1, track 2 with duration 0, track 4 without URL, track 5
    // without path, and a second track 2 pointing at gone.mp3, which does not exist. The t2 path
    // is bound twice.
    db.execSQL("INSERT INTO TRACK (AUDIOBOOK_ID, DURATION, FILE_SIZE, LOCAL_PATH, TRACK_NO, URL) VALUES "
        + "(1, 3000, 6, ?, 3, 'u3'), (1, 1000, 6, ?, 1, 'u1'), (1, 0, 6, ?, 2, 'u2'), (1, 9, 6, ?, 4, NULL), (1, 9, 6, NULL, 5, 'u5'), (1, 9, 6, ?, 2, 'u6')",
        new Object[] {old + "/t3.mp3", old + "/t1.mp3", old + "/t2.mp3", old + "/t2.mp3", old + "/gone.mp3"});
    // d2 is sideloaded, d3 has no path and d4's file does not exist, so only d1 qualifies.
    db.execSQL("INSERT INTO BOOK (DELIVERABLE_ID, FILE_PATH, IS_SIDELOADED) VALUES ('d1', ?, 0), ('d2', ?, 1), ('d3', NULL, 0), ('d4', ?, 0)",
        new Object[] {old + "/a.epub", old + "/b.epub", old + "/gone.epub"});
    db.close();
    app = AppHost.launch();
  }

  private String migrate(String method) throws Exception {
    List<JSONObject> messages = app.call("RNOfflineDataMigration." + method, target);
    // The resolve value is taken from the last message.
    return messages.get(messages.size() - 1).getString("resolve");
  }

  @Test
  public void audiobookTracksMoveAndAreListedByTrackNumber() throws Exception {
    JSONObject audiobooks = new JSONObject(migrate("migrateOfflineAudiobooks"));
    JSONObject book = audiobooks.getJSONObject("r1");
    // noOfChapters comes from COUNT_OF_CHAPTERS, 3, not from the number of tracks moved.
    assertEquals(3, book.get("noOfChapters"));
    // Tracks without duration, URL, path or file stay out; track 3 lands at index 2 whatever the row order.
    JSONArray chapters = book.getJSONArray("chapters");
    assertEquals(3, chapters.length());
    // Chapters are indexed by track number minus one, so the slot for track 2, whose rows were
    // both left out, is JSON null.
    assertTrue(chapters.isNull(1));
    JSONObject third = chapters.getJSONObject(2);
    assertEquals("3.mp3", third.get("fileName"));
    // The file is renamed after its track number inside a folder named by RELEASE_ID, here
    // r1/3.mp3.
    assertEquals("file://" + target + "r1/3.mp3", third.get("uri"));
    assertEquals("t3.mp3", Files.readString(Path.of(target + "r1/3.mp3")));
    // Moved, not copied: the source is gone.
    assertFalse(new File(old, "t3.mp3").exists());
  }

  @Test
  public void downloadedEbooksMoveFlatAndSideloadedOnesStay() throws Exception {
    JSONArray books = new JSONArray(migrate("migrateOfflineEBooks"));
    assertEquals(1, books.length());
    assertEquals("d1", books.getJSONObject(0).get("entitlementID"));
    assertEquals("a.epub", books.getJSONObject(0).get("fileName"));
    // Ebooks land directly under the target with their own file name, in no sub-folder.
    assertEquals(target + "a.epub", books.getJSONObject(0).get("filePath"));
    assertEquals("a.epub", Files.readString(Path.of(target + "a.epub")));
    assertFalse(new File(old, "a.epub").exists());
  }
}
