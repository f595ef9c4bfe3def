/*
 * Runs an HTTP GET on a background thread and delivers the response body, or an error description,
 * on the main thread. Every fetchData call is queued on the same single-thread executor, so
 * requests from one instance run one at a time in submission order. Each call ends in exactly one
 * callback, onSuccess or onError. For HTTPS, RTXSSLCerts.setUpTrustManager receives the flag fixed
 * at construction.
 */
package com.renvavo.w.a.v.e.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class NetworkRequest {
    /**
     * A single thread serializes requests; the handler bound to the main looper carries results
     * back to the UI thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final boolean allowAllSSLCerts;

    public NetworkRequest() {
        this(false);
    }

    public NetworkRequest(boolean allowAllSSLCerts) {
        this.allowAllSSLCerts = allowAllSSLCerts;
    }

    public void fetchData(String urlString, NetworkCallback callback) {
        Log.d("MYTAG**", "fetchData start ");
        executor.execute(() -> {
            HttpURLConnection conn = null;
            BufferedReader reader = null;

            String responseText = null;
            Exception error = null;

            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/json");

                conn.setInstanceFollowRedirects(true);
                // Connecting may take up to 5 seconds and each read up to 10 seconds; a timeout is
                // thrown, caught below and reported through onError.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);

                if (conn instanceof HttpsURLConnection) {
                    HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                    RTXSSLCerts.setUpTrustManager(httpsConn, allowAllSSLCerts);
                }

                int responseCode = conn.getResponseCode();
                // Only 200 counts as success; any other code, for example 404, is reported as
                // "HTTP Error: 404".
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream())
                    );

                    StringBuilder result = new StringBuilder();
                    String line;

                    // readLine drops line terminators, so a multi-line body is joined into one
                    // string with no newlines.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    responseText = result.toString();

                } else {
                    error = new Exception("HTTP Error: " + responseCode);
                }

            } catch (Exception e) {
                error = e;
            } finally {
                // Runs on success and failure alike, so the stream is closed and the connection
                // released before the callback is posted.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ignored) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Copied into effectively final locals because the lambda posted below may only
            // capture values like these.
            Exception finalError = error;
            String finalText = responseText;
            handler.post(() -> {
                if (finalError == null) {
                    callback.onSuccess(finalText);
                } else {
                    // The error text is the exception's toString, so it carries the class name,
                    // for example "java.lang.Exception: HTTP Error: 500".
                    callback.onError(finalError.toString());
                }
            });
        });
    }
}
