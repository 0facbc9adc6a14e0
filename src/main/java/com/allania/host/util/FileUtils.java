/*
 * Copies an input stream into a file at the given path, reading in 1024-byte chunks until the
 * stream reports end of data.
 */
package com.allania.host.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileUtils {

    public static void InputStreamToFile(InputStream src, String path){
        OutputStream out = null;

        try {
            // FileOutputStream creates or truncates the file, so the parent directory must already
            // exist.
            out = new FileOutputStream(new File(path));
            byte[] buffer = new byte[1024];
            int length;
            while ((length = src.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }

        }catch (Exception ex){
            // Any open, read or write failure is only logged; the method returns normally and may
            // leave a partial file.
            Log.e("FILEUTILS", "InputStreamToFile exception: " + ex.getMessage());
        }finally {
            // The output is closed even after a failure; src is not closed here, so the caller
            // keeps ownership of it.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                    Log.e("FILEUTILS", "InputStreamToFile could not close: " + ex.getMessage());
                }
            }
        }
    }
}
