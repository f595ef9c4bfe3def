package app.update;

import android.content.Context;
import android.util.Log;

import com.myapp.wave.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.dao.ContentHashDao;
import com.albevo.wave_iptv.entity.ContentHashEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import api.XtreamClient;
import app.tasks.ProgressCallback;
import util.ContentHasher;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports live channels and series for one user and playlist, and filters EPG programmes against
 * the playlist's channel ids. Progress values are percentages handed to ProgressCallback.
 */
public final class ContentImporter {
    private static final String TAG = "UpdateServiceLogic";

    /**
     * Progress checkpoints. Channels report 50 at start, 60 on failure and 60 + 20 = 80 when done.
     * Series move from 35 towards 65.
     */
    private static final int LIVE_INIT_PROGRESS       = 50;
    private static final int CHANNELS_PROGRESS        = 60;
    private static final int SERIES_INIT_PROGRESS     = 35;
    private static final int SERIES_PROGRESS          = 65;

    /**
     * Above this many stored channel hashes, lookups go through ContentHashMap built on hashDao
     * instead of one getHashes call that returns every row.
     */
    private static final int MAX_HASH_CACHE_SIZE = 20000;

    // Garantit qu'un seul avertissement de tvgId non correspondant est journalisé
    public final AtomicBoolean running = new AtomicBoolean(false);
    // tvgIds normalisés par playlist
    public final ConcurrentHashMap<Long, Set<String>> hashCache = new ConcurrentHashMap<>();
    public volatile boolean active = true;
    public final Context context;
    public final AppDatabase database;
    public final XtreamClient epgSource;
    public final long userId;
    public final long playlistId;
    public final ExecutorService dbExecutor;

    /**
     * The playlistId, userId and database parameters shadow the fields of the same name, and this
     * method uses the parameters. The int[] arguments are one-element counters that the caller
     * reads after the call. Returns false as soon as the callback reports it is no longer active.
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

        // First pass: resolve or create every group before any series is built, so the second pass
        // can look each one up by key.
        for (JSONObject s : series) {
            if (!callback.isActive()) return false;
            String categoryId = getCategoryId(s);
            if (categoryId == null) continue;
            String categoryName = seriesCategoryIdToName.getOrDefault(categoryId, "Autres");
            // The key includes the category name, so a renamed category maps to a different group.
            final String groupKey = playlistId + "_" + categoryId + "_" + categoryName + "_SERIE";

            // Création ou récupération du groupe
            if (existingSeriesGroups.add(groupKey)) {
                // existingSeriesGroups.add returns false for a key already seen, so each key
                // reaches the database at most once. The key stays marked even if the lookup below
                // fails or the IDs are invalid.
                try {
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

                            // A non-positive insert id leaves newGroup.id unset, and the getId()
                            // check below then keeps that group out of seriesGroups.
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
                        continue;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "[S\u00e9ries] Exception lors de la gestion du groupe: " + groupKey, e);
                }
            }
        }

        // Second pass: fingerprint each series and sort it into new, updated or unchanged.
        for (JSONObject item : series) {

            if (!callback.isActive()) return false;
            try {
                int seriesId = item.optInt("series_id", -1);

                // Items without series_id are neither counted nor recorded as seen.
                if (seriesId == -1) continue;

                // The series is marked seen and counted before the category check, so one with no
                // category still counts as processed.
                seenSeriesIds.add(seriesId);
                processedSeries[0]++;

                String seriesHash =
                        ContentHasher.seriesFingerprint(item);
                String existingHash =
                        existingSeriesHashes.get(seriesId);

                String categoryId =
                        getCategoryId(item);
                if (categoryId == null) continue;

                // A null existingHash means the series has no stored hash yet, and it goes to
                // newSeries below.
                boolean differs =
                        ContentHasher.differs(existingHash, seriesHash);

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
                        newHash.lastChecked = new Date();

                        newSeriesHashes.add(newHash);
                    }
                } else {

                    unchangedSeries[0]++;
                }
                // Sauvegarder les lots
                if ((newSeries.size() + updatedSeries.size()) >= blockSize) {
                    try {
                        database.r(new DbSaveTask(
                                newSeries, database, updatedSeries, newSeriesHashes, hashDao, 2
                        ));
                    } catch (Exception e) {
                        Log.e(TAG, "[S\u00e9ries] Erreur lors de la sauvegarde du lot", e);
                    }

                    // The buffers are cleared even when the save call throws, so the next block
                    // starts empty.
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
                    // With no known total, the processed count is used as the total, which reports
                    // the full 65. For example, 500 processed of 2000 gives 35 + 500*30/2000 = 42.
                    // The min caps progress at 65 if the count exceeds the total.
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
                // A failing item is logged and the loop moves on to the next series.
                Log.e(TAG, "[S\u00e9ries] Erreur lors du traitement d'une s\u00e9rie", e);

            }
        }

        return callback.isActive();
    }

    /**
     * -1 means no playlist. Programmes older than seven days before now are deleted for this
     * playlist only.
     */
    public final void purgeOldEpg(long playlistId) {
        if (playlistId == -1L || database == null) {
            return;
        }

        long retentionMillis = TimeUnit.DAYS.toMillis(7L);
        long cutoffMillis = System.currentTimeMillis() - retentionMillis;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss ' +0000'", Locale.US);
        // The cutoff is rendered in UTC so it does not shift with the device time zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String cutoff = format.format(new Date(cutoffMillis));

        try {
            database.r(() -> database.getEpgDao().deleteOldEPGPrograms(cutoff, playlistId));
            Log.d(TAG, "[Logic][EPG] Suppression cibl\u00e9e (> 7 jours) playlistId=" + playlistId
                    + ", cutoff=" + cutoff);
        } catch (Exception e) {
            Log.w(TAG, "[Logic][EPG] Impossible de purger les donn\u00e9es anciennes pour playlistId="
                    + playlistId, e);
        }
    }

