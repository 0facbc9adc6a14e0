package com.allania.host.sideload;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.allania.host.util.FileUtils;

import java.io.File;
import java.io.InputStream;

public class SideLoadManager {

    private Context context;

    public SideLoadManager(Context context) {
        this.context = context;
    }

    /**
     * Reads DISPLAY_NAME from the first row the provider returns; the name is null when that
     * column is absent.
     */
    private String getContentName(ContentResolver resolver, Uri uri){
        Cursor cursor = resolver.query(uri, null, null, null, null);
        cursor.moveToFirst();
        String name = null;

        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (nameIndex >= 0) {
            name = cursor.getString(nameIndex);
        }
        cursor.close();
        return name;
    }

    public void importData(Uri uri){
        /** Provider content only */
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            // The stream is closed however the import ends; InputStreamToFile leaves it open.
            try (InputStream stream = resolver.openInputStream(uri)) {
                if (stream == null) return;
                /** Get sideload filename */
                String sideLoadFile = getContentName(resolver, uri);

                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String filesPath = packageInfo.applicationInfo.dataDir + "/files";
                // Both paths are canonicalized, so ".." segments and symlinks resolve before the
                // prefix check. A name like "../x" lands in dataDir and is refused. The trailing
                // separator also rejects the base itself and siblings such as "files2".
                File baseDir = new File(filesPath).getCanonicalFile();
                File targetFile = new File(filesPath + "/" + sideLoadFile).getCanonicalFile();
                if (!targetFile.getPath().startsWith(baseDir.getPath() + File.separator)) {
                    return;
                }
                FileUtils.InputStreamToFile(stream, targetFile.getPath());
            } catch (Exception error){
                Log.e("SIDELOADMANAGER", error.getMessage());
            }
        }
    }
}
