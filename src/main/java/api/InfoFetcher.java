/*
 * Fetches JSON details for one item from the client's player_api.php endpoint and returns them as
 * a parsed JSONObject. The series path first makes sure the shared client holds auth info, calling
 * authenticate().get() once and storing the result on the client, then sends a Bearer token taken
 * from user_info.auth when one is present. The VOD path skips both steps. Each path builds the
 * URL, opens it through XtreamClient.openConnection, reads the body line by line, parses it and
 * disconnects. Any failure is logged and rethrown as a RuntimeException, because Supplier.get
 * cannot throw checked exceptions.
 */
package api;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

// Mode 0 fetches series info, any other mode fetches VOD info.
public final class InfoFetcher implements Supplier {
    public final int mode;
    public final XtreamClient client;
    /**
     * Sent as series_id or vod_id, depending on mode.
     */
    public final int itemId;

    /**
     * Argument order is client, item id, then mode.
     */
    public InfoFetcher(XtreamClient xtreamClient, int i, int i2) {
        this.mode = i2;
        this.client = xtreamClient;
        this.itemId = i;
    }

    @Override
    public final Object get() {
        Exception e;
        switch (this.mode) {
            case 0:
                XtreamClient c = this.client;
                // Auth info is fetched lazily and cached on the client, so later series fetches
                // through the same client skip this call.
                if (c.authInfo == null) {
                    try {
                        c.authInfo = (JSONObject) c.authenticate().get();
                    } catch (Exception e2) {
                        Log.e("IdAPI", "Échec de l'authentification pour getSeriesInfo", e2);
                        // An authentication failure aborts the fetch before any request is built.
                        throw new RuntimeException(e2);
                    }
                }
                // Username and password are URI-encoded so characters such as & or spaces can't
                // break the query string; the item id fills %d.
                String format = String.format("%s/player_api.php?username=%s&password=%s&action=get_series_info&series_id=%d", c.baseUrl, android.net.Uri.encode(c.username), android.net.Uri.encode(c.password), Integer.valueOf(this.itemId));
                try {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json, text/plain, */*");
                    headers.put("User-Agent", "StreamPlayer/1.0");
                    JSONObject authInfo = c.authInfo;
                    if (authInfo != null) {
                        try {
                            // getJSONObject throws JSONException when user_info is missing; that
                            // is only logged, so the request still goes out without Authorization.
                            // An empty auth string skips the header too.
                            String token = authInfo.getJSONObject("user_info").optString("auth", "");
                            if (!token.isEmpty()) {
                                headers.put("Authorization", "Bearer " + token);
                            }
                        } catch (JSONException e3) {
                            Log.e("IdAPI", "Erreur lors de la lecture du token d'authentification", e3);
                        }
                    }
                    HttpURLConnection connection = XtreamClient.openConnection(format, 30000, headers, "get_series_info");
                    JSONObject result;
                    try {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        try {
                            StringBuilder sb = new StringBuilder();
                            // Line breaks are dropped while joining, which is harmless for JSON
                            // because raw newlines are only whitespace between tokens.
                            while (true) {
                                String readLine = bufferedReader.readLine();
                                if (readLine == null) {
                                    break;
                                }
                                sb.append(readLine);
                            }
                            result = new JSONObject(sb.toString());
                        } catch (Throwable th) {
                            try {
                                bufferedReader.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                            throw th;
                        }
                        bufferedReader.close();
                    } catch (Throwable failure) {
                        connection.disconnect();
                        throw failure;
                    }
                    connection.disconnect();
                    return result;
                } catch (Exception e4) {
                    e = e4;
                    Log.e("IdAPI", "Exception lors de l'appel API", e);
                    throw new RuntimeException(e);
                }
            // Repeats the read-and-parse steps of the series path, but without authenticating
            // first or adding an Authorization header.
            default:
                Object[] args = {this.client.baseUrl, android.net.Uri.encode(this.client.username), android.net.Uri.encode(this.client.password), Integer.valueOf(this.itemId)};
                String format2 = String.format("%s/player_api.php?username=%s&password=%s&action=get_vod_info&vod_id=%d", args);
                try {
                    HashMap<String, String> headers2 = new HashMap<>();
                    headers2.put("Accept", "application/json, text/plain, */*");
                    headers2.put("User-Agent", "StreamPlayer/1.0");
                    HttpURLConnection connection2 = XtreamClient.openConnection(format2, 30000, headers2, "get_vod_info");
                    JSONObject result2;
                    try {
                        BufferedReader bufferedReader2 = new BufferedReader(new InputStreamReader(connection2.getInputStream()));
                        try {
                            StringBuilder sb2 = new StringBuilder();
                            while (true) {
                                String readLine2 = bufferedReader2.readLine();
                                if (readLine2 == null) {
                                    break;
                                }
                                sb2.append(readLine2);
                            }
                            result2 = new JSONObject(sb2.toString());
                        } catch (Throwable th3) {
                            try {
                                bufferedReader2.close();
                            } catch (Throwable th4) {
                                th3.addSuppressed(th4);
                            }
                            throw th3;
                        }
                        bufferedReader2.close();
                    } catch (Throwable failure2) {
                        connection2.disconnect();
                        throw failure2;
                    }
                    connection2.disconnect();
                    return result2;
                } catch (Exception e5) {
                    e = e5;
                    Log.e("IdAPI", "Exception lors de l'appel API", e);
                    throw new RuntimeException(e);
                }
        }
    }
}
