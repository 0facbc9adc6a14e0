/*
 * Tests RNSideLoad's scans of the books and audiobooks folders from StorageUtil, each file joined
 * with what the older app left in DatabaseHelper's tables: reading and listening positions,
 * bookmarks, markers and collections. It also tests hashing, copying and cover saving. sql fills
 * the tables the helper created at launch, file writes fixtures, call unwraps the last message,
 * and scan indexes a scan's JSON array by file name.
 */
package com.allania.host.sideload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;

import com.allania.host.AppHost;
import com.allania.host.legacy.DatabaseHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class RNSideLoadTest {
  /**
   * The uppercase hex hash expected for a file holding "abc".
   */
  private static final String ABC_MD5 = "900150983CD24FB0D6963F7D28E17F72";

  /** Every audio file holds an embedded picture. */
  @Implements(MediaMetadataRetriever.class)
  public static class PictureRetriever extends ShadowMediaMetadataRetriever {
    @Implementation
    protected byte[] getEmbeddedPicture() {
      return "picture".getBytes();
    }
  }

  private AppHost app;

  @Before
  public void launch() {
    app = AppHost.launch();
  }

  /** Fills the tables DatabaseHelper made at start as the older app did; paths bind to the "?". */
  private static void sql(String[] paths, String... statements) {
    // Paths are bound only to statements containing "?", so each such statement must hold exactly
    // as many placeholders as paths, here two.
    SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    for (String statement : statements) {
      db.execSQL(statement, statement.contains("?") ? paths : new String[0]);
    }
    db.close();
  }

  private static String file(String dir, String name, String content) throws Exception {
    File file = new File(dir, name);
    // Creating parents lets fixture names include folders such as "sub/d.epub".
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes());
    return file.getPath();
  }

  /** What the promise resolved with, or the rejection's message. */
  private Object call(String method, Object... args) throws Exception {
    List<JSONObject> messages = app.call("RNSideLoad." + method, args);
    // The last message is the promise's outcome.
    JSONObject last = messages.get(messages.size() - 1);
    return last.has("reject") ? last.getJSONObject("reject").get("message") : last.get("resolve");
  }

  private Map<String, JSONObject> scan(String method) throws Exception {
    JSONArray list = new JSONArray((String) call(method));
    Map<String, JSONObject> byName = new HashMap<>();
    for (int i = 0; i < list.length(); i++) {
      // A later entry with the same name would replace an earlier one.
      byName.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i));
    }
    return byName;
  }

  @Test
  public void booksScanListsTopLevelEpubAndPdfWithLegacyData() throws Exception {
    String dir = StorageUtil.getBooksPath();
    String epub = file(dir, "a.epub", "abc");
    String pdf = file(dir, "b.pdf", "");
    file(dir, "c.txt", "");
    // A .txt file and an epub in a sub-folder are both skipped, leaving two books.
    file(dir, "sub/d.epub", "");
    // The epub path is stored uppercased, yet a.epub still gets row 1's data, so the path match
    // ignores case. The ALTER adds the page column the helper's READ_POSITION lacks.
    sql(new String[] {epub.toUpperCase(), pdf}, "ALTER TABLE READ_POSITION ADD LAST_READ_PAGE_NUMBER REAL",
        "INSERT INTO BOOK (_id, FILE_PATH, PAGE_COUNT, IS_SIDELOADED) VALUES (1, ?, 200, 1), (2, ?, 10, 0)",
        "INSERT INTO READ_POSITION (BOOK_ID, LAST_READ_PAGE_NUMBER) VALUES (1, 50), (2, 5)",
        "INSERT INTO BOOKMARK (BOOK_ID) VALUES (1)", "INSERT INTO MARKER (BOOK_ID) VALUES (1)",
        "INSERT INTO " + DatabaseHelper.TABLE_TOLINO_COLLECTION + " (_id, NAME) VALUES (7, 'shelf')",
        "INSERT INTO " + DatabaseHelper.TABLE_TOLINO_COLLECTION_BOOK + " (BOOK_ID, " + DatabaseHelper.COLUMN_TOLINO_COLLECTION_BOOK_TOLINO_COLLECTION_ID + ") VALUES (1, 7)");
    Map<String, JSONObject> books = scan("scanBooksDirectory");
    assertEquals(2, books.size());
    JSONObject book = books.get("a.epub");
    assertEquals(ABC_MD5, book.get("hash"));
    JSONObject metadata = book.getJSONObject("metadata");
    JSONObject bookmark = metadata.getJSONObject("bookmark");
    assertEquals(50, bookmark.getInt("currentPage"));
    assertEquals(200, bookmark.getInt("lastPage"));
    // Progress is 50 of 200 pages, 0.25.
    assertEquals(0.25, bookmark.getDouble("progress"), 0);
    // Dogears come from BOOKMARK and comments from MARKER, one row each.
    assertEquals(1, metadata.getJSONArray("dogears").length());
    assertEquals(1, metadata.getJSONArray("comments").length());
    assertEquals("shelf", book.getJSONArray("tags").getJSONObject(0).get("name"));
    // A book the older app did not sideload has no reading position to carry over.
    assertEquals(0, books.get("b.pdf").getJSONObject("metadata").getJSONObject("bookmark").length());
  }

  @Test
  public void audiobooksScanListsMp3sBelowTheFolderWithLegacyDataAndAudioInfo() throws Exception {
    String dir = StorageUtil.getAudioBooksPath();
    // Tracks are found in nested folders too, and c.jpg is skipped.
    String current = file(dir, "My Book/Part B/t3.mp3", "abc");
    String other = file(dir, "My Book/t2.mp3", "");
    file(dir, "My Book/c.jpg", "");
    ShadowMediaMetadataRetriever.addMetadata(current, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chapter 3");
    ShadowMediaMetadataRetriever.addMetadata(current, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Author");
    ShadowMediaMetadataRetriever.addMetadata(current, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
    String links = DatabaseHelper.TABLE_TOLINO_COLLECTION_AUDIOBOOK;
    // Both REMOTE_ID columns are added, since the helper's tables lack them.
    sql(new String[] {current, other}, "ALTER TABLE AUDIOBOOK ADD REMOTE_ID TEXT", "ALTER TABLE " + links + " ADD REMOTE_ID TEXT",
        "INSERT INTO AUDIOBOOK (_id, COUNT_OF_CHAPTERS, DURATION, PROGRESS, REMOTE_ID) VALUES (1, 12, 360000, 90000, 'audiobook-1')",
        "INSERT INTO TRACK (AUDIOBOOK_ID, LOCAL_PATH, TRACK_NO) VALUES (1, ?, 3), (1, ?, 2)",
        "INSERT INTO LISTENING_POSITION (AUDIOBOOK_ID, CURRENT_CHAPTER, CHAPTER_PROGRESS, LAST_MODIFIED_DATE) VALUES (1, 3, 45600, 1700000000000)",
        "INSERT INTO " + DatabaseHelper.TABLE_TOLINO_COLLECTION + " (_id, NAME) VALUES (7, 'audio shelf')",
        "INSERT INTO " + links + " (AUDIOBOOK_ID, " + DatabaseHelper.COLUMN_TOLINO_COLLECTION_AUDIOBOOK_TOLINO_COLLECTION_ID + ", REMOTE_ID) VALUES (1, 7, 'link-7')");
    Map<String, JSONObject> tracks = scan("scanAudioBooksDirectory");
    assertEquals(2, tracks.size());
    JSONObject track = tracks.get("t3.mp3");
    assertEquals(ABC_MD5, track.get("hash"));
    JSONObject bookmark = track.getJSONObject("metadata").getJSONObject("bookmark");
    // Chapter 3 of LISTENING_POSITION matches TRACK_NO 3, so t3 carries the position, with
    // lastPage being COUNT_OF_CHAPTERS, 12.
    assertEquals(3, bookmark.get("currentPage"));
    assertEquals(12, bookmark.get("lastPage"));
    // The 45600 ms chapter progress becomes 45 whole seconds in the position string.
    assertEquals("#medialoc(3,45)", bookmark.get("rmsdkPosition"));
    // Progress is 90000 of 360000 ms, 0.25.
    assertEquals(0.25, bookmark.getDouble("progress"), 0);
    assertEquals(1700000000000L, bookmark.get("modified"));
    JSONObject audioInfo = track.getJSONObject("metadata").getJSONObject("audioInfo");
    assertEquals("Chapter 3", audioInfo.get("name"));
    assertEquals("Ann Author", audioInfo.get("artist"));
    // The duration stays the string the retriever returned.
    assertEquals("61000", audioInfo.get("duration"));
    JSONObject tag = track.getJSONArray("tags").getJSONObject(0);
    assertEquals("audio shelf", tag.get("name"));
    // The tag id is the link row's REMOTE_ID, not the collection's _id.
    assertEquals("link-7", tag.get("id"));
    // Only the current chapter's track carries the position; every track carries the collections.
    assertEquals(0, tracks.get("t2.mp3").getJSONObject("metadata").getJSONObject("bookmark").length());
    assertEquals(1, tracks.get("t2.mp3").getJSONArray("tags").length());
  }

  @Test
  public void hashCopyAndCoverFollowTheirRules() throws Exception {
    String dir = StorageUtil.getBooksPath();
    String small = file(dir, "s.epub", "abc");
    assertEquals(ABC_MD5, call("getMD5HashForFile", small));
    // A missing file resolves with JSON null rather than rejecting.
    assertEquals(JSONObject.NULL, call("getMD5HashForFile", dir + "/none"));
    // Above MAX_SIZE the path is hashed, so new contents keep the hash.
    String big = file(dir, "big.pdf", "x".repeat((int) RNSideLoad.MAX_SIZE + 1));
    Object bigHash = call("getMD5HashForFile", big);
    file(dir, "big.pdf", "y".repeat((int) RNSideLoad.MAX_SIZE + 1));
    assertEquals(bigHash, call("getMD5HashForFile", big));

    assertEquals(true, call("copyFile", small, dir + "/copy.epub"));
    assertEquals("abc", Files.readString(Path.of(dir + "/copy.epub")));
    // A missing source and a missing target folder both reject, with the offending path in the
    // message.
    assertTrue(((String) call("copyFile", dir + "/none", dir + "/copy.epub")).contains("/none"));
    assertTrue(((String) call("copyFile", small, dir + "/no/copy.epub")).contains("/no/copy.epub"));

    // Without an embedded picture there is no cover.
    assertEquals("", call("getCoverPathForAudioFile", file(dir, "t.mp3", "mp3")));
    // resetLastHashes sends nothing back.
    assertEquals(0, app.call("RNSideLoad.resetLastHashes").size());
  }

  @Test
  @Config(shadows = PictureRetriever.class)
  public void coverIsSavedOnceBesideTheAudioFile() throws Exception {
    String dir = StorageUtil.getAudioBooksPath() + "/My Book";
    String track = file(dir, "track.mp3", "");
    // The first call writes the cover; the second finds it and returns its path.
    call("getCoverPathForAudioFile", track);
    // The cover sits beside the track, with .jpg in place of its extension.
    assertEquals(dir + "/track.jpg", call("getCoverPathForAudioFile", track));
    assertEquals("picture", Files.readString(Path.of(dir + "/track.jpg")));
    // A path without an extension resolves with JSON null.
    assertEquals(JSONObject.NULL, call("getCoverPathForAudioFile", dir + "/track"));
  }
}