    /**
     * Returns false for a blank or dummy channel id, a dummy title, or a missing or non-positive
     * playlist. Otherwise returns true, even when the id matches no known tvgId.
     */
    public final boolean matchesEpgChannel(EPGEntity epgEntity) {
        String rawChannelId = epgEntity.channelId;
        String trimmedChannelId;
        String channelXmlId;
        if (rawChannelId != null && !(trimmedChannelId = rawChannelId.trim()).isEmpty()) {
            // Locale.ROOT keeps lower-casing independent of the device language.
            channelXmlId = trimmedChannelId.toLowerCase(Locale.ROOT);
        } else {
            channelXmlId = null;
        }
        if (channelXmlId == null || isDummy(channelXmlId)) {
            return false;
        }

        if (isDummy(epgEntity.title)) {
            return false;
        }

        Long groupId = epgEntity.playlistId;
        if (groupId != null && groupId > 0) {
            Set<String> epgIds = hashCache.get(groupId);
            // tvgIds are read from the database once per playlist and then served from hashCache.
            if (epgIds == null) {
                if (database == null) {
                    // Without a database nothing is cached and every programme is kept.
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
                if (normalized.isEmpty()) {
                    // An empty set is cached too, so a playlist with no usable tvgId is not
                    // queried again.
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

                // compareAndSet lets only the first mismatch on this instance log a warning.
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

    public final boolean updateChannels(ProgressCallback callback) {
        try {
            callback.onProgress(LIVE_INIT_PROGRESS,
                context.getString(R.string.update_channels_preparation));

            // Récupérer les catégories live
            JSONArray categories = (JSONArray) epgSource.fetchLiveCategories().get();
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
            // The count decides between full loading and ContentHashMap before any hash is read.
            int totalHashers = hashDao.countHashes(userId, playlistId, "channel");
            Log.d(TAG, "[Cha\u00eenes] Hash count total: " + totalHashers);

            Map<Integer, String> existingChannelHashes;
            if (totalHashers > MAX_HASH_CACHE_SIZE) {
                Log.d(TAG, "[Cha\u00eenes] Utilisation cache LRU pour " + totalHashers + " hashes (\u00e9viter OOM)");
                // Utiliser un cache avec éviction LRU pour les très grosses listes
                existingChannelHashes = new ContentHashMap(hashDao, "channel", userId, playlistId);
            } else {
                Log.d(TAG, "[Cha\u00eenes] Chargement normal des " + totalHashers + " hashes");
                // Charger normalement si taille gérable
                existingChannelHashes = hashDao.getHashes(userId, playlistId, "channel");
            }

            // One-element arrays let ChannelStreamHandler update the counters that are logged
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
            int adaptiveBatchSize = XtreamClient.adaptiveBatchSize();
            Log.d(TAG, "[Cha\u00eenes] Utilisation batch adaptatif: " + adaptiveBatchSize);

            Log.d(TAG, "[Cha\u00eenes] STREAMING des cha\u00eenes avec pr\u00e9servation des groupes personnalis\u00e9s...");

            try {
                // Streamer les chaînes avec callback
                epgSource.streamLiveStreams(new ChannelStreamHandler(
                    this, callback, categoryIdToName, existingGroups, channelGroups, seenChannelIds,
                    processedChannels, existingChannelHashes, channels, addedChannels, updates,
                    updatedChannels, newHashes, unchangedChannels, adaptiveBatchSize, hashDao
                ));
            } catch (Exception e) {
                Log.e(TAG, "[Cha\u00eenes] Erreur lors du streaming Live", e);
                callback.onProgress(CHANNELS_PROGRESS,
                    context.getString(R.string.update_error_channels));
                return false;
            }

            // Sauvegarder les dernières chaînes si nécessaire
            if (!channels.isEmpty() || !updates.isEmpty()) {
                try {
                    database.r(new DbSaveTask(
                        channels, database, updates, newHashes, hashDao, 1
                    ));
                } catch (Exception e) {
                    Log.e(TAG, "[Cha\u00eenes] Erreur lors de la sauvegarde du lot", e);
                }
            }

            // Suppression des chaînes obsolètes
            Log.d(TAG, "[Cha\u00eenes] Nettoyage des cha\u00eenes obsol\u00e8tes...");

            ArrayList<Integer> allChannelIds = database.getChaineTVDao().getStreamIds(userId, playlistId);

            // Aucune chaîne reçue : ne rien supprimer
            if (seenChannelIds.isEmpty()) {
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
            obsoleteIds.removeAll(seenChannelIds);

            if (!obsoleteIds.isEmpty()) {
                deletedChannels[0] = obsoleteIds.size();

                ArrayList<Integer> obsoleteList = new ArrayList<>(obsoleteIds);
                database.getChaineTVDao().deleteByStreamIds(userId, playlistId, obsoleteList);

                // Purge globale des hash obsolètes
                if (!seenChannelIds.isEmpty() && processedChannels[0] > 0) {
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

            // Completion is reported at 60 + 20 = 80.
            callback.onProgress(CHANNELS_PROGRESS + 20,
                context.getString(R.string.update_channels_completed));

            return true;
        } catch (Exception e) {
            // Any other error ends the update with false, and the message is shown through the
            // callback.
            Log.e(TAG, "[Cha\u00eenes] Erreur majeure lors de la mise \u00e0 jour streaming optimis\u00e9e", e);
            callback.onProgress(CHANNELS_PROGRESS,
                context.getString(R.string.update_error_channels_failed, e.getMessage()));
            return false;
        }
    }
}
