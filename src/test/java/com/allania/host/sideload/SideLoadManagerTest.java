/*
 * Checks through Robolectric that content URIs opened by the app are copied into its files
 * directory, and that storage setup moves legacy books and switches to shared storage once it is
 * mounted. A local provider registered under the authority "shared" serves each URI's last path
 * segment both as its display name and as its bytes, so a copied file's content must equal its
 * name. The first file arrives with the launch intent, and later files arrive through
 * app.controller.newIntent.
 */
package com.allania.host.sideload;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.allania.host.AppHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SideLoadManagerTest {
  /** Shares one file per URI: content://shared/NAME gives NAME as display name, NAME's bytes as content. */
  public static class Shared extends ContentProvider {
    /**
     * Returning true reports a successful load; the provider keeps no state.
     */
    public boolean onCreate() { return true; }
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
      // Only DISPLAY_NAME is offered, in a single row, so a caller asking for another column gets
      // none from this cursor.
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
      cursor.addRow(new Object[] {uri.getLastPathSegment()});
      return cursor;
    }
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      try {
        // Each open writes a fresh temp file that holds the name's bytes, so the reader sees the
        // name as the content.
        File file = File.createTempFile("shared", null);
        Files.write(file.toPath(), uri.getLastPathSegment().getBytes());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      } catch (java.io.IOException e) {
        // The IOException is rewrapped because openFile may declare only FileNotFoundException.
        throw new java.io.FileNotFoundException(e.toString());
      }
    }
    public String getType(Uri uri) { return null; }
    public Uri insert(Uri uri, ContentValues v) { return null; }
    public int delete(Uri uri, String s, String[] a) { return 0; }
    public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  private static Intent shared(String name) {
    // appendPath percent-encodes "/", so "../c.epub" stays one path segment instead of climbing a
    // level in the URI.
    return new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("content").authority("shared").appendPath(name).build());
  }

  @Test
  public void sharedFilesAreCopiedIntoFilesButNotOutOfIt() throws Exception {
    Robolectric.setupContentProvider(Shared.class, "shared");
    File files = RuntimeEnvironment.getApplication().getFilesDir();
    AppHost app = AppHost.launch(shared("a.epub"));
    // The file must land directly in getFilesDir under its display name.
    assertEquals("a.epub", new String(Files.readAllBytes(new File(files, "a.epub").toPath())));
    app.controller.newIntent(shared("b.pdf"));
    assertEquals("b.pdf", new String(Files.readAllBytes(new File(files, "b.pdf").toPath())));
    // A display name containing ".." must not create a file beside the files directory.
    app.controller.newIntent(shared("../c.epub"));
    assertFalse(new File(files.getParentFile(), "c.epub").exists());
  }

  @Test
  public void storageMovesLegacyBooksAndUsesSharedStorageWhenMounted() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    // The legacy folder is "Books" with a capital B, seeded before init, and init is expected to
    // move x.epub into the lowercase "books" folder.
    File legacy = new File(context.getFilesDir(), "Books/x.epub");
    assertTrue(legacy.getParentFile().mkdirs() && legacy.createNewFile());
    StorageUtil.init(context);
    assertEquals(new File(context.getFilesDir(), "books").getPath(), StorageUtil.getBooksPath());
    assertTrue(new File(StorageUtil.getBooksPath(), "x.epub").exists());
    // A second init after mounting must point audiobooks at external storage and create that
    // folder.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    StorageUtil.init(context);
    assertEquals(new File(Environment.getExternalStorageDirectory(), "Audiobooks").getPath(), StorageUtil.getAudioBooksPath());
    assertTrue(new File(StorageUtil.getAudioBooksPath()).isDirectory());
  }
}
