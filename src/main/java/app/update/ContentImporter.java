/*
 * Imports one user's playlist from the XtreamClient into AppDatabase. Live channels, films and
 * series are each streamed through handler objects; films and series fall back to a full list
 * download when the stream fails or returns nothing. Items are compared against stored content
 * hashes, saved in batches inside database transactions, and then pruned of the ids the server no
 * longer returns. The guide is downloaded to a per-playlist XML cache file, parsed with
 * XmlPullParser inside a window of seven days either side of now, filtered by matchesEpgChannel,
 * and inserted in batches on dbExecutor, through a staging table that is promoted at the end when
 * staging is enabled. Stream handlers and fallbacks share the caller's lists, sets and one-element
 * int arrays used as mutable counters, and EPG cache validity lives in SharedPreferences keyed by
 * playlist id.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import com.myapp.wave.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.ContentHashDao;
import api.XtreamClient;
import logging.DebugLog;
import app.tasks.ProgressCallback;
import stringutil.KeyBuilder;
import app.iptv.util.NetworkUtils;
import app.iptv.util.UrlUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import android.os.SystemClock;
import app.iptv.util.DateUtils;
import app.iptv.util.IptvUtils;
import app.iptv.util.ManualUpdateState;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.entity.ContentHashEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import java.util.Date;
import java.util.Iterator;
import org.json.JSONException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import app.iptv.util.EpgTimeUtils;
import app.progress.ProgressThrottle;
import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Update logic for one playlist's content: series refresh, EPG stream and date helpers,
 * and EPG cache handling.
 */
/**
 * IPTV content importer: downloads and parses the EPG into the database.
 * Emits progress via ProgressReporter.
 */
/**
 * Moteur d'import et de synchronisation du contenu.
 * - Films (VOD) par streaming, avec repli sur un import complet
 * - Nettoyage des films obsolètes
 */
public final class ContentImporter {
    // Garantit qu'un seul avertissement de tvgId non correspondant est journalisé
    public final AtomicBoolean running = new AtomicBoolean(false);

    // tvgIds normalisés par playlist
    public final ConcurrentHashMap<Long, Set<String>> hashCache = new ConcurrentHashMap<>();

    /**
     * Passed with every guide batch to IptvUtils.insertEpgPrograms in saveEpgEntries; no other
     * method here reads it. Being volatile, a write from another thread is seen by the next batch.
     */
    public volatile boolean active = true;

    public final Context context;

    public final AppDatabase database;

    public final XtreamClient client;

    public final long userId;

    public final long playlistId;

    /**
     * Runs the guide batches that updateEpgChunked hands off while it keeps parsing; parsing
     * limits how many are outstanding through its own pending counter.
     */
    public final ExecutorService dbExecutor;

    public ContentImporter(Context context0, AppDatabase appDatabase0, XtreamClient xtreamClient0, long userId, long playlistId, ExecutorService executorService0) {
        this.context = context0;
        this.database = appDatabase0;
        this.client = xtreamClient0;
        this.userId = userId;
        this.playlistId = playlistId;
        // A null executor is replaced by a fixed pool of two threads built here. The log line
        // records which of the two cases applied.
        this.dbExecutor = executorService0 == null ? Executors.newFixedThreadPool(2) : executorService0;
        DebugLog.appendAndLog(
                KeyBuilder.builderWithLong(
                                userId,
                                "✅ UpdateServiceLogic créé - userId=",
                                ", playlistId=")
                        .append(playlistId)
                        .append(", dbExecutor="),
                executorService0 == null ? "default" : "injected",
                "UpdateServiceLogic");
    }

    /**
     * Copies byte for byte through a 16 KiB buffer; FileOutputStream truncates or creates the
     * target. Both streams are closed by try-with-resources even when a read or write throws, and
     * the IOException reaches the caller.
     */
    public static void copyFile(File from, File to) throws IOException {
        try (FileInputStream in = new FileInputStream(from); FileOutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[16384];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        }
    }

    // Removes stale orphaned content hashes with chunked deletion
    public static void deleteObsoleteHashes(ContentHashDao dao, String type, long userId, long playlistId, ArrayList remote_ids) {
        // An empty list means no id is kept, so every stored hash of this type for the user and
        // playlist is dropped in one call. The callers here only pass non-empty lists.
        if (remote_ids.isEmpty()) {
            dao.deleteAllHashes(userId, playlistId, type);
            return;
        }
        // The stored ids that were not received are deleted 900 at a time: a NOT IN per chunk of
        // kept ids would delete the hashes kept by the other chunks.
        HashSet<String> kept = new HashSet<>();
        // The incoming list is raw, so both sides are compared through String.valueOf; Integer 42
        // and a stored key 42 both become "42".
        for (Object id : remote_ids) kept.add(String.valueOf(id));
        ArrayList<Integer> obsolete = new ArrayList<>();
        // The set of stored ids comes from dao.getHashes, so this loads the whole hash table for
        // the type, whatever the size of the caller's map.
        for (Integer id : dao.getHashes(userId, playlistId, type).keySet()) {
            if (!kept.contains(String.valueOf(id))) obsolete.add(id);
        }
        int offset = 0;
        while (offset < obsolete.size()) {
            // Obsolete ids are cut into slices of 900. With 2000 obsolete ids the slices cover
            // 0–899, 900–1799 and 1800–1999, so three delete calls of 900, 900 and 200 ids.
            int chunkSize = 900;
            int nextIndex = Math.min(offset + chunkSize, obsolete.size());
            List<Integer> chunk = obsolete.subList(offset, nextIndex);
            try {
                dao.deleteHashesIn(type, userId, playlistId, chunk);
                int chunkNumber = (offset / chunkSize) + 1;
                // Ceiling division for the log: (2000 + 899) / 900 = 3 chunks.
                int totalChunks = (obsolete.size() + chunkSize - 1) / chunkSize;
                Log.v("UpdateServiceLogic", String.format("Hash obsolètes supprimés pour %s - chunk %d/%d (%d IDs)", type, chunkNumber, totalChunks, chunk.size()));
            } catch (Exception e) {
                // A failed chunk is only logged. The offset still advances, so the later chunks
                // are deleted and only the failed chunk's hashes stay behind.
                int chunkNumber = (offset / chunkSize) + 1;
                Log.e("UpdateServiceLogic", String.format("Erreur lors de la suppression des hash obsolètes pour %s (chunk %d)", type, chunkNumber), e);
            }
            offset += chunkSize;
        }
    }

