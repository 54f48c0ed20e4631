/*
 * Performs blocking GET requests with HttpURLConnection and returns the body either as text or as
 * an object decoded from JSON. The typed get delegates to the string get, which opens the
 * connection through getConnection, checks the status and always disconnects in a finally block.
 */
package com.dianping.lion.client.util.http;

import com.dianping.lion.client.util.FileUtils;
import com.dianping.lion.client.util.JsonUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    /**
     * Returns the aggregated response body as a string.
     */
    public static String get(String url) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = getConnection(url, "GET");
            // Any status other than exactly 200, including other 2xx codes, becomes an IOException
            // carrying the code, reason phrase and error body read as UTF-8.
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
                String message = FileUtils.readFrom(connection.getErrorStream(), "UTF-8");
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage()
                        + (message == null ? "" : " " + message));
            }
            return FileUtils.readFrom(connection.getInputStream(), "UTF-8");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static <T> T get(String url, Class<T> clazz) throws IOException {
        String result = get(url);
        return JsonUtils.fromJson(result, clazz);
    }

    public static HttpURLConnection getConnection(String url, String method)
            throws IOException {
        URL getUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) getUrl.openConnection();
        // Both timeouts are in milliseconds, so a stalled connect or read fails after about three
        // seconds.
        connection.setReadTimeout(3000);
        connection.setConnectTimeout(3000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept-Charset", "utf-8");
        return connection;
    }

}
