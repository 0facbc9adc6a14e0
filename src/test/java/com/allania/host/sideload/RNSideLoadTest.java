package com.allania.host.sideload;

import static com.allania.host.legacy.DatabaseHelper.COLUMN_TOLINO_COLLECTION_AUDIOBOOK_TOLINO_COLLECTION_ID;
import static com.allania.host.legacy.DatabaseHelper.COLUMN_TOLINO_COLLECTION_BOOK_TOLINO_COLLECTION_ID;
import static com.allania.host.legacy.DatabaseHelper.TABLE_TOLINO_COLLECTION;
import static com.allania.host.legacy.DatabaseHelper.TABLE_TOLINO_COLLECTION_AUDIOBOOK;
import static com.allania.host.legacy.DatabaseHelper.TABLE_TOLINO_COLLECTION_BOOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;

import com.allania.host.AppHost;
import com.allania.host.legacy.DatabaseHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class RNSideLoadTest {
  private static final String ABC_MD5 = "900150983CD24FB0D6963F7D28E17F72";

  /** A device whose audio files all hold an embedded picture. */
  @Implements(MediaMetadataRetriever.class)
  public static class ShadowRetrieverWithPicture extends ShadowMediaMetadataRetriever {
    @Implementation
    protected byte[] getEmbeddedPicture() {
      return "picture".getBytes();
    }
  }

  /** The module lower-cases the path, as the device's case-insensitive shared storage allows. */
  @Rule
  public TemporaryFolder lowerCaseFolder = new TemporaryFolder();
  private AppHost app;

  @Before
  public void launch() {
    app = AppHost.launch();
  }

  /** Runs SQL on the database DatabaseHelper created at start, as the older app would have filled it. */
  private static void sql(String... statements) {
    SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
        .getDatabasePath(DatabaseHelper.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    for (String statement : statements) {
      db.execSQL(statement);
    }
    db.close();
  }

  private static String file(String dir, String name, String content) throws Exception {
    File file = new File(dir, name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes());
    return file.getPath();
  }

  private JSONObject promise(String method, Object... args) throws Exception {
    List<JSONObject> messages = app.call("RNSideLoad." + method, args);
    return messages.get(messages.size() - 1);
  }

  private Map<String, JSONObject> scan(String method) throws Exception {
    JSONArray list = new JSONArray(promise(method).getString("resolve"));
    Map<String, JSONObject> byName = new HashMap<>();
    for (int i = 0; i < list.length(); i++) {
      byName.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i));
    }
    return byName;
  }

  @Test
  public void booksScanListsTopLevelEpubAndPdfWithHashAndLegacyReadingData() throws Exception {
    String dir = StorageUtil.getBooksPath();
    String epub = file(dir, "a.epub", "abc");
    String pdf = file(dir, "b.pdf", "pdf");
    file(dir, "c.txt", "txt");
    file(dir, "sub/d.epub", "sub");
    sql("ALTER TABLE READ_POSITION ADD LAST_READ_PAGE_NUMBER REAL", "ALTER TABLE READ_POSITION ADD REMOTE_ID TEXT",
        "ALTER TABLE BOOKMARK ADD NAME TEXT", "ALTER TABLE MARKER ADD NOTE TEXT",
        "INSERT INTO BOOK (_id, FILE_PATH, PAGE_COUNT, IS_SIDELOADED) VALUES (1, '" + epub.toUpperCase() + "', 200, 1), (2, '" + pdf + "', 10, 0)",
        "INSERT INTO READ_POSITION (BOOK_ID, LAST_READ_PAGE_NUMBER, REMOTE_ID) VALUES (1, 50, 'rp'), (2, 5, 'rp2')",
        "INSERT INTO BOOKMARK (BOOK_ID, NAME) VALUES (1, 'dogear')",
        "INSERT INTO MARKER (BOOK_ID, NOTE) VALUES (1, 'note')",
        "INSERT INTO " + TABLE_TOLINO_COLLECTION + " (_id, NAME) VALUES (7, 'shelf')",
        "INSERT INTO " + TABLE_TOLINO_COLLECTION_BOOK + " (BOOK_ID, " + COLUMN_TOLINO_COLLECTION_BOOK_TOLINO_COLLECTION_ID + ", REMOTE_ID) VALUES (1, 7, 'link')");
    Map<String, JSONObject> books = scan("scanBooksDirectory");
    assertEquals(2, books.size());
    JSONObject book = books.get("a.epub");
    assertEquals(ABC_MD5, book.get("hash"));
    assertEquals(epub, book.get("path"));
    JSONObject metadata = book.getJSONObject("metadata");
    JSONObject bookmark = metadata.getJSONObject("bookmark");
    assertEquals(50, bookmark.getInt("currentPage"));
    assertEquals(200, bookmark.getInt("lastPage"));
    assertEquals(0.25, bookmark.getDouble("progress"), 0);
    assertEquals("rp", bookmark.get("id"));
    assertEquals("dogear", metadata.getJSONArray("dogears").getJSONObject(0).get("displayName"));
    assertEquals("note", metadata.getJSONArray("comments").getJSONObject(0).get("markerComment"));
    assertEquals("shelf", book.getJSONArray("tags").getJSONObject(0).get("name"));
    assertEquals("link", book.getJSONArray("tags").getJSONObject(0).get("id"));
    // A book the older app did not sideload has no reading position to carry over.
    assertEquals(0, books.get("b.pdf").getJSONObject("metadata").getJSONObject("bookmark").length());
  }

  @Test
  public void audiobooksScanListsMp3sBelowTheFolderWithPositionCollectionsAndAudioInfo() throws Exception {
    String dir = StorageUtil.getAudioBooksPath();
    String current = file(dir, "x/y/t3.mp3", "abc");
    String other = file(dir, "x/t2.mp3", "t2");
    file(dir, "x/cover.jpg", "jpg");
    ShadowMediaMetadataRetriever.addMetadata(current.toLowerCase(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Chapter 3");
    ShadowMediaMetadataRetriever.addMetadata(current.toLowerCase(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1234");
    sql("INSERT INTO AUDIOBOOK (_id, COUNT_OF_CHAPTERS, DURATION, PROGRESS) VALUES (1, 12, 360000, 90000)",
        "INSERT INTO TRACK (AUDIOBOOK_ID, LOCAL_PATH, TRACK_NO) VALUES (1, '" + current + "', 3), (1, '" + other + "', 2)",
        "INSERT INTO LISTENING_POSITION (AUDIOBOOK_ID, CURRENT_CHAPTER, CHAPTER_PROGRESS, REMOTE_ID) VALUES (1, 3, 45600, 'lp')",
        "INSERT INTO " + TABLE_TOLINO_COLLECTION + " (_id, NAME) VALUES (7, 'audio shelf')",
        "INSERT INTO " + TABLE_TOLINO_COLLECTION_AUDIOBOOK + " (AUDIOBOOK_ID, " + COLUMN_TOLINO_COLLECTION_AUDIOBOOK_TOLINO_COLLECTION_ID + ") VALUES (1, 7)");
    Map<String, JSONObject> tracks = scan("scanAudioBooksDirectory");
    assertEquals(2, tracks.size());
    JSONObject track = tracks.get("t3.mp3");
    assertEquals(ABC_MD5, track.get("hash"));
    JSONObject bookmark = track.getJSONObject("metadata").getJSONObject("bookmark");
    assertEquals(3, bookmark.get("currentPage"));
    assertEquals(12, bookmark.get("lastPage"));
    assertEquals("#medialoc(3,45)", bookmark.get("rmsdkPosition"));
    assertEquals(0.25, bookmark.getDouble("progress"), 0);
    assertEquals("lp", bookmark.get("id"));
    JSONObject audioInfo = track.getJSONObject("metadata").getJSONObject("audioInfo");
    assertEquals("Chapter 3", audioInfo.get("name"));
    assertEquals("1234", audioInfo.get("duration"));
    assertEquals("audio shelf", track.getJSONArray("tags").getJSONObject(0).get("name"));
    // Only the current chapter's track carries the position; every track carries the collections.
    assertEquals(0, tracks.get("t2.mp3").getJSONObject("metadata").getJSONObject("bookmark").length());
    assertEquals(1, tracks.get("t2.mp3").getJSONArray("tags").length());
  }

  @Test
  public void hashCopyAndCoverFollowTheirRules() throws Exception {
    String dir = StorageUtil.getBooksPath();
    String small = file(dir, "s.epub", "abc");
    assertEquals(ABC_MD5, promise("getMD5HashForFile", small).get("resolve"));
    assertTrue(promise("getMD5HashForFile", dir + "/none.epub").isNull("resolve"));
    // Above MAX_SIZE the path is hashed, so new contents keep the hash.
    String big = file(dir, "big.pdf", "x".repeat((int) RNSideLoad.MAX_SIZE + 1));
    Object bigHash = promise("getMD5HashForFile", big).get("resolve");
    file(dir, "big.pdf", "y".repeat((int) RNSideLoad.MAX_SIZE + 1));
    assertEquals(bigHash, promise("getMD5HashForFile", big).get("resolve"));

    assertEquals(true, promise("copyFile", small, dir + "/copy.epub").get("resolve"));
    assertEquals("abc", new String(Files.readAllBytes(new File(dir, "copy.epub").toPath())));
    assertTrue(promise("copyFile", dir + "/none.epub", dir + "/copy.epub").getJSONObject("reject").getString("message").contains("none.epub"));
    assertTrue(promise("copyFile", small, dir + "/no/copy.epub").getJSONObject("reject").getString("message").contains("no/copy.epub"));

    // Without an embedded picture there is no cover.
    assertEquals("", promise("getCoverPathForAudioFile", file(dir, "t.mp3", "mp3")).get("resolve"));
    assertEquals(0, app.call("RNSideLoad.resetLastHashes").size());
  }

  @Test
  @Config(shadows = ShadowRetrieverWithPicture.class)
  public void coverIsSavedOnceBesideTheAudioFile() throws Exception {
    String dir = lowerCaseFolder.getRoot().getPath();
    String track = file(dir, "track.mp3", "mp3");
    promise("getCoverPathForAudioFile", track);
    assertEquals(dir + "/track.jpg", promise("getCoverPathForAudioFile", track).get("resolve"));
    assertEquals("picture", new String(Files.readAllBytes(new File(dir, "track.jpg").toPath())));
    assertTrue(promise("getCoverPathForAudioFile", dir + "/track").isNull("resolve"));
  }
}
