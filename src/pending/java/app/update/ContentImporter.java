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
import text.KeyBuilder;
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

/**
 * Update logic for one playlist's content: series refresh, EPG stream and date helpers,
 * and EPG cache handling.
 */
public final class ContentImporter {
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final ConcurrentHashMap hashCache = new ConcurrentHashMap<>();
    public volatile boolean active = true;
    public final Context context;
    public final AppDatabase database;
    public final XtreamClient client;
    public final long userId;
    public final long playlistId;
    public final ExecutorService dbExecutor;

    public ContentImporter(Context context0, AppDatabase appDatabase0, XtreamClient xtreamClient0, long userId, long playlistId, ExecutorService executorService0) {
        this.context = context0;
        this.database = appDatabase0;
        this.client = xtreamClient0;
        this.userId = userId;
        this.playlistId = playlistId;
        this.dbExecutor = executorService0 == null ? Executors.newFixedThreadPool(2) : executorService0;
        DebugLog.appendAndLog(
                KeyBuilder.build(
                                userId,
                                "✅ UpdateServiceLogic créé - userId=",
                                ", playlistId=")
                        .append(playlistId)
                        .append(", dbExecutor="),
                executorService0 == null ? "default" : "injected",
                "UpdateServiceLogic");
    }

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
        if (remote_ids.isEmpty()) {
            dao.deleteAll(userId, playlistId, type);
            return;
        }
        int offset = 0;
        while (offset < remote_ids.size()) {
            int chunkSize = 900;
            int nextIndex = Math.min(offset + chunkSize, remote_ids.size());
            List chunk = remote_ids.subList(offset, nextIndex);
            try {
                dao.deleteNotIn(type, userId, playlistId, chunk);
                int chunkNumber = (offset / chunkSize) + 1;
                int totalChunks = (remote_ids.size() + chunkSize - 1) / chunkSize;
                Log.v("UpdateServiceLogic", String.format("Hash obsolètes supprimés pour %s - chunk %d/%d (%d IDs)", type, chunkNumber, totalChunks, chunk.size()));
            } catch (Exception e) {
                int chunkNumber = (offset / chunkSize) + 1;
                Log.e("UpdateServiceLogic", String.format("Erreur lors de la suppression des hash obsolètes pour %s (chunk %d)", type, chunkNumber), e);
            }
            offset += chunkSize;
        }
    }

    public static String getCategoryId(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        String raw = obj.optString("category_id", null);
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) {
            return null;
        }
        return trimmed;
    }

    public static boolean isDummy(String name) {
        if (name == null) {
            return false;
        }
        return name.trim().toLowerCase(Locale.ROOT).contains("dummy");
    }

    public static InputStream openEpgStream(String rawUrl, boolean follow) throws IOException {
        if (TextUtils.isEmpty(rawUrl)) {
            throw new IOException("Empty EPG URL");
        }
        IOException last = null;
        String current = rawUrl;
        for (int attempt = 0; attempt <= 1; attempt++) {
            try {
                return NetworkUtils.openStream(current, 15000, 30000, follow);
            } catch (IOException e) {
                last = e;
                // Single HTTPS→HTTP fallback on the first failure
                if (attempt == 0 && current.toLowerCase(Locale.ROOT).startsWith("https://")) {
                    String httpUrl = UrlUtils.toHttp(current);
                    if (!TextUtils.equals(httpUrl, current)) {
                        Log.d("UpdateServiceLogic", "Fallback HTTPS→HTTP (Logic) pour EPG: " + current + " -> " + httpUrl);
                        current = httpUrl;
                        continue;
                    }
                }
                break;
            }
        }
        if (last != null) {
            throw last;
        }
        return null;
    }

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
            android.util.Log.w("UpdateServiceLogic", "Error parsing EPG date: " + str, e);
            return 0L;
        }
    }

    public static String readTextSafely(XmlPullParser xpp, String str, AtomicInteger errors) throws IOException {
        try {
            return xpp.nextText();
        } catch (XmlPullParserException e) {
            errors.incrementAndGet();
            Log.w("UpdateServiceLogic", "⚠️ [Logic] EPG Parsing - Texte invalide dans <" + str + ">, contenu ignoré.", e);
            try {
                // Skip token if error occurred
                xpp.nextToken();
            } catch (Exception ignored) {
            }
            return "";
        }
    }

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

            progress.onProgress(30, context.getString(R.string.update_series_preparation));
            JSONArray array = (JSONArray) client.getSeriesCategories().get();
            if (array == null) {
                progress.onProgress(30, context.getString(R.string.update_error_series_categories));
                return false;
            }
            categoryNames = new HashMap<>();
            for (int index = 0; index < array.length(); index++) {
                JSONObject jsonObject = array.getJSONObject(index);
                String categoryId = getCategoryId(jsonObject);
                if (categoryId != null) {
                    categoryNames.put(categoryId, jsonObject.optString("category_name", "Autres"));
                }
            }
            dao = database.getContentHashDao();
            int hashCount = dao.count(this.userId, this.playlistId, "serie");
            Log.d("UpdateServiceLogic", "[Séries] Hash count total: " + hashCount);
            // Large hash tables go through an LRU-backed map to avoid running out of memory
            useLru = hashCount > 20000;
            if (useLru) {
                Log.d("UpdateServiceLogic", "[Séries] Utilisation cache LRU pour " + hashCount + " hashes (éviter OOM)");
                existing = new LruHashMap(dao, "serie", this.userId, this.playlistId);
            } else {
                Log.d("UpdateServiceLogic", "[Séries] Chargement normal des " + hashCount + " hashes");
                existing = dao.getHashes(this.userId, this.playlistId, "serie");
            }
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
            batchSize = XtreamClient.getAdaptiveBatchSize();
            Log.d("UpdateServiceLogic", "[Séries] Utilisation batch adaptatif: " + batchSize);

            boolean streamed;
            try {
                client.streamSeries(new SeriesStreamHandler(this, progress, categoryNames, existing, newHashes, processedKeys, remoteIds, seriesToInsert, seriesToUpdate, hashesToSave, added, updated, unchanged, processed, batchSize, dao, 0));
                streamed = true;
            } catch (Exception e) {
                Log.e("UpdateServiceLogic", "[Séries] Erreur lors du streaming Séries", e);
                streamed = false;
            }

            boolean fallbackDone;
            if (streamed && !remoteIds.isEmpty()) {
                fallbackDone = false;
            } else {
                if (streamed && remoteIds.isEmpty()) {
                    Log.w("UpdateServiceLogic", "[Séries] Aucune donnée reçue via streaming - tentative fallback pour éviter une suppression accidentelle");
                }
                String retryMessage = context.getString(R.string.update_retry_series);
                progress.onProgress(40, retryMessage);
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
                    if (useLru) {
                        reloaded = new LruHashMap(dao, "serie", this.userId, this.playlistId);
                    } else {
                        reloaded = dao.getHashes(this.userId, this.playlistId, "serie");
                    }
                } catch (Exception e) {
                    Log.w("UpdateServiceLogic", "[Séries] Impossible de recharger les hashes, fallback avec map vide", e);
                    reloaded = new HashMap<>();
                }

                fallbackDone = fallbackImportSeries(categoryNames, reloaded, newHashes, processedKeys, remoteIds, seriesToInsert, seriesToUpdate, hashesToSave, added, updated, unchanged, processed, batchSize, this.database, dao, progress, this.playlistId, this.userId);
                if (!fallbackDone) {
                    progress.onProgress(40, context.getString(R.string.update_error_series));
                    return false;
                }
            }

            if (fallbackDone) {
                Log.d("UpdateServiceLogic", "[Séries] Fallback get_series exécuté avec succès");
            }
            if (!seriesToInsert.isEmpty() || !seriesToUpdate.isEmpty()) {
                AppDatabase db = this.database;
                try {
                    db.runInTransaction(new BatchSaveCallback(seriesToInsert, db, seriesToUpdate, hashesToSave, dao, 2));
                } catch (Exception e) {
                    Log.e("UpdateServiceLogic", "[Séries] Erreur lors de la sauvegarde du lot", e);
                }
            }

            Log.d("UpdateServiceLogic", "[Séries] Nettoyage des séries obsolètes...");
            ArrayList storedIds = database.getSerieDao().getRemoteIds(this.userId, this.playlistId);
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
            HashSet obsolete = new HashSet<>(storedIds);
            obsolete.removeAll(remoteIds);
            if (!obsolete.isEmpty()) {
                deleted[0] = obsolete.size();
                ArrayList obsoleteIds = new ArrayList<>(obsolete);
                database.getSerieDao().deleteByRemoteIds(this.userId, this.playlistId, obsoleteIds);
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
            progress.onProgress(40, context.getString(R.string.update_error_series_failed, e.getMessage()));
            return false;
        }
    }

    public final void resetCurrentPlaylist() {
        resetPlaylist(playlistId);
    }

    public final void clearEpgCache() {
        SharedPreferences.Editor editor = context.getSharedPreferences("EPGCachePrefs", 0).edit();
        long playlistId = this.playlistId;
        editor.remove("epg_cache_valid_" + playlistId).remove("epg_cache_timestamp_" + playlistId).apply();
        File file = getEpgCacheFile();
        if (file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }
}
