/*
 * Opens every HTTP connection the app makes, rewriting the URL when a server property is set and
 * applying the same timeouts. get wraps a whole request in a ResponseInfo and never throws on I/O
 * failure, while open hands the raw connection to callers that stream the body themselves.
 */
package org.dorvonor.freebook.utils;

import org.dorvonor.ResponseInfo;
import org.dorvonor.gfapplib.utils.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    /**
     * Milliseconds, used for the connect timeout and for each read.
     */
    private static final int TIMEOUT = 10000;

    /**
     * With the system property freebook.server set, https://a.example/b is fetched as
     * <server>/a.example/b; unset, as on a phone, URLs stay as they are.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("freebook.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        return server + "/" + url.substring(url.indexOf("://") + 3);
    }

    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    /**
     * The body is read for status 200 only; status 0: no answer.
     */
    public static ResponseInfo get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            int status = connection.getResponseCode();
            if (status != 200) {
                // No body is read for other statuses, so callers get null and must check the
                // status first.
                return new ResponseInfo(status, null);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // copy closes both the connection's stream and the byte stream when it is done.
            FileUtil.copy(connection.getInputStream(), body);
            return new ResponseInfo(status, body.toByteArray());
        } catch (IOException e) {
            // Refused connections, timeouts and failed reads all become status 0.
            return new ResponseInfo(0, null);
        } finally {
            if (connection != null) {
                // Runs on every return path, including the early one for statuses other than 200.
                connection.disconnect();
            }
        }
    }
}
