/*
 * Builds player_api.php and xmltv.php URLs with URL-encoded credentials and runs the requests on a
 * shared cached thread pool. Results come back either as CompletableFutures or, for the stream
 * methods, as synchronous chunks handed to a ListCallback. Every request goes through connect,
 * which records the connection in openConnections so cancelRequests can disconnect them all.
 * fetchText and the guide stream's close remove their connection when done. getAccountInfo stores
 * the reply in authInfo, which InfoFetcher may read.
 */
package api;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Client of an Xtream Codes panel: player_api.php (account, categories, stream lists, series and film
 * details), xmltv.php (guide) and the stream URLs built from the account.
 */
public class XtreamClient {
    private static final String TAG = "IdAPI";
    /**
     * One pool shared by every instance; its threads are created on demand and reused.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * streamList uses the same chunk size for channels and films.
     */
    private static final int SERIES_CHUNK = 500;

    public final String baseUrl;
    public final String username;
    public final String password;
    /** The last account reply (user_info, server_info), kept so series requests can send its token. */
    public volatile JSONObject authInfo;
    /**
     * Copy-on-write, so cancelRequests can iterate while worker threads add and remove
     * connections.
     */
    private final List<HttpURLConnection> openConnections = new CopyOnWriteArrayList<>();

    public XtreamClient(String baseUrl, String username, String password) {
        String base = baseUrl == null ? "" : baseUrl.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        this.baseUrl = base;
        this.username = username;
        this.password = password;
    }

    /** Lists are inserted in batches of this size, smaller when memory is short. */
    public static int getAdaptiveBatchSize() {
        // For example, a 100 MB heap gives 250, 192 MB gives 500, and 512 MB gives 1000.
        long maxMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        return maxMb < 128 ? 250 : maxMb < 256 ? 500 : 1000;
    }

