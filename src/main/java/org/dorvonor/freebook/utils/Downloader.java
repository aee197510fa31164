/*
 * Streams one URL into a file on a background thread through HttpUtil.open, so the server prefix
 * and timeouts apply here too. The listener hears every change of whole percent and then one
 * downloadDone, both on the worker thread, so a listener that updates views must pass the work to
 * the UI thread itself.
 */
package org.dorvonor.freebook.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public class Downloader {

    /**
     * Worker thread: saves url to path, telling the listener each new percent, then the end. No
     * caller sends headers.
     */
    public static void download(final String url, final Map<String, String> headers, final String path, final DownloadListener listener) {
        new Thread() {
            public void run() {
                boolean isok = false;
                try {
                    HttpURLConnection connection = HttpUtil.open(url);
                    if (connection.getResponseCode() == 200) {
                        // getContentLength is -1 when the server sends no length; every progress
                        // value is then 0, so only one update is sent.
                        long length = connection.getContentLength();
                        InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(path);
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        // Starts at -1 so the first read always reports, even at 0%.
                        int last = -1;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            // Whole percent of bytes so far: 4096 of 10000 bytes gives 40; done *
                            // 100 is computed as a long, so large files do not overflow it.
                            int progress = length > 0 ? (int) (done * 100 / length) : 0;
                            if (progress != last) {
                                listener.updateProgress(progress);
                                last = progress;
                            }
                        }
                        out.close();
                        in.close();
                        isok = true;
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Sent on every path: true only after a 200 body is fully written, false when the
                // status is not 200 or any I/O step fails; the name passed is always the target
                // path.
                listener.downloadDone(isok, path);
            }
        }.start();
    }
}
