package app.update;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import api.XtreamClient;
import app.iptv.util.DateUtils;
import app.iptv.util.IptvUtils;
import app.iptv.util.ManualUpdateState;
import app.tasks.ProgressCallback;
import com.myapp.wave.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.dao.ContentHashDao;
import com.albevo.wave_iptv.entity.ContentHashEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContentImporter {
    public final AppDatabase database;
    public final ExecutorService dbExecutor;
    public final Context context;
    public final long playlistId;
    public final long userId;
    public final XtreamClient epgSource;

    /**
     * There is one importer per playlist and user; the EPG cache keys and file name are built from
     * playlistId.
     */
    public final ConcurrentHashMap hashCache = new ConcurrentHashMap<>();
    /**
     * This flag is volatile because another thread can clear it while an import runs. It is passed
     * to the EPG insert.
     */
    public volatile boolean active = true;

    /**
     * Checked JSON failures, such as a missing stream_id, are rethrown unchecked. A failure to
     * build the stream URL only leaves the URL empty, and the channel is still built.
     */
    public final ChaineTVEntity buildChannel(JSONObject item, HashMap<String, String> categoryNames, long playlistId, long userId, Long groupId) {
        try {
            ChaineTVEntity channel = new ChaineTVEntity();
            channel.streamId = item.getInt("stream_id");
            channel.playlistId = playlistId;
            channel.userId = userId;
            // Défense en profondeur contre les champs String null
            String streamName = item.optString("name", "");
            channel.name = (streamName != null) ? streamName : "";
            long startNanos = SystemClock.elapsedRealtimeNanos();
            String tempUrl = "";
            try {
                tempUrl = epgSource.getLiveStreamUrl(item.getInt("stream_id"));
                // Elapsed nanoseconds divided by 1,000,000 give milliseconds. A call of 10 ms or
                // more is logged as slow.
                long elapsedMs = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000000L;
                if (elapsedMs >= 10L) {
                    android.util.Log.w("UpdateServiceLogic", "⚠️ getLiveStreamUrl cost: " + elapsedMs + "ms (id=" + item.getInt("stream_id") + ")");
                }
            } catch (Exception e) {
                tempUrl = "";
            }
            channel.streamUrl = tempUrl;
            String streamIcon = item.optString("stream_icon", "");
            channel.streamIcon = (streamIcon != null) ? streamIcon : "";
            String epgChId = item.optString("epg_channel_id", "");
            channel.setEpgChannelId((epgChId != null) ? epgChId : "");
            String categoryId = getCategoryId(item);
            channel.setCategoryId(categoryId != null ? categoryId : "");
            channel.groupId = groupId;
            // An unknown, empty or blank category falls back to "Autres".
            String category = (categoryId != null && !categoryId.isEmpty()) ? categoryNames.get(categoryId) : null;
            if (category == null || category.trim().isEmpty()) {
                category = "Autres";
            }
            channel.categoryName = category;
            channel.tvArchive = item.optInt("tv_archive", 0);
            channel.tvArchiveDuration = item.optInt("tv_archive_duration", 0);
            // For channels and films the "added" date wins. A result of 0 falls back to
            // last_modified.
            int dateAutonome = DateUtils.toUnixSeconds(item.optString("added", ""));
            if (dateAutonome == 0) {
                dateAutonome = DateUtils.toUnixSeconds(item.optString("last_modified", ""));
            }
            channel.addedAt = dateAutonome;

            // Filet de sécurité — Garantir aucun champ String null sur ce channel avant persistance
            if (channel.name == null)          channel.name = "";
            if (channel.streamUrl == null) channel.streamUrl = "";
            if (channel.streamIcon == null)          channel.streamIcon = "";
            if (channel.epgChannelId == null)      channel.setEpgChannelId("");
            return channel;
        } catch (Throwable thrown) {
            // Relance les exceptions vérifiées (JSONException) sans les déclarer
            throw sneakyThrow(thrown);
        }
    }

    public final FilmEntity buildFilm(JSONObject item, long userId, long playlistId, Long groupId) throws JSONException {
        FilmEntity movie = new FilmEntity();
        movie.streamId = item.getInt("stream_id");
        movie.userId = userId;
        movie.playlistId = playlistId;
        // Défense en profondeur contre les champs String null
        String movieName = item.optString("name", "");
        movie.name = (movieName != null) ? movieName : "";
        movie.description = item.optString("description", "");
        long startNanos = SystemClock.elapsedRealtimeNanos();
        String tempUrl = "";
        try {
            tempUrl = epgSource.getVodStreamUrl(item.getInt("stream_id"));
            long elapsedMs = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000000L;
            if (elapsedMs >= 10L) {
                android.util.Log.w("UpdateServiceLogic", "⚠️ getVodStreamUrl cost: " + elapsedMs + "ms (id=" + item.getInt("stream_id") + ")");
            }
        } catch (Exception e) {
            tempUrl = "";
        }
        movie.streamUrl = tempUrl;
        String streamIcon = item.optString("stream_icon", "");
        movie.streamIcon = (streamIcon != null) ? streamIcon : "";
        movie.rating = item.optString("rating", "0");
        String categoryId = getCategoryId(item);
        movie.categoryId = categoryId != null ? categoryId : "";
        // 9999 is the group order used when no group row is found for groupId.
        GroupEntity movieGroup = database.getGroupDao().findById(groupId);
        if (movieGroup != null) {
            movie.groupOrder = movieGroup.getOrder();
        } else {
            movie.groupOrder = 9999;
        }
        int dateAutonome = DateUtils.toUnixSeconds(item.optString("added", ""));
        if (dateAutonome == 0) {
            dateAutonome = DateUtils.toUnixSeconds(item.optString("last_modified", ""));
        }
        movie.addedAt = dateAutonome;
        movie.containerExtension = item.optString("container_extension", "");
        movie.groupId = groupId;

        // Filet de sécurité — Garantir aucun champ String null sur ce film avant persistance
        if (movie.name == null) movie.name = "";
        if (movie.streamUrl == null)     movie.streamUrl = "";
        if (movie.streamIcon == null)   movie.streamIcon = "";
        if (movie.genre == null)     movie.genre = "";

        return movie;
    }

    public final SerieEntity buildSeries(JSONObject item, long createdAt, long updatedAt, Long groupId) throws JSONException {
        SerieEntity series = new SerieEntity();
        series.seriesId = item.getInt("series_id");
        series.createdAt = createdAt;
        series.updatedAt = updatedAt;
        // Défense en profondeur contre les champs String null de SerieEntity
        String seriesName = item.optString("name", "");
        series.name = (seriesName != null) ? seriesName : "";
        series.displayName = (seriesName != null) ? seriesName : "";
        series.plot = item.optString("plot", "");
        String cover = item.optString("cover", "");
        series.cover = (cover != null) ? cover : "";
        String categoryId = getCategoryId(item);
        series.categoryId = (categoryId != null) ? categoryId : "";
        GroupEntity seriesGroup = database.getGroupDao().findById(groupId);
        if (seriesGroup != null) {
            series.groupOrder = seriesGroup.getOrder();
        } else {
            series.groupOrder = 9999;
        }
        // Series take the opposite priority to films: last_modified first, then "added" when the
        // result is 0.
        int dateAutonome = DateUtils.toUnixSeconds(item.optString("last_modified", ""));
        if (dateAutonome == 0) {
            dateAutonome = DateUtils.toUnixSeconds(item.optString("added", ""));
        }
        series.lastModified = dateAutonome;
        series.groupId = groupId;

        // Filet de sécurité ultime — Garantir aucun champ String null avant persistance
        if (series.name == null) series.name = "";
        if (series.displayName == null) series.displayName = series.name;
        if (series.plot == null)       series.plot = "";
        if (series.cover == null)       series.cover = "";
        if (series.cast == null)       series.cast = "";
        if (series.director == null)     series.director = "";
        if (series.genre == null)    series.genre = "";
        if (series.releaseDate == null)    series.releaseDate = "";
        if (series.rating == null)  series.rating = "";
        if (series.ratingFiveBased == null)    series.ratingFiveBased = "";
        if (series.backdropPath == null)         series.backdropPath = "";
        if (series.categoryId == null) series.categoryId = "";
        if (series.episodeRunTime == null) series.episodeRunTime = "";
        if (series.tmdbId == null)   series.tmdbId = "";
        if (series.country == null)    series.country = "";
        if (series.language == null)  series.language = "";

        if (series.youtubeTrailer == null) series.youtubeTrailer = "";
        String seriesCat = series.getCategory();
        // When getCategory() returns null, the category name falls back to "Autres".
        series.categoryName = (seriesCat != null) ? seriesCat : "Autres";
        if (series.name == null)  series.name = "";
        if (series.displayName == null)   series.displayName = "";
        if (series.cover == null)       series.cover = "";
        if (series.genre == null)     series.genre = "";

        return series;
    }

    public final boolean fallbackImportFilms(HashMap<String, String> categoryNames, Map<Integer, String> existingHashes, HashMap<String, GroupEntity> groupsByKey, HashSet<String> createdGroupKeys, HashSet<Integer> seenFilmIds, ArrayList<FilmEntity> listToInsert, ArrayList<FilmEntity> listToUpdate, ArrayList<ContentHashEntity> hashUpdates, int[] added, int[] updated, int[] unchanged, int[] totalItems, int totalOutputSize, AppDatabase database, ContentHashDao hashDao, ProgressCallback progress, long playlistId, long userId) {
        try {
            java.util.concurrent.Future<JSONArray> vodFuture = epgSource.getVodStreams();
            // This blocks until the whole VOD list has been fetched. A null result, a stop request
            // or any exception returns false, but batches already handed to processFilmBatch stay
            // saved.
            JSONArray all = vodFuture.get();
            if (all == null) {
                android.util.Log.e("UpdateServiceLogic", "[Films] Fallback get_vod_streams a retourné null");
                return false;
            }
            int totalFromApi = all.length();
            // The initial capacity is clamped to the range 1..1000. If totalOutputSize is 0 or
            // less, every item reaches processFilmBatch on its own.
            ArrayList<JSONObject> in = new ArrayList<>(Math.max(1, Math.min(totalOutputSize, 1000)));
            for (int i = 0; i < totalFromApi; i++) {
                if (!progress.isActive()) {
                    return false;
                }
                in.add(all.getJSONObject(i));
                if (in.size() >= totalOutputSize) {
                    // Here totalFromApi becomes the progress total, and totalOutputSize is used
                    // both as the chunk size and as the save threshold.
                    if (!processFilmBatch(in, categoryNames, existingHashes, groupsByKey, createdGroupKeys, seenFilmIds, listToInsert, listToUpdate, hashUpdates, added, updated, unchanged, totalItems, totalFromApi, totalOutputSize, database, hashDao, progress, playlistId, userId)) {
                        return false;
                    }
                    in.clear();
                }
            }
            if (!in.isEmpty() && !processFilmBatch(in, categoryNames, existingHashes, groupsByKey, createdGroupKeys, seenFilmIds, listToInsert, listToUpdate, hashUpdates, added, updated, unchanged, totalItems, totalFromApi, totalOutputSize, database, hashDao, progress, playlistId, userId)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            android.util.Log.e("UpdateServiceLogic", "[Films] Fallback get_vod_streams a échoué", e);
            return false;
        }
    }

    public final boolean fallbackImportSeries(HashMap<String, String> categoryNames, Map<Integer, String> existingHashes, HashMap<String, GroupEntity> groupsByKey, HashSet<String> createdGroupKeys, HashSet<Integer> seenSeriesIds, ArrayList<SerieEntity> listToInsert, ArrayList<SerieEntity> listToUpdate, ArrayList<ContentHashEntity> hashUpdates, int[] added, int[] updated, int[] unchanged, int[] totalItems, int totalOutputSize, AppDatabase database, ContentHashDao hashDao, ProgressCallback progress, long playlistId, long userId) {
        try {
            java.util.concurrent.Future<JSONArray> seriesFuture = epgSource.getSeries();
            // This blocks until the whole series list has been fetched. It follows the same
            // chunking and stop rules as fallbackImportFilms.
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
        File cacheDir = new File(context.getCacheDir(), "epg_cache");
        if (!cacheDir.exists()) {
            // A failed mkdirs is only logged, so the returned directory may not exist.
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
        // There is one file per playlist; for example, playlistId 42 uses cached_epg_42.xml.
        return new File(getEpgCacheDir(), "cached_epg_" + playlistId + ".xml");
    }

    /**
     * Sauvegarde un lot d'EPGEntity, après filtrage par chaîne.
     *
     * @param entries liste d'EPGEntity à sauvegarder
     * @return nombre d'EPGEntity retenues après filtrage
     */

    public final int saveEpgEntries(ArrayList<EPGEntity> entries) {
        // This mutates the caller's list: null entries and entries that matchesEpgChannel rejects
        // are removed in place, and the return value is how many remain.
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
        IptvUtils.insertEpgPrograms(database, entries, active, manualUpdateActive);
        ManualUpdateState.waitWhileManualUpdateActive();
        return filteredCount;
    }

    /**
     * The cache is valid only when all of these hold: the file is non-empty, the per-playlist flag
     * is set, the saved timestamp is positive and its age is at most 6 hours (21,600,000 ms).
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
        // If the wall clock moved backwards, the age is negative and the cache counts as fresh.
        long ageMs = System.currentTimeMillis() - savedTimestamp;
        long sixHoursMs = 6L * 60L * 60L * 1000L;
        boolean isExpired = ageMs > sixHoursMs;
        if (isExpired) {
            Log.d("UpdateServiceLogic", "♻️ Cache EPG expiré (" + (ageMs / 60000) + " min) - re-téléchargement requis");
        }
        return !isExpired;
    }

    /**
     * The flag and the timestamp are written in one edit so they always change together. apply()
     * updates the in-memory preferences at once and writes to disk in the background.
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
     * Processes one chunk in two passes: the first makes sure a group row exists for every
     * category in the chunk, and the second builds films against those groups. Leftovers below
     * effectiveBatchSize stay in listToInsert and listToUpdate for the caller to save, and the
     * counters in the one-element arrays keep growing across calls.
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
            // Only the first sight of a key in this pass tries the lookup or insert. If that
            // attempt throws or yields no id, the key never reaches groupsByKey, and every film in
            // that category is skipped for the rest of the pass.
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
                        long newId = db.getGroupDao().insertGroup(group);
                        if (newId > 0) {
                            group.id = newId;
                        }
                    }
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
                int filmId = item.optInt("stream_id", -1);
                if (filmId == -1) continue;
                // The id is marked as seen and counted in totalItems before the category check, so
                // items with no category still count here even though they are never saved.
                seenFilmIds.add(filmId);
                totalItems[0]++;
                String newHash = IptvUtils.vodFingerprint(item);
                String existingHash = existingHashes.get(filmId);
                String catId = getCategoryId(item);
                if (catId == null) continue; // Items sans catégorie ignorés
                // A changed or new fingerprint whose group could not be resolved gets no entity
                // and no hash record. It will show up as different again on the next run.
                if (IptvUtils.differs(existingHash, newHash)) {
                    String catName = categoryNames.getOrDefault(catId, "Autres");
                    String groupKey = currentPlaylistId + "_" + catId + "_" + catName + "_VOD";
                    GroupEntity groupEntity = groupsByKey.get(groupKey);
                    Long groupId = (groupEntity != null) ? groupEntity.getId() : null;
                    if (groupId != null) {
                        FilmEntity film = buildFilm(item, currentUserId, currentPlaylistId, groupId);
                        // A hash already stored for this id means the film row exists, so it goes
                        // to the update list rather than the insert list.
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
                        hashEntity.lastChecked = new Date();
                        hashUpdates.add(hashEntity);
                    }
                } else {
                    unchanged[0]++;
                }
                // The lists are cleared even when the transaction throws, so a batch that fails is
                // not retried in this pass.
                if (listToInsert.size() + listToUpdate.size() >= effectiveBatchSize) {
                    try {
                        db.runInTransaction(new BatchSaveCallback(listToInsert, db, listToUpdate, hashUpdates, hashDao, 0));
                    } catch (Exception saveEx) {
                        android.util.Log.e("UpdateServiceLogic", "[Films] Erreur lors de la sauvegarde du lot", saveEx);
                    }
                    listToInsert.clear();
                    listToUpdate.clear();
                    hashUpdates.clear();
                    android.util.Log.d("UpdateServiceLogic", "[Films] Lot intermédiaire sauvegardé (total=" + totalItems[0] + ") - ajouts=" + added[0] + ", mises à jour=" + updated[0] + ", inchangés=" + unchanged[0]);
                }
                // Progress runs from 15 to 65 and is reported every 500 counted items. For
                // example, 500 of 2000 gives 15 + 500*50/2000 = 27. With no known total, the count
                // itself is used as the total, which gives 65.
                if (totalItems[0] % 500 == 0) {
                    cb.onProgress(15 + Math.min(50, totalItems[0] * 50 / Math.max(1, totalOutputSize > 0 ? totalOutputSize : totalItems[0])), context.getString(R.string.update_processing_films, totalItems[0]));
                }
            } catch (Exception e) {
                android.util.Log.e("UpdateServiceLogic", "[Films] Erreur lors du traitement d'un film", e);
            }
        }
        return cb.isActive();
    }
}