    public static HttpURLConnection openConnection(String url, int timeoutMs, Map<String, String> headers, String action) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setInstanceFollowRedirects(true);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // getResponseCode sends the request and blocks until the status arrives. A 407 status
        // throws ProxyAuthException, any other status of 400 or more throws HttpStatusException,
        // and the connection is disconnected before either is thrown.
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_PROXY_AUTH) {
            connection.disconnect();
            throw new ProxyAuthException("HTTP_PROXY_AUTH " + action);
        }
        if (code >= 400) {
            connection.disconnect();
            throw new HttpStatusException(code, action);
        }
        return connection;
    }

    /**
     * A null action gives the bare account request that getAccountInfo uses.
     */
    private String apiUrl(String action) {
        StringBuilder url = new StringBuilder(baseUrl).append("/player_api.php?username=").append(encode(username))
                .append("&password=").append(encode(password));
        if (action != null) {
            url.append("&action=").append(action);
        }
        return url.toString();
    }

    /**
     * A null value is sent as an empty string. URLEncoder turns spaces into "+", which is correct
     * for query strings.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private HttpURLConnection connect(String url, String action) throws IOException {
        return connect(url, action, true);
    }

    private HttpURLConnection connect(String url, String action, boolean gzip) throws IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json, text/plain, */*");
        // The only caller passing false is the guide retry; in all other cases gzip is requested,
        // and body decodes only when the server's Content-Encoding says gzip.
        headers.put("Accept-Encoding", gzip ? "gzip" : "identity");
        headers.put("User-Agent", "StreamPlayer/1.0");
        HttpURLConnection connection = openConnection(url, 30000, headers, action);
        // The connection is registered only after openConnection succeeds, so a failing status
        // never enters the list.
        openConnections.add(connection);
        return connection;
    }

    private static InputStream body(HttpURLConnection connection) throws IOException {
        InputStream in = new BufferedInputStream(connection.getInputStream());
        String encoding = connection.getContentEncoding();
        // The check ignores case and matches "gzip" anywhere in the header.
        return encoding != null && encoding.toLowerCase().contains("gzip") ? new GZIPInputStream(in) : in;
    }

    private String fetchText(String action) throws IOException {
        HttpURLConnection connection = connect(apiUrl(action), action);
        try (InputStream in = body(connection)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The text is trimmed so the startsWith("[") and startsWith("{") checks ignore
            // surrounding whitespace.
            return out.toString("UTF-8").trim();
        } finally {
            // Runs even when the read fails or is cut off by cancelRequests, so no connection
            // stays registered.
            openConnections.remove(connection);
            connection.disconnect();
        }
    }

    private CompletableFuture<JSONArray> fetchArray(String action) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String text = fetchText(action);
                // Panels answer an empty list as [], {} or nothing.
                return text.startsWith("[") ? new JSONArray(text) : new JSONArray();
            } catch (Exception e) {
                Log.e(TAG, "Request " + action + " failed", e);
                // The error is logged and wrapped so the future completes exceptionally.
                throw new CompletionException(e);
            }
        }, EXECUTOR);
    }

    /** The account reply (user_info with status, exp_date, auth; server_info); kept in authInfo. */
    public CompletableFuture<JSONObject> getAccountInfo() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String text = fetchText(null);
                // A reply that is not an object gives an empty object, and that empty object still
                // replaces authInfo.
                JSONObject info = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
                authInfo = info;
                return info;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, EXECUTOR);
    }

    public CompletableFuture<JSONObject> authenticate() {
        return getAccountInfo();
    }

    public CompletableFuture<JSONObject> connectAsync() {
        return getAccountInfo();
    }

    public CompletableFuture<JSONArray> getLiveCategories() {
        return fetchArray("get_live_categories");
    }

    public CompletableFuture<JSONArray> getVodCategories() {
        return fetchArray("get_vod_categories");
    }

    public CompletableFuture<JSONArray> getSeriesCategories() {
        return fetchArray("get_series_categories");
    }

    public CompletableFuture<JSONArray> getLiveStreams() {
        return fetchArray("get_live_streams");
    }

    public CompletableFuture<JSONArray> getVodStreams() {
        return fetchArray("get_vod_streams");
    }

    public CompletableFuture<JSONArray> getSeries() {
        return fetchArray("get_series");
    }

    public CompletableFuture<JSONObject> getSeriesInfo(int seriesId) {
        // InfoFetcher uses kind 0 for series here and kind 1 for films below; a result that is not
        // a JSONObject fails the future in the cast.
        return CompletableFuture.supplyAsync(new InfoFetcher(this, seriesId, 0), EXECUTOR).thenApply(JSONObject.class::cast);
    }

    public CompletableFuture<JSONObject> fetchFilmInfo(int vodId) {
        return CompletableFuture.supplyAsync(new InfoFetcher(this, vodId, 1), EXECUTOR).thenApply(JSONObject.class::cast);
    }

    /** Reads get_series and hands the series to the callback in chunks, with the number delivered so far. */
    public void streamSeries(ListCallback callback) throws IOException {
        // Runs on the caller's thread. A chunk is sent at every 500 objects and at the last index,
        // and the count passed is i + 1, which includes skipped non-object entries; 1200 items
        // give calls at 500, 1000 and 1200. An empty array gives no call.
        try {
            String text = fetchText("get_series");
            JSONArray series = text.startsWith("[") ? new JSONArray(text) : new JSONArray();
            java.util.ArrayList<Object> chunk = new java.util.ArrayList<>();
            for (int i = 0; i < series.length(); i++) {
                JSONObject item = series.optJSONObject(i);
                if (item != null) {
                    chunk.add(item);
                }
                if (chunk.size() == SERIES_CHUNK || i == series.length() - 1) {
                    callback.onListResult(chunk, HttpURLConnection.HTTP_OK, i + 1);
                    chunk = new java.util.ArrayList<>();
                }
            }
        } catch (org.json.JSONException e) {
            // JSON parse errors are rethrown as IOException.
            throw new IOException(e);
        }
    }

    /** The XMLTV guide of the account (gzip decoded when the server sends it so). */
    public CompletableFuture<InputStream> getEpgStream() {
        return epgStream(true);
    }

    /** The guide asked for without compression, after a corrupt gzip stream. */
    public CompletableFuture<InputStream> fetchPlainEpgStream() {
        return epgStream(false);
    }

    private CompletableFuture<InputStream> epgStream(boolean gzip) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // This connection is not released here, because ownership passes to the returned
                // stream.
                HttpURLConnection connection = connect(baseUrl + "/xmltv.php?username=" + encode(username) + "&password=" + encode(password), "xmltv", gzip);
                try {
                    // Closing the wrapper releases the connection, so the caller must close it;
                    // until then the connection stays registered.
                    return new FilterInputStream(body(connection)) {
                        @Override
                        public void close() throws IOException {
                            try {
                                super.close();
                            } finally {
                                openConnections.remove(connection);
                                connection.disconnect();
                            }
                        }
                    };
                } catch (IOException e) {
                    // GZIPInputStream reads its header in its constructor, so a bad gzip body can
                    // fail here; the connection is released at once.
                    openConnections.remove(connection);
                    connection.disconnect();
                    throw e;
                }
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, EXECUTOR);
    }

    public String buildLiveStreamUrl(int streamId) {
        // Spaces encoded as "+" would stay literal in a path, so they become %20: "my user"
        // becomes "my+user" and then "my%20user".
        return baseUrl + "/live/" + encode(username).replace("+", "%20") + "/" + encode(password).replace("+", "%20") + "/" + streamId + ".ts";
    }

    public String buildVodStreamUrl(int streamId) {
        return baseUrl + "/movie/" + encode(username).replace("+", "%20") + "/" + encode(password).replace("+", "%20") + "/" + streamId + ".mp4";
    }

    /** Stops the requests under way: their reads fail and the waiting futures complete exceptionally. */
    public void cancelRequests() {
        // Disconnecting from another thread makes the blocked reads throw, which fails the pending
        // futures and the stream calls.
        for (HttpURLConnection connection : openConnections) {
            connection.disconnect();
        }
        openConnections.clear();
    }

    /** Reads get_live_streams and hands the channels to the callback in chunks, like streamSeries (content update). */
    public void streamLiveStreams(ListCallback callback) throws IOException {
        streamList("get_live_streams", callback);
    }

    /** Reads get_vod_streams and hands the films to the callback in chunks, like streamSeries (content update). */
    public void streamVodStreams(ListCallback callback) throws IOException {
        streamList("get_vod_streams", callback);
    }

    /**
     * Uses the same chunking and count as streamSeries.
     */
    private void streamList(String action, ListCallback callback) throws IOException {
        try {
            String text = fetchText(action);
            JSONArray items = text.startsWith("[") ? new JSONArray(text) : new JSONArray();
            java.util.ArrayList<Object> chunk = new java.util.ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    chunk.add(item);
                }
                if (chunk.size() == SERIES_CHUNK || i == items.length() - 1) {
                    callback.onListResult(chunk, HttpURLConnection.HTTP_OK, i + 1);
                    chunk = new java.util.ArrayList<>();
                }
            }
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }
}