    /**
     * Returns the trimmed category_id or null. Null is returned for a null object, a missing key,
     * a blank value, or the text "null" in any case. For example " 12 " gives "12" and "NULL"
     * gives null. Callers use null to mean no category: such items are skipped during grouping and
     * saving.
     */
    public static String getCategoryId(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        String raw = obj.optString("category_id", null);
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        // A JSON null read through optString can surface as the text "null", so it is treated like
        // a missing id.
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) {
            return null;
        }
        return trimmed;
    }

    /**
     * True when the trimmed, lower-cased name contains "dummy" anywhere. For example "Dummy
     * Channel" and "my_dummy_feed" match, and null returns false. Both the channel-id and title
     * checks of matchesEpgChannel use this.
     */
    public static boolean isDummy(String name) {
        if (name == null) {
            return false;
        }
        return name.trim().toLowerCase(Locale.ROOT).contains("dummy");
    }

    /**
     * Opens the guide URL through NetworkUtils.openStream, passing follow through unchanged. It
     * tries at most twice. An empty or null URL fails at once with an IOException, and any other
     * failure ends in the last IOException being thrown.
     */
    public static InputStream openEpgStream(String rawUrl, boolean follow) throws IOException {
        if (TextUtils.isEmpty(rawUrl)) {
            throw new IOException("Empty EPG URL");
        }
        IOException last = null;
        String current = rawUrl;
        // Attempt 0 uses the URL as given. Attempt 1 only runs when the first failed on an https
        // URL that UrlUtils.downgradeToHttp actually changed.
        for (int attempt = 0; attempt <= 1; attempt++) {
            try {
                return NetworkUtils.openStream(current, 15000, 30000, follow);
            } catch (IOException e) {
                last = e;
                // Single HTTPS→HTTP fallback on the first failure
                if (attempt == 0 && current.toLowerCase(Locale.ROOT).startsWith("https://")) {
                    String httpUrl = UrlUtils.downgradeToHttp(current);
                    // If the downgrade returns the same string, retrying would repeat the same
                    // request, so the loop breaks instead.
                    if (!TextUtils.equals(httpUrl, current)) {
                        Log.d("UpdateServiceLogic", "Fallback HTTPS→HTTP (Logic) pour EPG: " + UrlUtils.maskCredentials(current) + " -> " + UrlUtils.maskCredentials(httpUrl));
                        current = httpUrl;
                        continue;
                    }
                }
                break;
            }
        }
        // Every path out of the loop without a stream has recorded a failure, so the caller gets
        // the error of the last attempt: the http one when the fallback ran.
        if (last != null) {
            throw last;
        }
        return null;
    }

    /**
     * Reads an XMLTV timestamp whose first 14 characters are yyyyMMddHHmmss, optionally followed
     * by an offset, and returns UTC epoch milliseconds. Input shorter than 14 characters, or any
     * parse error, yields 0. A stop time of 0 falls before the guide window in updateEpgChunked,
     * so that programme is skipped as old.
     */
    public static long parseEpgDate(String str) {
        if (str == null || str.length() < 14) {
            return 0L;
        }
        try {
            int year = Integer.parseInt(str.substring(0, 4));
            int month = Integer.parseInt(str.substring(4, 6)) - 1;
            int day = Integer.parseInt(str.substring(6, 8));
            int hour = Integer.parseInt(str.substring(8, 10));
            int min = Integer.parseInt(str.substring(10, 12));
            int sec = Integer.parseInt(str.substring(12, 14));

            // The digits are first read as if they were UTC. Any offset is then applied by moving
            // the result the opposite way.
            java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
            cal.set(year, month, day, hour, min, sec);
            cal.set(java.util.Calendar.MILLISECOND, 0);

            // Handle offset like +0100 or -0500
            if (str.length() >= 19 && (str.charAt(14) == '+' || str.charAt(14) == '-')) {
                String offsetStr = str.substring(14).trim().replace(":", "");
                if (offsetStr.length() >= 5) {
                    char sign = offsetStr.charAt(0);
                    int offH = Integer.parseInt(offsetStr.substring(1, 3));
                    int offM = Integer.parseInt(offsetStr.substring(3, 5));
                    int totalOffsetMin = offH * 60 + offM;
                    if (sign == '-') totalOffsetMin = -totalOffsetMin;
                    cal.add(java.util.Calendar.MINUTE, -totalOffsetMin);
                }
            } else if (str.length() >= 20 && (str.charAt(15) == '+' || str.charAt(15) == '-')) {
                String offsetStr = str.substring(15).trim().replace(":", "");
                if (offsetStr.length() >= 5) {
                    char sign = offsetStr.charAt(0);
                    int offH = Integer.parseInt(offsetStr.substring(1, 3));
                    int offM = Integer.parseInt(offsetStr.substring(3, 5));
                    int totalOffsetMin = offH * 60 + offM;
                    if (sign == '-') totalOffsetMin = -totalOffsetMin;
                    cal.add(java.util.Calendar.MINUTE, -totalOffsetMin);
                }
            } else if (str.length() >= 15 && (str.charAt(14) == 'Z' || str.endsWith("Z"))) {
                // Already in UTC
            }

            return cal.getTimeInMillis();
        } catch (Exception e) {
            // Bad digits or a malformed offset land here and return 0 instead of propagating.
            android.util.Log.w("UpdateServiceLogic", "Error parsing EPG date: " + str, e);
            return 0L;
        }
    }

    /**
     * Reads the text of the current element with nextText, which on success leaves the parser on
     * the element's end tag. On malformed content it counts the error in the shared counter, logs
     * the element name, moves one token forward, and returns an empty string. The EPG entry then
     * keeps "" for that field instead of failing the whole programme.
     */
    public static String readTextSafely(XmlPullParser xpp, String str, AtomicInteger errors) throws IOException {
        try {
            return xpp.nextText();
        } catch (XmlPullParserException e) {
            errors.incrementAndGet();
            Log.w("UpdateServiceLogic", "⚠️ [Logic] EPG Parsing - Texte invalide dans <" + str + ">, contenu ignoré.", e);
            // A failure while stepping forward is swallowed. The caller's loop then calls next()
            // and continues from wherever the parser stopped.
            try {
                // Skip token if error occurred
                xpp.nextToken();
            } catch (Exception ignored) {
            }
            // The empty string is also what updateEpgChunked stores as the description, so a bad
            // desc and an empty one look the same.
            return "";
        }
    }

    /**
     * Refreshes the series library and returns whether it finished without an unsafe state.
     * Categories are fetched first and turned into an id-to-name map. Then streamSeries feeds
     * SeriesStreamHandler, which shares every list, set and counter declared here. If the stream
     * throws or yields no ids, everything is reset and fallbackImportSeries downloads the full
     * list instead. Leftover entities are saved, then series missing from the server are deleted.
     * The deletion is refused when nothing was received but the library is not empty.
     */
    public final boolean updateSeries(ProgressCallback progress) {
        AppDatabase database = this.database;
        XtreamClient client = this.client;
        Context context = this.context;
        try {
            boolean useLru;
            Map existing;
            int[] added;
            int[] updated;
            int[] unchanged;
            int[] deleted;
            int[] processed;
            HashMap categoryNames;
            HashMap newHashes;
            HashSet processedKeys;
            HashSet remoteIds;
            ArrayList seriesToInsert;
            ArrayList seriesToUpdate;
            ArrayList hashesToSave;
            int batchSize;
            ContentHashDao dao;

            // Progress for series runs from 30 to 60. The error paths report 30 or 40.
            progress.onProgress(30, context.getString(R.string.update_series_preparation));
            JSONArray array = (JSONArray) client.getSeriesCategories().get();
            // Without categories no series can be grouped, so the whole update stops before
            // touching stored data.
            if (array == null) {
                progress.onProgress(30, context.getString(R.string.update_error_series_categories));
                return false;
            }
            categoryNames = new HashMap<>();
            // Categories whose id getCategoryId rejects are left out of the map. Series in those
            // categories are skipped later.
            for (int index = 0; index < array.length(); index++) {
                JSONObject jsonObject = array.getJSONObject(index);
                String categoryId = getCategoryId(jsonObject);
                if (categoryId != null) {
                    categoryNames.put(categoryId, jsonObject.optString("category_name", "Autres"));
                }
            }
            dao = database.getContentHashDao();
            int hashCount = dao.countHashes(this.userId, this.playlistId, "serie");
            Log.d("UpdateServiceLogic", "[Séries] Hash count total: " + hashCount);
            // Large hash tables go through an LRU-backed map to avoid running out of memory
            useLru = hashCount > 20000;
            if (useLru) {
                Log.d("UpdateServiceLogic", "[Séries] Utilisation cache LRU pour " + hashCount + " hashes (éviter OOM)");
                existing = new ContentHashMap(dao, "serie", this.userId, this.playlistId);
            } else {
                Log.d("UpdateServiceLogic", "[Séries] Chargement normal des " + hashCount + " hashes");
                existing = dao.getHashes(this.userId, this.playlistId, "serie");
            }
            // One-element arrays let the stream handler and the fallback increment counters that
            // this method reads afterwards.
            added = new int[]{0};
            updated = new int[]{0};
            unchanged = new int[]{0};
            deleted = new int[]{0};
            processed = new int[]{0};
            newHashes = new HashMap<>();
            processedKeys = new HashSet<>();
            seriesToInsert = new ArrayList<>();
            seriesToUpdate = new ArrayList<>();
            hashesToSave = new ArrayList<>();
            remoteIds = new HashSet<>();
            // The same batch size is used by the stream handler and by the fallback's chunking and
            // flush threshold.
            batchSize = XtreamClient.getAdaptiveBatchSize();
            Log.d("UpdateServiceLogic", "[Séries] Utilisation batch adaptatif: " + batchSize);

            boolean streamed;
            try {
                // The handler gets the same objects that the fallback would receive, so a
                // successful stream leaves its pending entities and received ids in these
                // collections.
                client.streamSeries(new SeriesStreamHandler(this, progress, categoryNames, existing, newHashes, processedKeys, remoteIds, seriesToInsert, seriesToUpdate, hashesToSave, added, updated, unchanged, processed, batchSize, dao, 0));
                streamed = true;
            } catch (Exception e) {
                Log.e("UpdateServiceLogic", "[Séries] Erreur lors du streaming Séries", e);
                streamed = false;
            }

            boolean fallbackDone;
            // The fallback runs when the stream threw, and also when it completed with no series
            // ids. An empty response must not be taken as the library being empty.
            if (streamed && !remoteIds.isEmpty()) {
                fallbackDone = false;
            } else {
                if (streamed && remoteIds.isEmpty()) {
                    Log.w("UpdateServiceLogic", "[Séries] Aucune donnée reçue via streaming - tentative fallback pour éviter une suppression accidentelle");
                }
                String retryMessage = context.getString(R.string.update_retry_series);
                progress.onProgress(40, retryMessage);
                // Clears everything the failed or empty stream may have collected, so that counts
                // and pending saves reflect only the fallback.
                seriesToInsert.clear();
                seriesToUpdate.clear();
                hashesToSave.clear();
                remoteIds.clear();
                deleted[0] = 0;
                unchanged[0] = 0;
                updated[0] = 0;
                added[0] = 0;
                processed[0] = 0;
                processedKeys.clear();
                newHashes.clear();

                Map reloaded;
                try {
                    // The hashes are read again instead of reusing the map from the stream
                    // attempt, so the fallback compares against what the table holds now. If the
                    // reload fails, an empty map makes every series look new, and each is sent to
                    // the insert list.
                    if (useLru) {
                        reloaded = new ContentHashMap(dao, "serie", this.userId, this.playlistId);
                    } else {
                        reloaded = dao.getHashes(this.userId, this.playlistId, "serie");
                    }
                } catch (Exception e) {
                    Log.w("UpdateServiceLogic", "[Séries] Impossible de recharger les hashes, fallback avec map vide", e);
                    reloaded = new HashMap<>();
                }

                // The argument roles follow the fallback's parameters: newHashes serves as the
                // category-key-to-group map, processedKeys as the set of group keys already
                // resolved, and remoteIds as the set of received series ids.
                fallbackDone = fallbackImportSeries(categoryNames, reloaded, newHashes, processedKeys, remoteIds, seriesToInsert, seriesToUpdate, hashesToSave, added, updated, unchanged, processed, batchSize, this.database, dao, progress, this.playlistId, this.userId);
                if (!fallbackDone) {
                    progress.onProgress(40, context.getString(R.string.update_error_series));
                    return false;
                }
            }

            if (fallbackDone) {
                Log.d("UpdateServiceLogic", "[Séries] Fallback get_series exécuté avec succès");
            }
            // Flushes what is left below the batch size. A save failure is only logged, and the
            // deletion step below still runs.
            if (!seriesToInsert.isEmpty() || !seriesToUpdate.isEmpty()) {
                AppDatabase db = this.database;
                try {
                    // DbSaveTask receives 2 here, as processSeries does for its series batches.
                    // Films pass 0 and channels pass 1.
                    db.runInTransaction(new DbSaveTask(seriesToInsert, db, seriesToUpdate, hashesToSave, dao, 2));
                } catch (Exception e) {
                    Log.e("UpdateServiceLogic", "[Séries] Erreur lors de la sauvegarde du lot", e);
                }
            }

            Log.d("UpdateServiceLogic", "[Séries] Nettoyage des séries obsolètes...");
            ArrayList storedIds = database.getSerieDao().getRemoteIds(this.userId, this.playlistId);
            // Stored series are never deleted on an empty response. A non-empty library makes the
            // update fail, and an empty one counts as success.
            if (remoteIds.isEmpty()) {
                // Nothing received: never wipe an existing library
                if (!storedIds.isEmpty()) {
                    Log.w("UpdateServiceLogic", "[Séries] Aucune série récupérée ; suppression annulée pour protéger " + storedIds.size() + " séries existantes");
                    progress.onProgress(40, context.getString(R.string.update_error_series));
                    return false;
                }
                Log.w("UpdateServiceLogic", "[Séries] Aucune série récupérée et bibliothèque vide - rien à supprimer");
                return true;
            }
            // The obsolete series are the stored ids minus the received ones. For example, stored
            // {1,2,3} and received {2,3,4} delete only 1.
            HashSet obsolete = new HashSet<>(storedIds);
            obsolete.removeAll(remoteIds);
            if (!obsolete.isEmpty()) {
                deleted[0] = obsolete.size();
                ArrayList obsoleteIds = new ArrayList<>(obsolete);
                database.getSerieDao().deleteByRemoteIds(this.userId, this.playlistId, obsoleteIds);
                // Hashes are purged only inside the deletion branch, and only after at least one
                // series was processed, so a run with nothing to delete leaves the hash table
                // untouched.
                if (!remoteIds.isEmpty() && processed[0] > 0) {
                    deleteObsoleteHashes(dao, "serie", this.userId, this.playlistId, new ArrayList<>(remoteIds));
                    Log.d("UpdateServiceLogic", "[Séries] Purge hash obsolètes - " + remoteIds.size() + " IDs conservés");
                }
            }
            Log.d("UpdateServiceLogic", "[Séries] STREAMING TERMINÉ - Total traitées: " + processed[0] + " | Ajouts: " + added[0]
                    + " | Mises à jour: " + updated[0] + " | Inchangées: " + unchanged[0] + " | Supprimées: " + deleted[0]);
            progress.onProgress(60, context.getString(R.string.update_series_completed));
            return true;
        } catch (Exception e) {
            Log.e("UpdateServiceLogic", "[Séries] Exception générale", e);
            // Any unexpected exception, including a failed categories future, ends here with false
            // and the exception message in the progress text.
            progress.onProgress(40, context.getString(R.string.update_error_series_failed, e.getMessage()));
            return false;
        }
    }

    /**
     * Uses this importer's playlist id for the full reset done by resetPlaylist.
     */
    public final void resetCurrentPlaylist() {
        resetPlaylist(playlistId);
    }

    /**
     * Invalidates the downloaded guide of this playlist. It drops both preference keys that
     * isEpgCacheValid checks, then removes the XML file. Mode 0 is Context.MODE_PRIVATE, matching
     * the other readers of "EPGCachePrefs".
     */
    public final void clearEpgCache() {
        SharedPreferences.Editor editor = context.getSharedPreferences("EPGCachePrefs", 0).edit();
        long playlistId = this.playlistId;
        editor.remove("epg_cache_valid_" + playlistId).remove("epg_cache_timestamp_" + playlistId).apply();
        File file = getEpgCacheFile();
        // If the file cannot be deleted now, it is scheduled for removal when the process exits.
        if (file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * Maps one live-stream JSON object to a ChaineTVEntity. The group name falls back to "Autres"
     * when the category is missing or unnamed in categoryNames. String fields are forced to
     * non-null values before the entity is returned.
     */
    public final ChaineTVEntity buildChannel(JSONObject item, HashMap<String, String> categoryNames, long playlistId, long userId, Long groupId) {
        try {
            ChaineTVEntity channel = new ChaineTVEntity();
            // stream_id is mandatory: a missing or non-numeric value throws a JSONException, which
            // sneakyThrow rethrows to the caller without a throws clause.
            channel.id = item.getInt("stream_id");
            channel.playlistId = playlistId;
            channel.userId = userId;
            // Défense en profondeur contre les champs String null
            String streamName = item.optString("name", "");
            channel.nom = (streamName != null) ? streamName : "";
            // The URL build is timed with the monotonic clock, and calls taking 10 ms or more are
            // logged. If the build throws, the channel is kept with an empty URL.
            long startNanos = SystemClock.elapsedRealtimeNanos();
            String tempUrl = "";
            try {
                tempUrl = client.buildLiveStreamUrl(item.getInt("stream_id"));
                long elapsedMs = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000000L;
                if (elapsedMs >= 10L) {
                    android.util.Log.w("UpdateServiceLogic", "⚠️ getLiveStreamUrl cost: " + elapsedMs + "ms (id=" + item.getInt("stream_id") + ")");
                }
            } catch (Exception e) {
                tempUrl = "";
            }
            channel.urlStream = tempUrl;
            String streamIcon = item.optString("stream_icon", "");
            channel.logoUrl = (streamIcon != null) ? streamIcon : "";
            String epgChId = item.optString("epg_channel_id", "");
            channel.tvgId = (epgChId != null) ? epgChId : "";
            String categoryId = getCategoryId(item);
            channel.categoryId = categoryId != null ? categoryId : "";
            channel.groupId = groupId;
            // An empty category id and an id absent from the map both lead to the "Autres" group
            // name.
            String category = (categoryId != null && !categoryId.isEmpty()) ? categoryNames.get(categoryId) : null;
            if (category == null || category.trim().isEmpty()) {
                category = "Autres";
            }
            channel.groupe = category;
            channel.tvArchive = item.optInt("tv_archive", 0);
            channel.tvArchiveDuration = item.optInt("tv_archive_duration", 0);
            // The date comes from "added", and "last_modified" is tried only when the first gives
            // 0.
            int dateAutonome = DateUtils.toUnixSeconds(item.optString("added", ""));
            if (dateAutonome == 0) {
                dateAutonome = DateUtils.toUnixSeconds(item.optString("last_modified", ""));
            }
            channel.dateAjout = dateAutonome;

            // Filet de sécurité — Garantir aucun champ String null sur ce channel avant persistance
            if (channel.nom == null)          channel.nom = "";
            if (channel.urlStream == null) channel.urlStream = "";
            if (channel.logoUrl == null)          channel.logoUrl = "";
            if (channel.tvgId == null)      channel.tvgId = "";
            return channel;
        } catch (Throwable thrown) {
            // Relance les exceptions vérifiées (JSONException) sans les déclarer
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Maps one VOD JSON object to a FilmEntity. A missing stream_id throws JSONException, while a
     * failed URL build leaves an empty URL. It makes one GroupDao lookup per film to copy the
     * group's order.
     */
    public final FilmEntity buildFilm(JSONObject item, long userId, long playlistId, Long groupId) throws JSONException {
        FilmEntity movie = new FilmEntity();
        movie.id = item.getInt("stream_id");
        movie.userId = userId;
        movie.playlistId = playlistId;
        // Défense en profondeur contre les champs String null
        String movieName = item.optString("name", "");
        movie.nom = (movieName != null) ? movieName : "";
        movie.description = item.optString("description", "");
        long startNanos = SystemClock.elapsedRealtimeNanos();
        String tempUrl = "";
        try {
            tempUrl = client.buildVodStreamUrl(item.getInt("stream_id"));
            long elapsedMs = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000000L;
            if (elapsedMs >= 10L) {
                android.util.Log.w("UpdateServiceLogic", "⚠️ getVodStreamUrl cost: " + elapsedMs + "ms (id=" + item.getInt("stream_id") + ")");
            }
        } catch (Exception e) {
            tempUrl = "";
        }
        movie.urlStream = tempUrl;
        String streamIcon = item.optString("stream_icon", "");
        movie.logoUrl = (streamIcon != null) ? streamIcon : "";
        // The text "0" is stored when the item has no rating.
        movie.note = item.optString("rating", "0");
        String categoryId = getCategoryId(item);
        movie.categoryId = categoryId != null ? categoryId : "";
        // The group is looked up by id on each call, so a batch of N films costs N lookups.
        GroupEntity movieGroup = database.getGroupDao().findById(groupId);
        if (movieGroup != null) {
            movie.groupOrder = movieGroup.getOrder();
        } else {
            // When no group matches the id, 9999 is stored as the order value.
            movie.groupOrder = 9999;
        }
        // Same date rule as channels: "added" first, then "last_modified".
        int dateAutonome = DateUtils.toUnixSeconds(item.optString("added", ""));
        if (dateAutonome == 0) {
            dateAutonome = DateUtils.toUnixSeconds(item.optString("last_modified", ""));
        }
        movie.dateAjout = dateAutonome;
        movie.extension = item.optString("container_extension", "");
        movie.groupId = groupId;

        // Filet de sécurité — Garantir aucun champ String null sur ce film avant persistance
        if (movie.nom == null) movie.nom = "";
        if (movie.urlStream == null)     movie.urlStream = "";
        if (movie.logoUrl == null)   movie.logoUrl = "";
        if (movie.genres == null)     movie.genres = "";

        return movie;
    }

    /**
     * Maps one series JSON object to a SerieEntity, with series_id mandatory. The name fills both
     * title and originalTitle, and plot becomes the description. Every string field is set to a
     * non-null value before return.
     */
    public final SerieEntity buildSeries(JSONObject item, long userId, long playlistId, Long groupId) throws JSONException {
        SerieEntity series = new SerieEntity();
        series.seriesId = item.getInt("series_id");
        series.userId = userId;
        series.playlistId = playlistId;
        // Défense en profondeur contre les champs String null de SerieEntity
        String seriesName = item.optString("name", "");
        series.title = (seriesName != null) ? seriesName : "";
        series.originalTitle = (seriesName != null) ? seriesName : "";
        series.description = item.optString("plot", "");
        String cover = item.optString("cover", "");
        series.posterUrl = (cover != null) ? cover : "";
        String categoryId = getCategoryId(item);
        series.categoryId = (categoryId != null) ? categoryId : "";
        GroupEntity seriesGroup = database.getGroupDao().findById(groupId);
        if (seriesGroup != null) {
            series.groupOrder = seriesGroup.getOrder();
        } else {
            series.groupOrder = 9999;
        }
        // Series use the reverse date order of films and channels: "last_modified" first, then
        // "added".
        int dateAutonome = DateUtils.toUnixSeconds(item.optString("last_modified", ""));
        if (dateAutonome == 0) {
            dateAutonome = DateUtils.toUnixSeconds(item.optString("added", ""));
        }
        series.updatedAt = dateAutonome;
        series.groupId = groupId;

        // Filet de sécurité ultime — Garantir aucun champ String null avant persistance
        if (series.title == null) series.title = "";
        if (series.originalTitle == null) series.originalTitle = series.title;
        if (series.description == null)       series.description = "";
        if (series.posterUrl == null)       series.posterUrl = "";
        if (series.cast == null)       series.cast = "";
        if (series.director == null)     series.director = "";
        if (series.genre == null)    series.genre = "";
        if (series.releaseDate == null)    series.releaseDate = "";
        if (series.rating == null)  series.rating = "";
        if (series.backdropUrl == null)         series.backdropUrl = "";
        if (series.categoryId == null) series.categoryId = "";
        if (series.country == null)    series.country = "";
        if (series.language == null)  series.language = "";

        if (series.trailerUrl == null) series.trailerUrl = "";
        // The group name comes from the entity's own getCategory, with "Autres" when that is null.
        String seriesCat = series.getCategory();
        series.group = (seriesCat != null) ? seriesCat : "Autres";
        if (series.title == null)  series.title = "";
        if (series.originalTitle == null)   series.originalTitle = "";
        if (series.posterUrl == null)       series.posterUrl = "";
        if (series.genre == null)     series.genre = "";

        return series;
    }

    /**
     * Downloads the full VOD list in one request and feeds it to processFilmBatch in chunks of
     * totalOutputSize items. It shares all state with syncFilms. It returns false on a null list,
     * on cancellation, when a chunk reports cancellation, or on any exception, including a failed
     * future or a bad array element.
     */
    public final boolean fallbackImportFilms(HashMap<String, String> categoryNames, Map<Integer, String> existingHashes, HashMap<String, GroupEntity> groupsByKey, HashSet<String> createdGroupKeys, HashSet<Integer> seenFilmIds, ArrayList<FilmEntity> listToInsert, ArrayList<FilmEntity> listToUpdate, ArrayList<ContentHashEntity> hashUpdates, int[] added, int[] updated, int[] unchanged, int[] totalItems, int totalOutputSize, AppDatabase database, ContentHashDao hashDao, ProgressCallback progress, long playlistId, long userId) {
        try {
            java.util.concurrent.Future<JSONArray> vodFuture = client.getVodStreams();
            JSONArray all = vodFuture.get();
            if (all == null) {
                android.util.Log.e("UpdateServiceLogic", "[Films] Fallback get_vod_streams a retourné null");
                return false;
            }
            int totalFromApi = all.length();
            // The chunk buffer is pre-sized to the chunk length, capped at 1000 and at least 1.
            ArrayList<JSONObject> in = new ArrayList<>(Math.max(1, Math.min(totalOutputSize, 1000)));
            for (int i = 0; i < totalFromApi; i++) {
                // Cancellation is checked for every item, so a stop request ends the download loop
                // promptly and returns false.
                if (!progress.isActive()) {
                    return false;
                }
                in.add(all.getJSONObject(i));
                if (in.size() >= totalOutputSize) {
                    // processFilmBatch receives the API total as its totalOutputSize, used for the
                    // progress percentage, and this method's chunk size as its effectiveBatchSize,
                    // used as the save threshold.
                    if (!processFilmBatch(in, categoryNames, existingHashes, groupsByKey, createdGroupKeys, seenFilmIds, listToInsert, listToUpdate, hashUpdates, added, updated, unchanged, totalItems, totalFromApi, totalOutputSize, database, hashDao, progress, playlistId, userId)) {
                        return false;
                    }
                    in.clear();
                }
            }
            // The last partial chunk is processed here. For example, 2500 items with chunks of
            // 1000 give two full chunks inside the loop and 500 items here.
            if (!in.isEmpty() && !processFilmBatch(in, categoryNames, existingHashes, groupsByKey, createdGroupKeys, seenFilmIds, listToInsert, listToUpdate, hashUpdates, added, updated, unchanged, totalItems, totalFromApi, totalOutputSize, database, hashDao, progress, playlistId, userId)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            android.util.Log.e("UpdateServiceLogic", "[Films] Fallback get_vod_streams a échoué", e);
            return false;
        }
    }

    /**
     * Same flow as fallbackImportFilms but with get_series and processSeries. The API total drives
     * progress and the chunk size drives the save threshold.
     */
    public final boolean fallbackImportSeries(HashMap<String, String> categoryNames, Map<Integer, String> existingHashes, HashMap<String, GroupEntity> groupsByKey, HashSet<String> createdGroupKeys, HashSet<Integer> seenSeriesIds, ArrayList<SerieEntity> listToInsert, ArrayList<SerieEntity> listToUpdate, ArrayList<ContentHashEntity> hashUpdates, int[] added, int[] updated, int[] unchanged, int[] totalItems, int totalOutputSize, AppDatabase database, ContentHashDao hashDao, ProgressCallback progress, long playlistId, long userId) {
        try {
            java.util.concurrent.Future<JSONArray> seriesFuture = client.getSeries();
            JSONArray all = seriesFuture.get();
            if (all == null) {
                android.util.Log.e("UpdateServiceLogic", "[Séries] Fallback get_series a retourné null");
                return false;
            }
            int totalFromApi = all.length();
            ArrayList<JSONObject> in = new ArrayList<>(Math.max(1, Math.min(totalOutputSize, 1000)));
            for (int i = 0; i < totalFromApi; i++) {
                if (!progress.isActive()) {
                    return false;
                }
                in.add(all.getJSONObject(i));
                if (in.size() >= totalOutputSize) {
                    if (!processSeries(in, categoryNames, existingHashes, groupsByKey, createdGroupKeys, seenSeriesIds, listToInsert, listToUpdate, hashUpdates, added, updated, unchanged, totalItems, totalFromApi, totalOutputSize, database, hashDao, progress, playlistId, userId)) {
                        return false;
                    }
                    in.clear();
                }
            }
            if (!in.isEmpty() && !processSeries(in, categoryNames, existingHashes, groupsByKey, createdGroupKeys, seenSeriesIds, listToInsert, listToUpdate, hashUpdates, added, updated, unchanged, totalItems, totalFromApi, totalOutputSize, database, hashDao, progress, playlistId, userId)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            android.util.Log.e("UpdateServiceLogic", "[Séries] Fallback get_series a échoué", e);
            return false;
        }
    }

    /**
     * Résolution du répertoire cache EPG.
     */
    public final File getEpgCacheDir() {
        // A failed mkdirs is only logged and the directory is returned anyway. Creating a file
        // inside it later will then throw.
        File cacheDir = new File(context.getCacheDir(), "epg_cache");
        if (!cacheDir.exists()) {
            boolean created = cacheDir.mkdirs();
            if (!created) {
                Log.w("UpdateServiceLogic", "⚠️ Impossible de créer le répertoire cache EPG: " + cacheDir.getAbsolutePath());
            }
        }
        return cacheDir;
    }

    /**
     * Fichier de cache XML EPG spécifique à la playlist courante.
     */
    public final File getEpgCacheFile() {
        // One file per playlist, so a reset or a download for one playlist never touches another
        // playlist's guide.
        return new File(getEpgCacheDir(), "cached_epg_" + playlistId + ".xml");
    }

    /**
     * Sauvegarde un lot d'EPGEntity, après filtrage par chaîne.
     *
     * @param entries liste d'EPGEntity à sauvegarder
     * @return nombre d'EPGEntity retenues après filtrage
     */
    public final int saveEpgEntries(ArrayList<EPGEntity> entries) {
        // Removes from the given list, in place, every null entry and every entry that
        // matchesEpgChannel rejects. It inserts the rest and returns how many were kept. The
        // caller's list is therefore changed by the call.
        if (entries.isEmpty()) return 0;
        // Retirer les EPG orphelins (sans chaîne correspondante)
        int filteredCount = 0;
        if (!entries.isEmpty()) {
            Iterator<EPGEntity> iterator = entries.iterator();
            while (iterator.hasNext()) {
                EPGEntity epg = iterator.next();
                if (epg == null || !matchesEpgChannel(epg)) {
                    iterator.remove();
                } else {
                    filteredCount++;
                }
            }
        }
        // Rien à insérer si tous les EPG sont exclus
        if (filteredCount == 0) return 0;
        // Insertion groupée des EPG
        boolean manualUpdateActive = ManualUpdateState.manualUpdateActive.get();
        // The manual-update flag is read once, before the insert, and passed with the active flag
        // to the insert helper.
        IptvUtils.insertEpgPrograms(database, entries, active, manualUpdateActive);
        // After inserting, this thread blocks while a manual update is running, so workers calling
        // this method pause between batches.
        ManualUpdateState.waitWhileManualUpdateActive();
        return filteredCount;
    }

    /**
     * Trusts the cached guide file only when it exists and is non-empty, the validity flag is set,
     * a positive timestamp was stored, and that timestamp is at most six hours old. For example, a
     * file saved 420 minutes ago is expired and must be downloaded again.
     */
    public final boolean isEpgCacheValid(File cacheFile) {
        if (!cacheFile.exists() || cacheFile.length() == 0) {
            return false;
        }
        android.content.SharedPreferences prefs = context.getSharedPreferences("EPGCachePrefs", Context.MODE_PRIVATE);
        String cacheKey = "epg_cache_valid_" + this.playlistId;
        boolean isValid = prefs.getBoolean(cacheKey, false);
        if (!isValid) {
            return false;
        }
        String timestampKey = "epg_cache_timestamp_" + this.playlistId;
        long savedTimestamp = prefs.getLong(timestampKey, 0L);
        if (savedTimestamp <= 0L) {
            return false;
        }
        // A timestamp ahead of the device clock gives a negative age, and such a cache counts as
        // valid.
        long ageMs = System.currentTimeMillis() - savedTimestamp;
        long sixHoursMs = 6L * 60L * 60L * 1000L;
        boolean isExpired = ageMs > sixHoursMs;
        if (isExpired) {
            Log.d("UpdateServiceLogic", "♻️ Cache EPG expiré (" + (ageMs / 60000) + " min) - re-téléchargement requis");
        }
        return !isExpired;
    }

    /**
     * Called only after the downloaded file is in place. apply() writes the two keys
     * asynchronously.
     */
    public final void markEpgCacheValid() {
        android.content.SharedPreferences prefs = context.getSharedPreferences("EPGCachePrefs", Context.MODE_PRIVATE);
        String cacheKey = "epg_cache_valid_" + this.playlistId;
        String timestampKey = "epg_cache_timestamp_" + this.playlistId;
        prefs.edit()
                .putBoolean(cacheKey, true)
                .putLong(timestampKey, System.currentTimeMillis())
                .apply();
    }

    /**
     * Processes one chunk of VOD items in two passes. The first pass resolves or creates one VOD
     * group per playlist, category and name key. The second pass fingerprints each film and queues
     * it for insert, when no hash is stored, or update, when the hash differs, with its new hash.
     * A transaction is flushed whenever the queued entities reach effectiveBatchSize. It returns
     * false as soon as the callback is no longer active.
     */
    public final boolean processFilmBatch(ArrayList<JSONObject> in, HashMap<String, String> categoryNames, Map<Integer, String> existingHashes, HashMap<String, GroupEntity> groupsByKey, HashSet<String> createdGroupKeys, HashSet<Integer> seenFilmIds, ArrayList<FilmEntity> listToInsert, ArrayList<FilmEntity> listToUpdate, ArrayList<ContentHashEntity> hashUpdates, int[] added, int[] updated, int[] unchanged, int[] totalItems, int totalOutputSize, int effectiveBatchSize, AppDatabase db, ContentHashDao hashDao, ProgressCallback cb, long currentPlaylistId, long currentUserId) {
        if (in.isEmpty()) {
            return cb.isActive();
        }
        for (JSONObject item : in) {
            if (!cb.isActive()) {
                return false;
            }
            String catId = getCategoryId(item);
            if (catId == null) {
                continue; // Items sans catégorie ignorés
            }
            String catName = categoryNames.getOrDefault(catId, "Autres");
            String groupKey = currentPlaylistId + "_" + catId + "_" + catName + "_VOD";
            // The set of group keys persists across chunks, so each key is looked up or created
            // once per run. A key that failed stays marked and is not retried.
            if (createdGroupKeys.add(groupKey)) {
                try {
                    GroupEntity group = db.getGroupDao().findByPlaylistCategoryOriginalAndType(currentPlaylistId, catId, catName, "VOD");
                    if (group == null) {
                        group = new GroupEntity();
                        group.playlistId = currentPlaylistId;
                        group.categoryId = catId;
                        group.originalName = catName;
                        group.customName = catName;
                        group.type = "VOD";
                        group.addedOn = new Date();
                        group.isVisible = true;
                        group.userId = currentUserId;
                        // A newly inserted group takes its generated id only when the insert
                        // returned a positive id.
                        long newId = db.getGroupDao().insertGroup(group);
                        if (newId > 0) {
                            group.id = newId;
                        }
                    }
                    // Only groups with a positive id are mapped. Items of a category whose group
                    // could not be resolved are counted and marked seen in the second pass, but
                    // never saved.
                    if (group.getId() > 0) {
                        groupsByKey.put(groupKey, group);
                    }
                } catch (Exception e) {
                    android.util.Log.e("UpdateServiceLogic", "[Films] Exception lors de la gestion du groupe: " + groupKey, e);
                }
            }
        }
        for (JSONObject item : in) {
            if (!cb.isActive()) {
                return false;
            }
            try {
                // Items without a numeric stream_id are skipped entirely and do not count as seen.
                int filmId = item.optInt("stream_id", -1);
                if (filmId == -1) continue;
                // The id is marked seen before the category check. A film without a category is
                // therefore protected from deletion even though it is neither saved nor counted as
                // unchanged.
                seenFilmIds.add(filmId);
                totalItems[0]++;
                String newHash = IptvUtils.vodFingerprint(item);
                String existingHash = existingHashes.get(filmId);
                String catId = getCategoryId(item);
                if (catId == null) continue; // Items sans catégorie ignorés
                // IptvUtils.differs decides between queueing the film and counting it unchanged. A
                // null stored hash goes to the insert list and a present one to the update list.
                if (IptvUtils.differs(existingHash, newHash)) {
                    String catName = categoryNames.getOrDefault(catId, "Autres");
                    String groupKey = currentPlaylistId + "_" + catId + "_" + catName + "_VOD";
                    GroupEntity groupEntity = groupsByKey.get(groupKey);
                    // When the group lookup failed, the film stays unqueued and its hash is not
                    // recorded, so the next run sees it as changed again.
                    Long groupId = (groupEntity != null) ? groupEntity.getId() : null;
                    if (groupId != null) {
                        FilmEntity film = buildFilm(item, currentUserId, currentPlaylistId, groupId);
                        if (existingHash != null) {
                            listToUpdate.add(film);
                            updated[0]++;
                        } else {
                            listToInsert.add(film);
                            added[0]++;
                        }
                        ContentHashEntity hashEntity = new ContentHashEntity();
                        hashEntity.contentType = "film";
                        hashEntity.contentId = filmId;
                        hashEntity.userId = currentUserId;
                        hashEntity.playlistId = currentPlaylistId;
                        hashEntity.hash = newHash;
                        hashEntity.lastChecked = System.currentTimeMillis();
                        hashUpdates.add(hashEntity);
                    }
                } else {
                    unchanged[0]++;
                }
                // The threshold counts inserts and updates together. With a batch size of 500 and
                // 300 pending inserts, the 200th queued update triggers the save.
                if (listToInsert.size() + listToUpdate.size() >= effectiveBatchSize) {
                    try {
                        db.runInTransaction(new DbSaveTask(listToInsert, db, listToUpdate, hashUpdates, hashDao, 0));
                    } catch (Exception saveEx) {
                        android.util.Log.e("UpdateServiceLogic", "[Films] Erreur lors de la sauvegarde du lot", saveEx);
                    }
                    // The lists are cleared even when the save threw, so a failed batch is dropped
                    // rather than retried.
                    listToInsert.clear();
                    listToUpdate.clear();
                    hashUpdates.clear();
                    android.util.Log.d("UpdateServiceLogic", "[Films] Lot intermédiaire sauvegardé (total=" + totalItems[0] + ") - ajouts=" + added[0] + ", mises à jour=" + updated[0] + ", inchangés=" + unchanged[0]);
                }
                if (totalItems[0] % 500 == 0) {
                    // Progress runs from 15 to 65. For example, 5000 of 10000 films gives 15 +
                    // 5000 × 50 / 10000 = 40. With no known total, the count itself is the
                    // divisor, which reports 65.
                    cb.onProgress(15 + Math.min(50, totalItems[0] * 50 / Math.max(1, totalOutputSize > 0 ? totalOutputSize : totalItems[0])), context.getString(R.string.update_processing_films, totalItems[0]));
                }
            } catch (Exception e) {
                // An exception on one film, for example from buildFilm, is logged and the loop
                // continues with the next item.
                android.util.Log.e("UpdateServiceLogic", "[Films] Erreur lors du traitement d'un film", e);
            }
        }
        // A chunk that finished while the callback is still active returns true, so the caller
        // moves on to the next chunk.
        return cb.isActive();
    }

    private static final String TAG = "UpdateServiceLogic";

    private static final int LIVE_INIT_PROGRESS       = 50;

    private static final int CHANNELS_PROGRESS        = 60;

    private static final int SERIES_INIT_PROGRESS     = 35;

    private static final int SERIES_PROGRESS          = 65;

    /**
     * Threshold used by updateChannels. updateSeries and syncFilms compare against the same value
     * written as a literal.
     */
    private static final int MAX_HASH_CACHE_SIZE = 20000;

    /**
     * Series counterpart of processFilmBatch, with the same two-pass structure. It differs in
     * three ways: groups are typed "SERIE", group handling is refused unless both ids are
     * positive, and DbSaveTask receives 2. Progress is reported between SERIES_INIT_PROGRESS and
     * SERIES_PROGRESS.
     */
    public final boolean processSeries(
            ArrayList<JSONObject> series,
            HashMap<String, String> seriesCategoryIdToName,
            Map<Integer, String> existingSeriesHashes,
            HashMap<String, GroupEntity> seriesGroups,
            HashSet<String> existingSeriesGroups,
            HashSet<Integer> seenSeriesIds,
            ArrayList<SerieEntity> newSeries,
            ArrayList<SerieEntity> updatedSeries,
            ArrayList<ContentHashEntity> newSeriesHashes,
            int[] addedSeries,
            int[] updatedSeriesCount,
            int[] unchangedSeries,
            int[] processedSeries,
            int totalSeries,
            int blockSize,
            AppDatabase database,
            ContentHashDao hashDao,
            ProgressCallback callback,
            long playlistId,
            long userId) {

        if (series.isEmpty()) return callback.isActive();

        for (JSONObject s : series) {
            if (!callback.isActive()) return false;
            String categoryId = getCategoryId(s);
            if (categoryId == null) continue;
            String categoryName = seriesCategoryIdToName.getOrDefault(categoryId, "Autres");
            final String groupKey = playlistId + "_" + categoryId + "_" + categoryName + "_SERIE";

            // Création ou récupération du groupe
            if (existingSeriesGroups.add(groupKey)) {
                try {
                    // With a non-positive playlist or user id, no group is looked up or created,
                    // so no series of this chunk can be saved.
                    if (playlistId > 0 && userId > 0) {
                        GroupEntity existingGroup =
                                database.getGroupDao().findByPlaylistCategoryOriginalAndType(
                                        playlistId,
                                        categoryId,
                                        categoryName,
                                        "SERIE"
                                );

                        if (existingGroup == null) {
                            GroupEntity newGroup = new GroupEntity();

                            newGroup.playlistId = playlistId;
                            newGroup.categoryId = categoryId;
                            newGroup.originalName = categoryName;
                            newGroup.customName = categoryName;
                            newGroup.type = "SERIE";
                            newGroup.addedOn = new Date();
                            newGroup.isVisible = true;
                            newGroup.userId = userId;

                            long newGroupId =
                                    database.getGroupDao().insertGroup(newGroup);

                            if (newGroupId > 0) {
                                newGroup.id = newGroupId;
                            }
                            existingGroup = newGroup;
                        }

                        if (existingGroup.getId() > 0) {
                            seriesGroups.put(groupKey, existingGroup);
                        }
                    } else {
                        Log.e(TAG, "[S\u00e9ries] IDs invalides: playlistId=" + playlistId + ", userId=" + userId);
                        // The key was already added to the set above, so this error is logged once
                        // per category key, not once per series.
                        continue;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "[S\u00e9ries] Exception lors de la gestion du groupe: " + groupKey, e);
                }
            }
        }

        for (JSONObject item : series) {

            if (!callback.isActive()) return false;
            try {
                int seriesId = item.optInt("series_id", -1);

                if (seriesId == -1) continue;

                // As with films, the id counts as seen before the category check, so series
                // without a category are never deleted by updateSeries.
                seenSeriesIds.add(seriesId);
                processedSeries[0]++;

                String seriesHash =
                        IptvUtils.seriesFingerprint(item);
                String existingHash =
                        existingSeriesHashes.get(seriesId);

                String categoryId =
                        getCategoryId(item);
                if (categoryId == null) continue;

                boolean differs =
                        IptvUtils.differs(existingHash, seriesHash);

                if (differs) {
                    // Récupérer le groupe associé
                    String categoryName = seriesCategoryIdToName.getOrDefault(categoryId, "Autres");
                    String groupKey = playlistId + "_" + categoryId + "_" + categoryName + "_SERIE";

                    GroupEntity group = seriesGroups.get(groupKey);
                    Long groupId = group != null ? group.getId() : null;

                    // Si le groupe a été créé à l'étape 1, on ajoute ou met à jour la série
                    if (groupId != null) {
                        SerieEntity serie = buildSeries(item, userId, playlistId, groupId);

                        if (existingHash == null) {
                            newSeries.add(serie);
                            addedSeries[0]++;
                        } else {
                            updatedSeries.add(serie);
                            updatedSeriesCount[0]++;
                        }

                        // Mettre à jour le hash
                        ContentHashEntity newHash = new ContentHashEntity();

                        newHash.contentType = "serie";
                        newHash.contentId = seriesId;
                        newHash.userId = userId;
                        newHash.playlistId = playlistId;
                        newHash.hash = seriesHash;
                        newHash.lastChecked = System.currentTimeMillis();

                        newSeriesHashes.add(newHash);
                    }
                } else {

                    unchangedSeries[0]++;
                }
                // Sauvegarder les lots
                if ((newSeries.size() + updatedSeries.size()) >= blockSize) {
                    try {
                        database.runInTransaction(new DbSaveTask(
                                newSeries, database, updatedSeries, newSeriesHashes, hashDao, 2
                        ));
                    } catch (Exception e) {
                        Log.e(TAG, "[S\u00e9ries] Erreur lors de la sauvegarde du lot", e);
                    }

                    newSeries.clear();
                    updatedSeries.clear();
                    newSeriesHashes.clear();

                    Log.d(TAG, "[S\u00e9ries] Lot interm\u00e9diaire sauvegard\u00e9 (total=" +
                            processedSeries[0] + ") - " +
                            "ajouts=" + addedSeries[0] + ", " +
                            "mises \u00e0 jour=" + updatedSeriesCount[0] + ", " +
                            "inchang\u00e9es=" + unchangedSeries[0]);
                }

                // Mise à jour de la progression
                if (processedSeries[0] % 500 == 0) {
                    // Progress spans 35 to 65. For example, 3000 of 6000 series gives 35 + 3000 ×
                    // 30 / 6000 = 50.
                    int effectiveTotal = Math.max(1, totalSeries > 0 ? totalSeries : processedSeries[0]);
                    int progress = SERIES_INIT_PROGRESS + Math.min(
                            SERIES_PROGRESS - SERIES_INIT_PROGRESS,
                            (processedSeries[0] * (SERIES_PROGRESS - SERIES_INIT_PROGRESS)) / effectiveTotal
                    );

                    callback.onProgress(
                            progress,
                            context.getString(R.string.update_processing_series,
                                    processedSeries[0]
                            )
                    );
                }

            } catch (Exception e) {
                Log.e(TAG, "[S\u00e9ries] Erreur lors du traitement d'une s\u00e9rie", e);

            }
        }

        return callback.isActive();
    }

    /**
     * Deletes this playlist's guide programmes older than seven days. An id of -1 or a missing
     * database makes it a no-op, and any failure is only logged.
     */
    public final void purgeOldEpg(long playlistId) {
        if (playlistId == -1L || database == null) {
            return;
        }

        // The cutoff is now minus seven days, formatted in UTC as text and handed to
        // deleteOldEPGPrograms.
        long retentionMillis = TimeUnit.DAYS.toMillis(7L);
        long cutoffMillis = System.currentTimeMillis() - retentionMillis;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss ' +0000'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String cutoff = format.format(new Date(cutoffMillis));

        try {
            // Runs inside a transaction so the delete is applied as one unit.
            database.runInTransaction(() -> database.getEpgDao().deleteOldEPGPrograms(cutoff, playlistId));
            Log.d(TAG, "[Logic][EPG] Suppression cibl\u00e9e (> 7 jours) playlistId=" + playlistId
                    + ", cutoff=" + cutoff);
        } catch (Exception e) {
            Log.w(TAG, "[Logic][EPG] Impossible de purger les donn\u00e9es anciennes pour playlistId="
                    + playlistId, e);
        }
    }

    /**
     * Decides whether a parsed guide programme is kept. It rejects a blank or dummy channel id, a
     * dummy title, and a missing or non-positive playlist id. For a positive playlist id every
     * other case returns true. The cached tvgId set only decides whether a one-time mismatch
     * warning is logged.
     */
    public final boolean matchesEpgChannel(EPGEntity epgEntity) {
        String rawChannelId = epgEntity.channel;
        String trimmedChannelId;
        String channelXmlId;
        if (rawChannelId != null && !(trimmedChannelId = rawChannelId.trim()).isEmpty()) {
            channelXmlId = trimmedChannelId.toLowerCase(Locale.ROOT);
        } else {
            channelXmlId = null;
        }
        // The channel id is compared trimmed and lower-cased, so " BBC.uk " and "bbc.uk" are the
        // same id.
        if (channelXmlId == null || isDummy(channelXmlId)) {
            return false;
        }

        if (isDummy(epgEntity.title)) {
            return false;
        }

        Long groupId = epgEntity.playlistId;
        // Entities built in updateEpgChunked carry this importer's playlistId, so a playlist id of
        // 0 or less rejects every programme here.
        if (groupId != null && groupId > 0) {
            Set<String> epgIds = hashCache.get(groupId);
            // The channel ids are loaded once per playlist and normalised the same way as the
            // programme's channel id. They stay cached until refreshEpg or resetPlaylist removes
            // them.
            if (epgIds == null) {
                if (database == null) {
                    // Without a database there is nothing to compare against. The programme is
                    // kept and nothing is cached, so the next call checks again.
                    return true;
                }
                ArrayList<String> channelIds = database.getChaineTVDao().getTvgIds(groupId);
                Set<String> normalized = new HashSet<>();
                for (String id : channelIds) {
                    String trimmedId;
                    String normalizedId;
                    if (id != null && !(trimmedId = id.trim()).isEmpty()) {
                        normalizedId = trimmedId.toLowerCase(Locale.ROOT);
                    } else {
                        normalizedId = null;
                    }
                    if (normalizedId != null && !isDummy(normalizedId)) {
                        normalized.add(normalizedId);
                    }
                }
                // A playlist whose channels have no usable tvgId caches an empty set, and its
                // programmes are kept without any warning.
                if (normalized.isEmpty()) {
                    epgIds = Collections.emptySet();
                } else {
                    epgIds = Collections.unmodifiableSet(normalized);
                }
                hashCache.put(groupId, epgIds);
            }

            if (epgIds != null && !epgIds.isEmpty()) {
                if (epgIds.contains(channelXmlId)) {
                    return true;
                }

                // Only the first mismatch sets the flag and logs. Later mismatches find it already
                // true, so the log does not repeat for each programme.
                if (running.compareAndSet(false, true)) {
                    Log.w(TAG, "[EPG][Logic] Aucun tvgId correspondant pour '" + channelXmlId
                            + "' sur playlist=" + groupId
                            + ". Conservation des programmes mais v\u00e9rifier l'association des cha\u00eenes.");
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Refreshes live channels the way updateSeries refreshes series: categories, hash map choice,
     * streaming into ChannelStreamHandler, a final save, then deletion of channels not received.
     * There is no full-list fallback: a failed stream ends the update with false. Progress runs
     * from 50 to 80.
     */
    public final boolean updateChannels(ProgressCallback callback) {
        try {
            callback.onProgress(LIVE_INIT_PROGRESS,
                context.getString(R.string.update_channels_preparation));

            // Récupérer les catégories live
            JSONArray categories = (JSONArray) client.getLiveCategories().get();
            if (categories == null) {
                callback.onProgress(LIVE_INIT_PROGRESS,
                    context.getString(R.string.update_error_live_categories));
                return false;
            }

            // Construire la map des noms de catégories
            HashMap<String, String> categoryIdToName = new HashMap<>();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                String categoryId = getCategoryId(category);
                if (categoryId != null) {
                    categoryIdToName.put(
                        categoryId,
                        category.optString("category_name", "Autres")
                    );
                }
            }

            // Charger les hash existants avec protection OOM
            ContentHashDao hashDao = database.getContentHashDao();
            int totalHashers = hashDao.countHashes(userId, playlistId, "channel");
            Log.d(TAG, "[Cha\u00eenes] Hash count total: " + totalHashers);

            Map<Integer, String> existingChannelHashes;
            // Same 20000-entry threshold as series and films, here through the MAX_HASH_CACHE_SIZE
            // constant.
            if (totalHashers > MAX_HASH_CACHE_SIZE) {
                Log.d(TAG, "[Cha\u00eenes] Utilisation cache LRU pour " + totalHashers + " hashes (\u00e9viter OOM)");
                // Utiliser un cache avec éviction LRU pour les très grosses listes
                existingChannelHashes = new ContentHashMap(hashDao, "channel", userId, playlistId);
            } else {
                Log.d(TAG, "[Cha\u00eenes] Chargement normal des " + totalHashers + " hashes");
                // Charger normalement si taille gérable
                existingChannelHashes = hashDao.getHashes(userId, playlistId, "channel");
            }

            // Counters are shared with the handler by reference. deletedChannels is set only
            // below.
            int[] addedChannels     = {0};
            int[] updatedChannels   = {0};
            int[] unchangedChannels = {0};
            int[] deletedChannels   = {0};
            int[] processedChannels = {0};

            HashMap<String, GroupEntity> channelGroups = new HashMap<>();
            HashSet<String> existingGroups = new HashSet<>();

            ArrayList channels   = new ArrayList<>();
            ArrayList updates = new ArrayList<>();
            ArrayList<ContentHashEntity> newHashes = new ArrayList<>();

            HashSet<Integer> seenChannelIds = new HashSet<>();
            // Batch adaptatif
            int adaptiveBatchSize = XtreamClient.getAdaptiveBatchSize();
            Log.d(TAG, "[Cha\u00eenes] Utilisation batch adaptatif: " + adaptiveBatchSize);

            Log.d(TAG, "[Cha\u00eenes] STREAMING des cha\u00eenes avec pr\u00e9servation des groupes personnalis\u00e9s...");

            // The handler shares the group caches, seen ids, lists and counters, so after the call
            // they hold the leftovers below the batch size and the full set of received ids.
            try {
                // Streamer les chaînes avec callback
                client.streamLiveStreams(new ChannelStreamHandler(
                    this, callback, categoryIdToName, existingGroups, channelGroups, seenChannelIds,
                    processedChannels, existingChannelHashes, channels, addedChannels, updates,
                    updatedChannels, newHashes, unchangedChannels, adaptiveBatchSize, hashDao
                ));
            } catch (Exception e) {
                // Nothing was deleted at this point. Channels saved by the handler before the
                // failure stay in the database.
                Log.e(TAG, "[Cha\u00eenes] Erreur lors du streaming Live", e);
                callback.onProgress(CHANNELS_PROGRESS,
                    context.getString(R.string.update_error_channels));
                return false;
            }

            // Sauvegarder les dernières chaînes si nécessaire
            if (!channels.isEmpty() || !updates.isEmpty()) {
                // Flag 1 is the value channels pass to DbSaveTask, next to 0 for films and 2 for
                // series.
                try {
                    database.runInTransaction(new DbSaveTask(
                        channels, database, updates, newHashes, hashDao, 1
                    ));
                } catch (Exception e) {
                    Log.e(TAG, "[Cha\u00eenes] Erreur lors de la sauvegarde du lot", e);
                }
            }

            // Suppression des chaînes obsolètes
            Log.d(TAG, "[Cha\u00eenes] Nettoyage des cha\u00eenes obsol\u00e8tes...");

            ArrayList<Integer> allChannelIds = database.getChaineTVDao().getIdsInPlaylist(userId, playlistId);

            // Aucune chaîne reçue : ne rien supprimer
            if (seenChannelIds.isEmpty()) {
                // An empty response never deletes existing channels: a non-empty library reports
                // an error and returns false.
                if (!allChannelIds.isEmpty()) {
                    Log.w(TAG, "[Cha\u00eenes] Aucune cha\u00eene r\u00e9cup\u00e9r\u00e9e ; suppression annul\u00e9e pour prot\u00e9ger "
                        + allChannelIds.size() + " cha\u00eenes existantes");
                    callback.onProgress(CHANNELS_PROGRESS,
                        context.getString(R.string.update_error_channels));
                    return false;
                }
                Log.w(TAG, "[Cha\u00eenes] Aucune cha\u00eene r\u00e9cup\u00e9r\u00e9e et biblioth\u00e8que vide - rien \u00e0 supprimer");
                return true;
            }

            // Détection des chaînes obsolètes
            HashSet<Integer> obsoleteIds = new HashSet<>(allChannelIds);
            // For example, stored {5,6,7} and received {6,7,8} delete only channel 5.
            obsoleteIds.removeAll(seenChannelIds);

            if (!obsoleteIds.isEmpty()) {
                deletedChannels[0] = obsoleteIds.size();

                ArrayList<Integer> obsoleteList = new ArrayList<>(obsoleteIds);
                database.getChaineTVDao().deleteByIds(obsoleteList, userId, playlistId);

                // Purge globale des hash obsolètes
                if (!seenChannelIds.isEmpty() && processedChannels[0] > 0) {
                    // As with series, the hash purge runs only when at least one channel was
                    // deleted and at least one was processed.
                    deleteObsoleteHashes(hashDao, "channel", userId, playlistId, new ArrayList<>(seenChannelIds));
                    Log.d(TAG, "[Cha\u00eenes] Purge hash obsol\u00e8tes - " + seenChannelIds.size() + " IDs conserv\u00e9s");
                }

                Log.d(TAG, "[Cha\u00eenes] " + deletedChannels[0] + " cha\u00eenes obsol\u00e8tes supprim\u00e9es");
            }

            Log.d(TAG, "[Cha\u00eenes] STREAMING TERMIN\u00c9 - " +
                "Total trait\u00e9s: " + processedChannels[0] + " | " +
                "Ajouts: " + addedChannels[0] + " | " +
                "Mises \u00e0 jour: " + updatedChannels[0] + " | " +
                "Inchang\u00e9es: " + unchangedChannels[0] + " | " +
                "Supprim\u00e9es: " + deletedChannels[0]);

            // CHANNELS_PROGRESS + 20 reports 80 when channels are done.
            callback.onProgress(CHANNELS_PROGRESS + 20,
                context.getString(R.string.update_channels_completed));

            return true;
        } catch (Exception e) {
            Log.e(TAG, "[Cha\u00eenes] Erreur majeure lors de la mise \u00e0 jour streaming optimis\u00e9e", e);
            callback.onProgress(CHANNELS_PROGRESS,
                context.getString(R.string.update_error_channels_failed, e.getMessage()));
            return false;
        }
    }

    /**
     * Set anew at the start of every updateEpgChunked call. It decides whether guide rows go
     * through the staging table that is promoted at the end.
     */
    public volatile boolean stagingEnabled = true;

    // --- Méthodes de mise à jour ---
    public final EpgUpdateResult updateEpgChunked(int resumeFromPrograms, ProgressThrottle throttle, ProgressReporter progressTracker) {
        // Downloads the playlist's guide to the cache file, or reuses it on a resumed run, then
        // parses it and inserts matching programmes in batches. Batches run on dbExecutor, except
        // the last one, which runs on this thread. resumeFromPrograms skips that many in-window
        // programmes already handled. Whenever the progress tracker turns inactive or the throttle
        // refuses, the method saves a checkpoint and returns a resumable result with staging kept.
        // Hard failures return EpgUpdateResult.failed and clear the cache.
        long epgStartTime = System.currentTimeMillis();
        final int[] totalProgramsInserted = {0};
        boolean stagingPrepared = false;
        boolean success = false;
        boolean stagingConfigured = false;
        
        try {
            // True from here on. Each resumable return sets it back to false, which stops the
            // outer finally from resetting the staging table that a later run will continue.
            stagingConfigured = true;

            if (database != null && playlistId > -1) {
                // stagingEnabled is reassigned on every call. With a database and a playlistId of at
                // least 0, it follows hasLiveEpgRows. Staging is only recreated, and later
                // promoted, when that is true.
                stagingEnabled = IptvUtils.hasLiveEpgRows(database, playlistId);
            } else {
                stagingEnabled = true;
            }

            if (stagingEnabled) {
                if (database != null && playlistId > -1) {
                    // A resumed run keeps the staging rows of the interrupted run, whose
                    // programmes it skips below.
                    if (resumeFromPrograms <= 0) {
                        IptvUtils.recreateEpgStagingTable(database);
                    }
                    // Marks that staging belongs to this run, so that success promotes it and a
                    // hard failure resets it.
                    stagingPrepared = true;
                }
            }
            
            progressTracker.report(80, context.getString(R.string.update_epg_preparation));
            Log.d(TAG, "⏳ [Logic] Début EPG avec chunking - reprise depuis: " + resumeFromPrograms + " programmes");
            
            // Taille de batch dynamique, réduite pendant une mise à jour manuelle
            int availableMemoryMB = IptvUtils.getEpgBatchSize(context);
            // IptvUtils.getEpgBatchSize returns the batch size despite the variable's name. During
            // a manual update it is cut to 75%, with 1800 as the floor. For example, 4000 becomes
            // 3000 and 2000 becomes 1800.
            if (ManualUpdateState.manualUpdateActive.get() && availableMemoryMB > 0) {
                availableMemoryMB = (int)(availableMemoryMB * 0.75f);
                if (availableMemoryMB < 1800) availableMemoryMB = 1800;
            }
            final int optimalBatchSize = availableMemoryMB;
            // Outstanding batches are one per 3000 programmes of batch size, clamped to 2..4. For
            // example, 9000 gives 3 and 3000 gives 2.
            final int basePendingBatches = Math.max(2, Math.min(4, optimalBatchSize / 3000));
            // basePendingBatches is always 2 to 4, so a manual update always limits outstanding
            // batches to 2.
            final int maxPendingBatches = ManualUpdateState.manualUpdateActive.get() && basePendingBatches > 1
                    ? Math.max(1, Math.min(2, basePendingBatches))
                    : basePendingBatches;

            // Fenêtre EPG J-7/J+7
            long epgWindowStart = System.currentTimeMillis() - (7L * 24L * 60L * 60L * 1000L); // J-7
            // Programmes that end before now minus seven days, or start after now plus seven days,
            // are skipped while parsing.
            long epgWindowEnd = System.currentTimeMillis() + (7L * 24L * 60L * 60L * 1000L);   // J+7
            progressTracker.report(80, context.getString(R.string.update_epg_cleanup));
            // Drops the cached channel ids of this playlist, so matching uses the channels as they
            // are in the database now.
            refreshEpg();
            progressTracker.report(81, context.getString(R.string.update_epg_downloading));
            Log.d(TAG, "📥 Début du téléchargement EPG depuis l'API...");

            File epgFile = getEpgCacheFile();

            // A fresh run always downloads again. Only a resumed run may reuse a cached file.
            if (resumeFromPrograms <= 0) {
                clearEpgCache();
            }

            File tempFile = null;
            // The file is kept on the early failure returns of the download phase. It is deleted
            // once parsing fails, once an interrupted wait aborts, and after a completed run.
            boolean keepEpgFile = true;
            try {
                // Reuse requires both a resumed run and a cache that isEpgCacheValid accepts,
                // meaning at most six hours old.
                if (resumeFromPrograms > 0 && isEpgCacheValid(epgFile)) {
                    Log.d(TAG, "♻️ Réutilisation du cache EPG existant (" + (epgFile.length() / (1024 * 1024)) + "MB)");
                } else {

                    Log.d(TAG, "📥 Détermination de la source EPG (Logic)...");
                    InputStream epgStream = null;
                    // Becomes true after one corrupt GZIP stream. The next pass then passes false
                    // to openEpgStream for a custom URL, or uses the client's plain stream. A
                    // second corrupt stream is final.
                    boolean plainRetryConsumed = false;

                    while (true) {
                        try {
                            PlaylistDao dao = database.getPlaylistDao();
                            PlaylistEntity pl = dao.getPlaylistById(playlistId);

                            // A non-blank custom EPG URL on the playlist takes priority over
                            // client.
                            if (pl != null && pl.getEpgUrl() != null && !pl.getEpgUrl().trim().isEmpty()) {
                                String customEpgUrl = pl.getEpgUrl().trim();
                                boolean allowGzip = !plainRetryConsumed;

                                Log.d(TAG, "📥 EPG custom détectée (Logic): " + customEpgUrl + " | allowGzip=" + allowGzip);
                                // A custom URL on the playlist, trimmed, wins over the client's
                                // guide endpoint.
                                epgStream = openEpgStream(customEpgUrl, allowGzip);
                            } else if (this.client != null) {
                                if (!plainRetryConsumed) {
                                    Log.d(TAG, "📥 Pas d'EPG custom - utilisation API optimisée (Logic)");
                                    epgStream = this.client.getEpgStream().get();
                                } else {
                                    Log.d(TAG, "📥 Pas d'EPG custom - fallback API non-gzip (Logic)");
                                    epgStream = this.client.fetchPlainEpgStream().get();
                                }
                            } else {
                                Log.e(TAG, "❌ Aucune source EPG disponible (Logic)");
                                clearEpgCache();
                                // With no custom URL and no client there is nothing to download,
                                // and the run fails.
                                return EpgUpdateResult.failed("Aucune source EPG disponible");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "❌ Erreur lors de l'ouverture du flux EPG (Logic)", e);
                            clearEpgCache();
                            return EpgUpdateResult.failed("Erreur flux EPG: " + e.getMessage());
                        }

                        try {
                            Log.d(TAG, "📥 Source EPG (Logic): " + (epgStream != null ? "OK" : "NULL"));

                            if (epgStream == null) {
                                Log.e(TAG, "❌ Flux EPG null (Logic)");
                                clearEpgCache();
                                return EpgUpdateResult.failed("Flux EPG null");
                            }

                            // The download goes to a temporary file in the same directory, so a
                            // partial download never replaces the cached guide.
                            tempFile = File.createTempFile("epg_download_", ".xml", getEpgCacheDir());

                            try (FileOutputStream out = new FileOutputStream(tempFile);
                                 InputStream unwrapped = NetworkUtils.unwrapGzipLayers(epgStream, TAG)) {

                                // NetworkUtils.unwrapGzipLayers wraps the response. A ZipException
                                // from reading it is caught below and leads to the plain retry.
                                byte[] buffer = new byte[16384];
                                long lastProgressUpdate = System.currentTimeMillis();
                                long bytesRead = 0;
                                int read;

                                while ((read = unwrapped.read(buffer)) != -1) {
                                    // Checked on every 16 KiB read. The run stops as soon as
                                    // isActive() returns false or the throttle refuses.
                                    if (!progressTracker.isActive() || !throttle.canContinue(epgStartTime)) {
                                        Log.d(TAG, "📊 EPG download interrupted - will resume");
                                        try {
                                            unwrapped.close();
                                        } catch (Exception ignored) {
                                        }
                                        // Interruption reprenable : le staging est conservé
                                        stagingConfigured = false;
                                        // The download restarts from scratch on resume, so the
                                        // result carries 0 parsed programmes, and staging is kept.
                                        return new EpgUpdateResult(0, totalProgramsInserted[0], "Download interrupted", true, true);
                                    }

                                    out.write(buffer, 0, read);
                                    bytesRead += read;

                                    long now = System.currentTimeMillis();
                                    // Progress text reports whole megabytes written, at most once
                                    // per 500 ms.
                                    if (now - lastProgressUpdate > 500) {
                                        progressTracker.report(82, context.getString(R.string.update_epg_download_progress, (int) (bytesRead / (1024 * 1024))));
                                        lastProgressUpdate = now;
                                    }
                                }
                                try {
                                    unwrapped.close();
                                } catch (Exception ignored) {
                                }
                            }
                            try {
                                epgStream.close();
                            } catch (Exception ignored) {
                            }

                            // A failed rename falls back to a copy, then the temporary file is
                            // deleted or scheduled for deletion. A copy failure throws out to the
                            // outer catch.
                            boolean moved = tempFile.renameTo(epgFile);
                            if (!moved) {
                                try {
                                    copyFile(tempFile, epgFile);
                                } finally {
                                    if (tempFile.exists() && !tempFile.delete()) {
                                        tempFile.deleteOnExit();
                                    }
                                }
                                moved = true;
                            }

                            if (moved) {
                                // The validity flag and timestamp are written only once the
                                // complete file is in place. That is what lets a resumed run
                                // within six hours skip the download.
                                markEpgCacheValid();
                                tempFile = null;
                                Log.d(TAG, "✅ EPG download completed: " + (epgFile.length() / (1024 * 1024)) + "MB");
                                break;
                            }

                            Log.e(TAG, "❌ Impossible de persister le téléchargement EPG sur disque");
                            clearEpgCache();
                            return EpgUpdateResult.failed("Erreur de persistance EPG");

                        } catch (ZipException zipException) {
                            // The partial temporary file is removed and the stream closed before
                            // the loop tries again without compression.
                            Log.w(TAG, "❌ Flux EPG GZIP corrompu, nouvelle tentative sans compression", zipException);
                            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                                tempFile.deleteOnExit();
                            }
                            if (epgStream != null) {
                                try {
                                    epgStream.close();
                                } catch (Exception ignored) {
                                }
                            }
                            if (plainRetryConsumed) {
                                clearEpgCache();
                                return EpgUpdateResult.failed("Corrupt GZIP stream even after plain retry: " + zipException.getMessage());
                            }
                            plainRetryConsumed = true;
                        }
                    }
                }

                // Covers a reused cache that was removed or emptied after the validity check, as
                // well as a zero-byte download.
                if (!epgFile.exists() || epgFile.length() == 0) {
                    Log.e(TAG, "❌ Fichier EPG introuvable après téléchargement");
                    keepEpgFile = false;
                    clearEpgCache();
                    return EpgUpdateResult.failed("Fichier EPG introuvable");
                }

                // Old programmes are purged only on a fresh run. A resumed run has already done
                // it.
                if (resumeFromPrograms <= 0) {
                    purgeOldEpg(this.playlistId);
                }

                progressTracker.report(83, context.getString(R.string.update_epg_analysis));
                progressTracker.report(85, context.getString(R.string.update_epg_processing));

                int parsedPrograms = 0;
                try (FileInputStream epgInputStream = new FileInputStream(epgFile);
                     BufferedInputStream bufferedStream = new BufferedInputStream(epgInputStream)) {

                    // Détection et gestion du BOM UTF-8
                    byte[] bomBuffer = new byte[3];
                    // A UTF-8 byte order mark is consumed; any other first three bytes are pushed
                    // back by reset, so the parser sees the whole document.
                    bufferedStream.mark(3);
                    int bytesRead = bufferedStream.read(bomBuffer, 0, 3);

                    if (bytesRead == 3 &&
                        bomBuffer[0] == (byte) 0xEF &&
                        bomBuffer[1] == (byte) 0xBB &&
                        bomBuffer[2] == (byte) 0xBF) {
                        // BOM présent : il reste consommé
                    } else {
                        bufferedStream.reset();
                    }

                    // Création du parser XML avec configuration sécurisée
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    factory.setValidating(false);
                    XmlPullParser xmlParser = factory.newPullParser();

                    // Désactive le traitement des DOCTYPE
                    try {
                        // Parsers that do not support the feature throw, and parsing then
                        // continues with the parser's default.
                        xmlParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
                    } catch(Exception e) {
                        Log.w(TAG, "Could not disable DOCTYPE processing (not critical): " + e.getMessage());
                    }

                    // Gestion des accents
                    xmlParser.setInput(new InputStreamReader(bufferedStream, "UTF-8"));

                    // The pending list is pre-sized to one batch.
                    ArrayList<EPGEntity> epgEntries = new ArrayList<>(optimalBatchSize);
                    int eventType = xmlParser.getEventType();
                    AtomicInteger invalidProgrammeCount = new AtomicInteger(0);
                    long lastMemoryCheck = System.currentTimeMillis();
                    long lastActivityCheck = System.currentTimeMillis();
                    long lastCheckpointSave = System.currentTimeMillis();
                    long lastChannelProgressReport = System.currentTimeMillis();
                    // Counts batches submitted to the executor and not yet finished. It bounds how
                    // many can be outstanding and how long finalisation waits.
                    AtomicInteger pendingChunkWorkers = new AtomicInteger(0);
                    Log.i(TAG, "📊 EPG processing started - resume from: " + resumeFromPrograms + " programs");

                    EPGEntity currentEntry = null;
                    boolean tvTagSeen = false;
                    boolean programmesStarted = false;
                    int channelsSeen = 0;
                    int batchCount = 0;
                    int skippedOldPrograms = 0;
                    int skippedFutureAnchorPrograms = 0;
                    int skippedDuringResume = 0;

                    // Parsing jusqu'à la fin du document ou jusqu'à une demande d'arrêt
                    while (eventType != XmlPullParser.END_DOCUMENT
                            && progressTracker.isActive() && throttle.canContinue(epgStartTime)) {
                        // Each pass handles the current event, then advances with next(). Both
                        // skip loops instead leave the parser on the programme's end tag and
                        // continue to the top.
                        try {
                            String tagName = xmlParser.getName();

                            if (eventType == XmlPullParser.START_TAG) {
                                if ("tv".equals(tagName)) {
                                    tvTagSeen = true;
                                } else if ("channel".equals(tagName) && !programmesStarted) {
                                    // Channel elements are only counted for progress, at the first
                                    // one, every 250th, or after 1.5 s, and only before the first
                                    // programme.
                                    channelsSeen++;

                                    // Progression pendant le scan des chaînes
                                    long channelReportNow = System.currentTimeMillis();
                                    if (channelsSeen == 1 || channelsSeen % 250 == 0 || channelReportNow - lastChannelProgressReport > 1500) {
                                        progressTracker.report(
                                                84,
                                                context.getString(R.string.update_epg_channel_scan_progress, channelsSeen)
                                        );
                                        lastChannelProgressReport = channelReportNow;
                                    }
                                } else if (tvTagSeen && "programme".equals(tagName)) {
                                    // Programmes count only after a tv element was seen.
                                    programmesStarted = true;
                                    String startTimeStr = xmlParser.getAttributeValue(null, "start");
                                    String stopTimeStr = xmlParser.getAttributeValue(null, "stop");

                                    // A missing or unparsable time becomes 0 in parseEpgDate, so a
                                    // bad stop time puts the programme among the old skipped ones.
                                    long startTs = parseEpgDate(startTimeStr);
                                    long stopTs = parseEpgDate(stopTimeStr);

                                    // Programmes hors de la fenêtre J-7/J+7 ignorés
                                    if (stopTs < epgWindowStart || startTs > epgWindowEnd) {
                                        if (stopTs < epgWindowStart) skippedOldPrograms++;
                                        else skippedFutureAnchorPrograms++;

                                        // Skipper tout le programme
                                        int depth = 1;
                                        // Depth starts at 1 for the programme tag and is raised by
                                        // each nested start tag. The loop stops on the programme's
                                        // own end tag.
                                        while (depth > 0) {
                                            eventType = xmlParser.next();
                                            if (eventType == XmlPullParser.START_TAG) depth++;
                                            else if (eventType == XmlPullParser.END_TAG) depth--;
                                        }
                                        continue;
                                    }

                                    // Filtre pour reprise après interruption
                                    if (parsedPrograms < resumeFromPrograms) {
                                        // The first resumeFromPrograms in-window programmes are
                                        // skipped without being stored. This matches the count
                                        // saved in checkpoints, so a resumed run starts after the
                                        // last counted programme.
                                        skippedDuringResume++;
                                        parsedPrograms++;
                                        int depth = 1;
                                        while (depth > 0) {
                                            eventType = xmlParser.next();
                                            if (eventType == XmlPullParser.START_TAG) depth++;
                                            else if (eventType == XmlPullParser.END_TAG) depth--;
                                        }
                                        continue;
                                    }

                                    currentEntry = new EPGEntity();
                                    currentEntry.channel = xmlParser.getAttributeValue(null, "channel");
                                    currentEntry.start = EpgTimeUtils.normalizeTimestamp(startTimeStr);
                                    currentEntry.stop = EpgTimeUtils.normalizeTimestamp(stopTimeStr);
                                    currentEntry.playlistId = this.playlistId;
                                    // Duration is whole minutes between the parsed times. For
                                    // example, 5,400,000 ms gives 90.
                                    currentEntry.durationMinutes = (int) ((stopTs - startTs) / (60 * 1000));
                                } else if (currentEntry != null) {
                                    // Child elements are only read while a programme entry is
                                    // open. A title or desc outside a programme is ignored.
                                    if ("title".equals(tagName)) {
                                        // Lecture sécurisée du titre
                                        currentEntry.title = readTextSafely(xmlParser, "title", invalidProgrammeCount);
                                    } else if ("desc".equals(tagName)) {
                                        // Lecture sécurisée de la description
                                        String description = readTextSafely(xmlParser, "desc", invalidProgrammeCount);
                                        currentEntry.desc = description != null ? description : "";
                                    }
                                }
                            } else if (eventType == XmlPullParser.END_TAG && "programme".equals(tagName) && currentEntry != null) {
                                // Ne sauvegarder que si les données sont valides
                                // Every programme of the window is counted, kept or not, as the
                                // resume skip above counts them.
                                parsedPrograms++;
                                // Invalid entries and entries rejected by matchesEpgChannel still
                                // count in parsedPrograms but are not added to the batch.
                                if (currentEntry.isValid() && matchesEpgChannel(currentEntry)) {
                                    epgEntries.add(currentEntry);
                                    batchCount++;
                                }
                                currentEntry = null;

                                long currentTime = System.currentTimeMillis();

                                // Monitoring mémoire
                                if ((parsedPrograms > 0 && parsedPrograms % 5000 == 0) || currentTime - lastMemoryCheck > 30000) {
                                    // Runs every 5000 counted programmes, or after 30 s. Above 80%
                                    // heap use it only logs and sleeps 50 ms.
                                    Runtime runtime = Runtime.getRuntime();
                                    long usedMemory = runtime.totalMemory() - runtime.freeMemory();
                                    long maxMemory = runtime.maxMemory();
                                    double memoryUsagePercent = (double) usedMemory / maxMemory * 100;

                                    Log.d(TAG, String.format("Mémoire utilisée: %.2f MB / %.2f MB (%.1f%%)",
                                            usedMemory / (1024.0 * 1024.0),
                                            maxMemory / (1024.0 * 1024.0),
                                            memoryUsagePercent));

                                    if (memoryUsagePercent > 80) {
                                        Log.d(TAG, "🧹 Nettoyage mémoire préventif EPG...");
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException ie) {
                                            Thread.currentThread().interrupt();
                                        }
                                    }

                                    lastMemoryCheck = currentTime;
                                }

                                if (currentTime - lastActivityCheck > 1000) {
                                    // Progress maps 0..240000 programmes onto 85..100. For
                                    // example, 80000 gives 80000 / 16000 + 85 = 90.
                                    progressTracker.report(Math.min(parsedPrograms, 240000) / 16000 + 85,
                                            context.getString(R.string.update_epg_processing_progress, parsedPrograms));
                                    lastActivityCheck = currentTime;
                                }

                                if (currentTime - lastCheckpointSave > 5000) {
                                    // At most every 5 s, the parsed and inserted counts are stored
                                    // through the throttle, which is what a resumed run is later
                                    // given.
                                    throttle.saveCheckpoint(parsedPrograms, totalProgramsInserted[0]);
                                    lastCheckpointSave = currentTime;
                                }

                                if (batchCount >= optimalBatchSize) {
                                    // The batch gets its own copy because the worker inserts it
                                    // while this list is refilled.
                                    ArrayList<EPGEntity> batch = new ArrayList<>(epgEntries);
                                    epgEntries.clear();

                                    // Attendre qu'un worker DB se libère
                                    while (pendingChunkWorkers.get() >= maxPendingBatches
                                            && progressTracker.isActive() && throttle.canContinue(epgStartTime)) {
                                        // Parsing pauses in 20 ms steps while the outstanding
                                        // batches are at the limit. Each step also waits out a
                                        // manual update.
                                        try {
                                            Thread.sleep(20);
                                        } catch (InterruptedException ie) {
                                            Thread.currentThread().interrupt();
                                            // An interrupt during this wait aborts the run: the
                                            // file and cache are dropped, and the outer finally
                                            // resets staging.
                                            keepEpgFile = false;
                                            clearEpgCache();
                                            return EpgUpdateResult.failed("Interrupted");
                                        }
                                        ManualUpdateState.waitWhileManualUpdateActive();
                                    }

                                    // A stop that arrived while waiting ends here. The current
                                    // batch was taken out of epgEntries before this point and is
                                    // not inserted.
                                    if (!progressTracker.isActive() || !throttle.canContinue(epgStartTime)) {
                                        Log.i(TAG, "⏰ EPG interrompu de manière contrôlée - sauvegarde finale");
                                        throttle.saveCheckpoint(parsedPrograms, totalProgramsInserted[0]);
                                        stagingConfigured = false;
                                        return new EpgUpdateResult(parsedPrograms, totalProgramsInserted[0],
                                                "Controlled interruption at " + parsedPrograms + " programs", true, true);
                                    }

                                    // The counter is raised before submit, so the wait loops never
                                    // see fewer outstanding batches than exist.
                                    pendingChunkWorkers.incrementAndGet();
                                    DispatchRunnable task = new DispatchRunnable(this, progressTracker, batch, totalProgramsInserted, pendingChunkWorkers, 0);
                                    try {
                                        dbExecutor.submit(task);
                                    } catch (RejectedExecutionException rejected) {
                                        Log.w(TAG, "⚠️ DB executor indisponible, insertion de secours sur le thread courant", rejected);
                                        // When the executor refuses the task, the batch is
                                        // inserted on the parsing thread, so it is not lost.
                                        task.run();
                                    }
                                    batchCount = 0;
                                }
                            }

                            eventType = xmlParser.next();
                        } catch (Exception e) {
                            Log.e(TAG, "❌ Error processing EPG element", e);
                            // A failure on one element is logged and the parser advances one
                            // event. If next() itself throws, the exception leaves the loop and is
                            // caught below as a parsing error.
                            eventType = xmlParser.next();
                        }
                    }

                    // Vérifier si l'annulation/pause a été demandée pendant le parsing
                    if (!progressTracker.isActive() || !throttle.canContinue(epgStartTime)) {
                        // A stop during parsing keeps staging and the cached file, so the next
                        // call can resume from the checkpoint.
                        throttle.saveCheckpoint(parsedPrograms, totalProgramsInserted[0]);
                        stagingConfigured = false;
                        return new EpgUpdateResult(parsedPrograms, totalProgramsInserted[0],
                                "Interrupted during parsing at " + parsedPrograms + " programs", true, true);
                    }

                    // Insérer le batch final
                    if (!epgEntries.isEmpty()) {
                        ArrayList<EPGEntity> finalBatch = new ArrayList<>(epgEntries);
                        try {
                            Log.v(TAG, "💾 Insertion batch final EPG: " + finalBatch.size() + " programmes");
                            // The last partial batch is inserted directly on this thread, not
                            // through the executor.
                            int insertedFinalBatch = saveEpgEntries(finalBatch);
                            if (insertedFinalBatch > 0) {
                                totalProgramsInserted[0] += insertedFinalBatch;
                                Log.d(TAG, "[EPG] Final batch inserted successfully: " + insertedFinalBatch + " programs");
                            } else {
                                Log.d(TAG, "[EPG] Final batch skipped (aucun programme valide)");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "[EPG] ❌ CRITICAL ERROR inserting final batch (" + finalBatch.size() + " programs)", e);
                        }
                    }

                    progressTracker.report(95, context.getString(R.string.update_epg_finalizing));
                    // Attendre la fin des batches envoyés aux workers DB
                    long lastChunkCommitCopy = 0L;
                    // Waits in 100 ms steps, with a progress line every 750 ms, until the
                    // submitted batches finish. The wait ends early if the tracker turns inactive
                    // or the thread is interrupted.
                    while (pendingChunkWorkers.get() > 0 && progressTracker.isActive()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        ManualUpdateState.waitWhileManualUpdateActive();
                        long waitNow = System.currentTimeMillis();
                        if (waitNow - lastChunkCommitCopy > 750) {
                            progressTracker.report(96, context.getString(R.string.update_epg_committing_batches, totalProgramsInserted[0], Math.max(0, pendingChunkWorkers.get())));
                            lastChunkCommitCopy = waitNow;
                        }
                    }

                    // Batches may still be outstanding here. A resumable result is returned rather
                    // than promoting staging.
                    if (!progressTracker.isActive() || !throttle.canContinue(epgStartTime)) {
                        throttle.saveCheckpoint(parsedPrograms, totalProgramsInserted[0]);
                        stagingConfigured = false;
                        return new EpgUpdateResult(parsedPrograms, totalProgramsInserted[0], "Interrupted during finalization", true, true);
                    }

                    // Log final des statistiques
                    Log.i(TAG, String.format(
                        "📊 EPG updated: %d programs inserted, %d skipped (old), %d skipped (future), %d skipped (resume)",
                        totalProgramsInserted[0], skippedOldPrograms, skippedFutureAnchorPrograms, skippedDuringResume));

                    if (invalidProgrammeCount.get() > 0) {
                        Log.w(TAG, "⚠️ EPG Logic: " + invalidProgrammeCount.get() + " programme textes invalides ignorés.");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "❌ Error parsing EPG XML", e);
                    keepEpgFile = false;
                    clearEpgCache();
                    return EpgUpdateResult.failed("XML parsing error: " + e.getMessage());
                }

                // Parsing completed, so the finally below deletes the file.
                keepEpgFile = false;
                Log.d(TAG, "✅ [Logic] updateEPGOptimizedWithChunking() terminé avec succès");

                // Drops the validity keys, so the next run downloads again instead of reusing this
                // guide.
                clearEpgCache();
                int insertedCount = totalProgramsInserted[0];
                // The parsed count is preferred and the inserted count used when nothing was
                // counted. Both feed the promotion progress handler.
                int totalEpgParsed = parsedPrograms > 0 ? parsedPrograms : insertedCount;
                if (database != null && playlistId > -1) {
                    if (stagingEnabled && stagingPrepared) {
                        // Promotion happens only when this run prepared staging. Otherwise the
                        // final progress report is sent here instead.
                        IptvUtils.promoteStagingEpg(
                                database,
                                playlistId,
                                new EpgProgressHandler(totalEpgParsed > 0 ? totalEpgParsed : insertedCount, insertedCount, 0, this, progressTracker)
                        );
                        // Set only after promotion returned, so a throwing promotion still resets
                        // staging in the finally below.
                        success = true;
                    } else {
                        progressTracker.report(100, context.getString(R.string.update_epg_completed, insertedCount));
                    }
                } else {
                    progressTracker.report(100, context.getString(R.string.update_epg_completed, insertedCount));
                }
                // A completed result is returned whether or not staging was promoted.
                return EpgUpdateResult.completed(parsedPrograms, insertedCount);

            } finally {
                // Deletion of the cached file follows keepEpgFile. An undeletable file is left for
                // process exit.
                if (!keepEpgFile && epgFile != null && epgFile.exists() && !epgFile.delete()) {
                    epgFile.deleteOnExit();
                }
                if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                    tempFile.deleteOnExit();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "❌ [Logic] updateEPGOptimizedWithChunking() ÉCHEC", e);
            progressTracker.report(80, context.getString(R.string.update_error_epg_failed, e.getMessage()));
            clearEpgCache();
            return EpgUpdateResult.failed("Exception: " + e.getMessage());
        } finally {
            // Staging is reset only when this run prepared it, did not promote it, and did not end
            // with a resumable interruption.
            if (stagingEnabled && stagingPrepared && !success && stagingConfigured) {
                if (database != null && playlistId > -1) {
                    IptvUtils.resetEpgStaging(database);
                }
            }
        }
    }

    private static final String TYPE_FILM = "film";

    /**
     * Synchronise les films : streaming VOD, repli sur l'import complet si le streaming
     * échoue ou ne renvoie rien, sauvegarde du dernier lot puis suppression des films obsolètes.
     */
    public final boolean syncFilms(ProgressCallback cb) {
        // Refreshes films with the flow of updateSeries. VodStreamCallback gets the shared state,
        // and the full-list fallback runs on a stream exception or when no film id was received.
        // Then leftovers are saved and films no longer on the server are deleted, with deletion
        // refused when nothing was received and the library is not empty. Progress runs from 0 to
        // 25.
        AppDatabase db = this.database;
        XtreamClient client = this.client;
        Context ctx = this.context;

        try {
            cb.onProgress(0, ctx.getString(R.string.update_films_preparation));
            cb.onProgress(5, ctx.getString(R.string.update_downloading_categories));

            // Récupérer les catégories de films
            JSONArray categoriesArray = (JSONArray) client.getVodCategories().get();
            if (categoriesArray == null) {
                cb.onProgress(10, ctx.getString(R.string.update_error_vod_categories));
                return false;
            }

            HashMap<String, String> categoryMap = new HashMap<>();

            // Construire la table des catégories
            for (int i = 0; i < categoriesArray.length(); i++) {
                JSONObject catObj = categoriesArray.getJSONObject(i);
                String catId = getCategoryId(catObj);
                if (catId != null) {
                    categoryMap.put(catId, catObj.optString("category_name", "Autres"));
                }
            }

            cb.onProgress(10, ctx.getString(R.string.update_downloading_films));

            // Charger les hashes existants, via un cache LRU au-delà de 20000 entrées
            ContentHashDao hashDao = db.getContentHashDao();
            Map<Integer, String> existingHashes;
            int estimatedItemCount = hashDao.countHashes(userId, playlistId, TYPE_FILM);

            Log.d(TAG, "[Films] Hash count total: " + estimatedItemCount);

            // Same 20000-hash threshold as series and channels.
            boolean useLRU = estimatedItemCount > 20000;

            if (useLRU) {
                Log.d(TAG, "[Films] Utilisation cache LRU pour " + estimatedItemCount + " hashes (éviter OOM)");
                existingHashes = new ContentHashMap(hashDao, TYPE_FILM, userId, playlistId);
            } else {
                Log.d(TAG, "[Films] Chargement normal des " + estimatedItemCount + " hashes");
                existingHashes = hashDao.getHashes(userId, playlistId, TYPE_FILM);
            }

            // Compteurs partagés avec le streaming
            final int[] added = {0};
            final int[] updated = {0};
            final int[] unchanged = {0};
            final int[] deleted = {0};
            final int[] totalProcessed = {0};

            // These raw collections play the same roles for the stream callback and for the
            // fallback: allHashes maps group keys to groups, seenIds holds resolved group keys,
            // and allIds holds received film ids.
            final HashMap allHashes = new HashMap<>();
            final HashSet seenIds = new HashSet<>();

            final ArrayList batchInsert = new ArrayList<>();
            final ArrayList batchUpdate = new ArrayList<>();
            final ArrayList batchDelete = new ArrayList<>();
            final HashSet<Integer> allIds = new HashSet<>();

            final int batchSize = XtreamClient.getAdaptiveBatchSize();
            Log.d(TAG, "[Films] Utilisation batch adaptatif: " + batchSize);

            // Streaming d'abord ; si échec ou aucun film reçu, import complet de repli
            boolean streamingSuccess;
            boolean oldMethodExecuted = false;

            // The callback gets its own flag value 2. A successful call with an empty allIds still
            // leads to the fallback.
            try {
                client.streamVodStreams(new VodStreamCallback(this, cb, categoryMap, existingHashes,
                        allHashes, seenIds, allIds, batchInsert, batchUpdate, batchDelete,
                        added, updated, unchanged, totalProcessed, batchSize, hashDao, 2));
                streamingSuccess = true;
            } catch (Exception e) {
                Log.e(TAG, "[Films] Erreur lors du streaming VOD", e);
                streamingSuccess = false;
            }

            // An empty stream is retried through the full list, so that the deletion step never
            // sees a falsely empty server.
            if (!streamingSuccess || allIds.isEmpty()) {
                if (streamingSuccess && allIds.isEmpty()) {
                    // Un streaming vide ne doit pas entraîner la suppression des films existants
                    Log.w(TAG, "[Films] Aucun film reçu via streaming - tentative fallback pour éviter une suppression accidentelle");
                }
                cb.onProgress(20, ctx.getString(R.string.update_retry_films));

                // Repartir d'un état vide avant le repli
                batchInsert.clear();
                batchUpdate.clear();
                batchDelete.clear();
                allIds.clear();
                deleted[0] = 0;
                unchanged[0] = 0;
                updated[0] = 0;
                added[0] = 0;
                totalProcessed[0] = 0;
                seenIds.clear();
                allHashes.clear();

                // Recharger les hashes existants
                Map<Integer, String> freshHashes;
                try {
                    if (useLRU) {
                        freshHashes = new ContentHashMap(hashDao, TYPE_FILM, userId, playlistId);
                    } else {
                        freshHashes = hashDao.getHashes(userId, playlistId, TYPE_FILM);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "[Films] Impossible de recharger les hashes, fallback avec map vide", e);
                    freshHashes = new HashMap<>();
                }

                // batchDelete is passed where the fallback expects its list of hash updates, so
                // the hashes of queued films collect in it.
                oldMethodExecuted = fallbackImportFilms(
                        categoryMap, freshHashes, allHashes, seenIds, allIds,
                        batchInsert, batchUpdate, batchDelete, added, updated, unchanged, totalProcessed,
                        batchSize, db, hashDao, cb, playlistId, userId
                );

                if (!oldMethodExecuted) {
                    cb.onProgress(20, ctx.getString(R.string.update_error_films));
                    return false;
                }

                if (oldMethodExecuted) {
                    Log.d(TAG, "[Films] Fallback get_vod_streams exécuté avec succès");
                }
            }

            // Sauvegarder le dernier lot
            if (!batchInsert.isEmpty() || !batchUpdate.isEmpty()) {
                try {
                    // The leftover films are saved with the hash list that the stream or fallback
                    // filled.
                    db.runInTransaction(new DbSaveTask(batchInsert, db, batchUpdate, batchDelete, hashDao, 0));
                } catch (Exception e) {
                    Log.e(TAG, "[Films] Erreur lors de la sauvegarde du lot", e);
                }
            }

            // Nettoyage final des films obsolètes
            Log.d(TAG, "[Films] Nettoyage des films obsolètes...");

            // Stored stream ids come back as strings, which is why the received integers are
            // converted before the comparison below.
            ArrayList<String> localIds = db.getFilmDao().getStreamIds(userId, playlistId);
            if (allIds.isEmpty()) {
                if (!localIds.isEmpty()) {
                    Log.w(TAG, "[Films] Aucun contenu récupéré ; suppression annulée pour protéger " + localIds.size() + " films existants");
                    cb.onProgress(10, ctx.getString(R.string.update_error_films));
                    return false;
                }

                Log.w(TAG, "[Films] Aucun contenu récupéré et bibliothèque vide - rien à supprimer");
                return true;
            }

            // Obsolete films are local IDs minus received IDs, e.g. local {1,2,3} and received
            // {2,3,4} delete only {1}.
            // The stored ids are strings and the received ones integers: they are compared as strings.
            HashSet<String> toDelete = new HashSet<>(localIds);
            for (Integer receivedId : allIds) toDelete.remove(String.valueOf(receivedId));

            if (!toDelete.isEmpty()) {
                deleted[0] = toDelete.size();
                ArrayList<String> deleteList = new ArrayList<>(toDelete);
                db.getFilmDao().deleteByStreamIds(userId, playlistId, deleteList);

                // Purger les hashes des films qui ne sont plus présents
                if (!allIds.isEmpty() && totalProcessed[0] > 0) {
                    // Hashes are purged only when some film was deleted and at least one was
                    // processed, as for series and channels.
                    deleteObsoleteHashes(hashDao, TYPE_FILM, userId, playlistId, new ArrayList<>(allIds));
                    Log.d(TAG, "[Films] Purge hash obsolètes - " + allIds.size() + " IDs conservés");
                }
            }

            Log.d(TAG, "[Films] STREAMING TERMINÉ - Total traités: " + totalProcessed[0] + " | Ajouts: " + added[0] + " | Mises à jour: " + updated[0] + " | Inchangés: " + unchanged[0] + " | Supprimés: " + deleted[0]);

            // Films finish at 25, the point where other steps of the update start their own
            // ranges.
            cb.onProgress(25, ctx.getString(R.string.update_films_completed));
            return true;

        } catch (Exception e) {
            Log.e(TAG, "[Films] Exception générale", e);
            cb.onProgress(10, ctx.getString(R.string.update_error_films_failed, e.getMessage()));
            return false;
        }
    }

    /** Forgets the playlist's cached channel ids, so the guide is matched against the channels just updated. */
    public final void refreshEpg() {
        hashCache.remove(playlistId);
    }

    /** Clears a playlist's stored update state: its guide cache, guide checkpoint and cached channel ids. */
    public final void resetPlaylist(long playlistId) {
        hashCache.remove(playlistId);
        context.getSharedPreferences("EPGCachePrefs", Context.MODE_PRIVATE).edit()
                .remove("epg_cache_valid_" + playlistId).remove("epg_cache_timestamp_" + playlistId).apply();
        // The result of delete is ignored here, unlike clearEpgCache, which schedules an
        // undeletable file for deletion on exit.
        new File(getEpgCacheDir(), "cached_epg_" + playlistId + ".xml").delete();
        // The three progress keys for the given playlist are removed as well, so a later guide
        // update for it has no checkpoint to resume from.
        context.getSharedPreferences("EPGProgressPrefs", Context.MODE_PRIVATE).edit()
                .remove("epg_progress_count_" + playlistId).remove("epg_inserted_count_" + playlistId)
                .remove("epg_last_save_time_" + playlistId).apply();
    }

    /** Throws any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is unchecked and erased, so any throwable, checked or not, is thrown as
        // is. The RuntimeException return type lets callers write throw sneakyThrow(t), so the
        // compiler treats the path as ending there.
        throw (T) t;
    }
}
