/*
 * Builds paths under the app's folder on external storage and copies streams for downloads and
 * unpacking.
 */
package org.dorvonor.gfapplib.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    public static String getExternalPath(String relative) {
        // relative is appended as it is: "pdf/ab.zip" gives <external>/freebook/pdf/ab.zip, and ""
        // gives the folder itself with a trailing slash.
        return Environment.getExternalStorageDirectory().getPath() + "/freebook/" + relative;
    }

    public static boolean createPath(String path) {
        // Returns false both on failure and when the folder already exists.
        return new File(path).mkdirs();
    }

    /**
     * Copies in to out and closes both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.close();
        in.close();
    }
}
