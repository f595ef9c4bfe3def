package com.albevo.wave_iptv

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import api.XtreamClient
import broadcast.BroadcastHelper
import com.myapp.wave.R
import app.iptv.util.LanguageUtils
import app.ui.ChannelStreamCallback
import app.ui.LruHashCache
import sync.UpdateBinder
import app.update.DbSaveTask
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min

/**
 * This service refreshes films and series for a single account and playlist. It compares incoming
 * items against stored content hashes and reports progress through broadcasts and shared
 * preferences.
 */
open class UpdateService : Service() {

    @JvmField
    val binder = UpdateBinder(this)

    lateinit var apiClient: XtreamClient

    @JvmField
    var cancelRequested = false

    @Volatile
    lateinit var database: AppDatabase

    @JvmField
    val filmIds = HashSet<Long>()

    @JvmField
    val activeTasks =
        java.util.concurrent.ConcurrentHashMap<String, kotlinx.coroutines.Job?>()

    @JvmField
    val cache =
        java.util.concurrent.ConcurrentHashMap<String?, PlaylistDetailsCache.CacheEntry?>()

    @JvmField
    val playlistLocks =
        java.util.concurrent.ConcurrentHashMap<String?, Any?>()

    /**
     * lastStatus, lastProgress and lastBroadcastTime hold the state of the last progress broadcast
     * and are used for throttling.
     */
    @JvmField
    var lastStatus: String? = null

    @JvmField
    var lastProgress = 0

    @JvmField
    var accountId: Long = 0

    @JvmField
    var playlistId: Long = 0

    /**
     * This value comes from SystemClock.elapsedRealtime, in milliseconds.
     */
    @JvmField
    var lastBroadcastTime: Long = 0

    /**
     * This maps each content type to its latest reported percent, and it feeds the overall
     * average.
     */
    @JvmField
    val progressByContent =
        ConcurrentHashMap<String, Int>()

    /**
     * This reconciles the stored films of accountId/playlistId with the API. It returns false when
     * categories cannot be fetched, when both the stream and the fallback fail, or when nothing is
     * received while films are already stored.
     */
    fun updateFilms(): Boolean {
        return try {
            reportContentProgress("films", 0, -1, getString(
                R.string.update_films_preparation
            ), -1)
            reportContentProgress("films", 5, -1, getString(
                R.string.update_downloading_categories
            ), -1)
            val categories = apiClient!!.getVodCategories().get()
            if (categories == null) {
                broadcastUpdateStatus(10, getString(R.string.update_error_vod_categories))
                return false
            }

            val categoryMap: MutableMap<String?, String?> = HashMap()
            // A missing category ID becomes the key "", and a missing name becomes "Autres". With
            // duplicate IDs, the last entry wins.
            for (i in 0..<categories.length()) {
                val cat = categories.getJSONObject(i)
                categoryMap[cat.optString("category_id", "")] = cat.optString(
                    "category_name", "Autres"
                )
            }

            reportContentProgress("films", 10, -1, getString(
                R.string.update_downloading_films
            ), -1)

            // Évite OOM pour les gros volumes
            val hashDao = database!!.getContentHashDao()
            val totalHashCount =
                hashDao.countHashes(accountId, this.playlistId, "film")
            Log.d(TAG, "[Films] Hash count total: $totalHashCount")
            // Above 20000 stored hashes, LruHashCache reads from hashDao instead of loading every
            // hash into one map, which bounds memory on large libraries.
            var existingHashes: MutableMap<String?, String?>?
            if (totalHashCount > 20000) { // Seuil critique pour OOM
                Log.d(
                    TAG,
                    "[Films] Utilisation cache LRU pour " + totalHashCount + " hashes (éviter OOM)"
                )
                existingHashes = LruHashCache(
                    hashDao,
                    "film",
                    accountId,
                    this.playlistId
                )
            } else {
                Log.d(
                    TAG,
                    "[Films] Chargement normal des " + totalHashCount + " hashes"
                )
                existingHashes = hashDao.getHashes(
                    accountId,
                    this.playlistId,
                    "film"
                )
            }

            // Single-element arrays let the stream callback and the fallback increment counters
            // that this method then reads.
            val totalAdded = intArrayOf(0)
            val totalUpdated = intArrayOf(0)
            val totalUnchanged = intArrayOf(0)
            val totalRemoved = intArrayOf(0)
            val totalProcessed = intArrayOf(0)
            val currentHashes: MutableMap<String?, String?> =
                HashMap()
            val processedFilmKeys: MutableSet<String?> = HashSet()

            val filmsToInsert = ArrayList<Any?>()
            val filmsToUpdate = ArrayList<Any?>()
            val hashesToSave = ArrayList<Any?>()

            // Collecte tous les IDs reçus depuis l'API pour la suppression
            val apiReceivedIds: MutableSet<Long?> = HashSet()

            val batchSize: Int = XtreamClient.computeBatchSize()
            Log.d(TAG, "[Films] Utilisation batch adaptatif: $batchSize")

            // Streaming en temps réel
            var streamSucceeded = false
            try {
                val channelCallback =
                    ChannelStreamCallback(
                        this,
                        categoryMap,
                        existingHashes,
                        currentHashes,
                        processedFilmKeys,
                        apiReceivedIds,
                        filmsToInsert,
                        filmsToUpdate,
                        hashesToSave,
                        totalAdded,
                        totalUpdated,
                        totalUnchanged,
                        totalProcessed,
                        batchSize,
                        hashDao,
                        this,
                        1
                    )
                // The callback fills the pending lists, hashes and received IDs while items
                // arrive. Any exception is caught here so that the fallback path can take over.
                apiClient!!.streamVodItems(channelCallback)
                streamSucceeded = true
            } catch (e: Exception) {
                Log.e(TAG, "[Films] Erreur lors du streaming VOD", e)
            }

            // An empty stream is treated like a failed one: with no received IDs, the set
            // difference further down would mark every stored film for deletion. The fallback runs
            // instead.
            if (!streamSucceeded || apiReceivedIds.isEmpty()) {
                if (streamSucceeded) {
                    Log.w(
                        TAG,
                        "[Films] Aucun film reçu via streaming - tentative fallback pour éviter une suppression accidentelle"
                    )
                }
                reportContentProgress("films", 10, -1, getString(
                    R.string.update_films_preparation
                ), -1)
                broadcastUpdateStatus(15, getString(
                    R.string.update_retry_films
                ))

                // Everything the stream collected is discarded and all counters are zeroed, so the
                // fallback starts clean and partial stream results are neither saved nor counted
                // twice.
                filmsToInsert.clear()
                filmsToUpdate.clear()
                hashesToSave.clear()
                apiReceivedIds.clear()
                totalRemoved[0] = 0
                totalUnchanged[0] = 0
                totalUpdated[0] = 0
                totalAdded[0] = 0
                totalProcessed[0] = 0
                processedFilmKeys.clear()
                currentHashes.clear()

                // Hashes are reloaded with the same 20000 threshold as before. If reloading fails,
                // an empty map is used, so no stored hash is available for comparison during the
                // fallback.
                val fallbackHashes: MutableMap<String?, String?> = try {
                    if (totalHashCount > 20000) {
                        LruHashCache(
                            hashDao,
                            "film",
                            accountId,
                            this.playlistId
                        )
                    } else {
                        hashDao.getHashes(
                            accountId,
                            this.playlistId,
                            "film"
                        )
                    }
                } catch (ex: Exception) {
                    Log.w(
                        TAG,
                        "[Films] Impossible de recharger les hashes pour le fallback",
                        ex
                    )
                    HashMap<String?, String?>()
                }

                val fallbackSuccess: Boolean = downloadFilmsFallback(
                    categoryMap,
                    fallbackHashes,
                    currentHashes,
                    processedFilmKeys,
                    apiReceivedIds,
                    filmsToInsert,
                    filmsToUpdate,
                    hashesToSave,
                    totalAdded,
                    totalUpdated,
                    totalUnchanged,
                    totalProcessed,
                    batchSize,
                    database,
                    hashDao,
                    this,
                    this.playlistId,
                    accountId
                )
                if (!fallbackSuccess) {
                    broadcastUpdateStatus(
                        20,
                        getString(R.string.update_error_films)
                    )
                    return false
                }
                // This is reassigned so that the cache summary below describes the map the
                // fallback actually used.
                existingHashes = fallbackHashes
                Log.d(TAG, "[Films] Fallback get_vod_streams exécuté avec succès (service)")
            }

            // Sauvegarde des derniers lots restants
            if (!filmsToInsert.isEmpty() || !filmsToUpdate.isEmpty()) {
                // This flushes items left below the batch size after streaming or fallback. A save
                // failure is only logged, so the deletion step still runs afterwards.
                val db = database
                try {
                    db.runBatch(
                        DbSaveTask(
                            filmsToInsert, db, filmsToUpdate,
                            hashesToSave, hashDao, 4
                        )
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "[Films] Erreur lors de la sauvegarde du lot", e)
                }
            }

            // Supprime les films qui ne sont plus dans l'API
            Log.d(TAG, "[Films] Nettoyage des films obsolètes...")
            val existingFilmIds = database.FilmDao().getIdsByPlaylist(accountId, this.playlistId)

            // Si aucun contenu n'a été récupéré, la suppression est annulée
            if (apiReceivedIds.isEmpty()) {
                // This second guard also applies after a fallback that succeeded but returned
                // nothing. A non-empty library is kept and the run reports failure. An empty
                // library counts as success because there is nothing to lose.
                if (!existingFilmIds.isEmpty()) {
                    Log.w(
                        TAG,
                        "[Films] Aucun contenu récupéré ; suppression annulée pour protéger " + existingFilmIds.size + " films existants"
                    )
                    broadcastUpdateStatus(
                        10,
                        getString(R.string.update_error_films)
                    )
                    return false
                } else {
                    Log.w(
                        TAG,
                        "[Films] Aucun contenu récupéré et bibliothèque vide - rien à supprimer"
                    )
                    return true
                }
            }

            // Stored IDs minus received IDs. Stored {1, 2, 3} and received {2, 3, 4} leaves {1} to
            // delete, while 4 was already inserted through the pending lists.
            val filmsToDelete: MutableSet<Long?> = HashSet<Long?>(existingFilmIds)
            filmsToDelete.removeAll(apiReceivedIds)
            if (!filmsToDelete.isEmpty()) {
                totalRemoved[0] = filmsToDelete.size
                val toDeleteList: MutableList<Long?> = ArrayList<Long?>(filmsToDelete)
                // Stale hashes are purged only when something was deleted. Every hash whose ID is
                // not among the received IDs is removed, so hashes of deleted films do not linger.
                database.FilmDao().deleteByIds(accountId, this.playlistId, toDeleteList)

                // Ensuite purger les hashes inexistants
                removeStaleHashes(
                    hashDao, "film", accountId,
                    this.playlistId,
                    ArrayList(apiReceivedIds)
                )
                Log.d(TAG, "[Films] " + totalRemoved[0] + " films obsolètes supprimés")
            }

            Log.d(
                TAG,
                "[Films] STREAMING TERMINÉ - Total traités: " + totalProcessed[0] + " | Ajouts: " + totalAdded[0] + " | Mises à jour: " + totalUpdated[0] + " | Inchangés: " + totalUnchanged[0] + " | Supprimés: " + totalRemoved[0]
            )

            // Purge des historiques “fantômes”
            try {
                val removedOrphans = database.getWatchHistoryDao().deleteOrphans(accountId, this.playlistId)
                if (removedOrphans > 0) {
                    Log.d(TAG, "[Films] " + removedOrphans + " entrées d'historique orphelines supprimées")
                }
            } catch (e: Exception) {
                Log.e(TAG, "[Films] Erreur lors du nettoyage de l'historique orphelin", e)
            }

            Log.i(
                TAG, String.format(
                    Locale.getDefault(),
                    "[Films] Mise à jour STREAMING terminée: %d ajoutés, %d modifiés, %d inchangés, %d supprimés",
                    totalAdded[0], totalUpdated[0], totalUnchanged[0], totalRemoved[0]
                )
            )

            // Afficher les stats du cache si utilisé
            if (existingHashes is LruHashCache) {
                Log.d(TAG, existingHashes.summary())
            }

            // The displayed total is the larger of processed items and received IDs. When both are
            // 0 the total becomes -1, meaning unknown.
            val maxTotal = max(totalProcessed[0], apiReceivedIds.size)
            val effectiveTotal = if (maxTotal <= 0) -1 else maxTotal
            reportContentProgress(
                "films", 90, totalProcessed[0], getString(
                    R.string.update_saving_changes
                ), effectiveTotal
            )

            broadcastUpdateStatus(100, getString(
                R.string.update_films_completed
            ))
            true
        } catch (e: Exception) {
            Log.e(TAG, "[Films] Erreur majeure lors de la mise à jour streaming optimisée", e)
            broadcastUpdateStatus(
                10,
                getString(R.string.update_error_films_failed, e.message)
            )
            false
        }
    }

    /**
     * This follows the same flow as updateFilms, using the "serie" hash type and the series DAO.
     * Progress is reported around 30 % instead of 10 %.
     */
    fun updateSeries(): Boolean {
        return try {
            // This uses a direct broadcast, so "series" does not join the per-type average until
            // reportContentProgress is called for it.
            broadcastUpdateStatus(
                30, getString(
                    R.string.update_series_analysis
                )
            )

            val categories = apiClient!!.getSeriesCategories().get()
            if (categories == null) {
                broadcastUpdateStatus(
                    30,
                    getString(R.string.update_error_series_categories)
                )
                return false
            }

            val categoryMap: MutableMap<String?, String?> = HashMap()
            for (i in 0..<categories.length()) {
                val cat = categories.getJSONObject(i)
                categoryMap[cat.optString("category_id", "")] = cat.optString(
                    "category_name", "Autres"
                )
            }

            // Évite OOM pour les gros volumes
            val hashDao = database!!.getContentHashDao()
            val totalHashCount =
                hashDao.countHashes(accountId, this.playlistId, "serie")
            Log.d(TAG, "[Séries] Hash count total: $totalHashCount")
            var existingHashes: MutableMap<String?, String?>?
            if (totalHashCount > 20000) { // Seuil critique pour OOM
                Log.d(
                    TAG,
                    "[Séries] Utilisation cache LRU pour " + totalHashCount + " hashes (éviter OOM)"
                )
                existingHashes = LruHashCache(
                    hashDao,
                    "serie",
                    accountId,
                    this.playlistId
                )
            } else {
                Log.d(
                    TAG,
                    "[Séries] Chargement normal des " + totalHashCount + " hashes"
                )
                existingHashes = hashDao.getHashes(
                    accountId,
                    this.playlistId,
                    "serie"
                )
            }

            val totalAdded = intArrayOf(0)
            val totalUpdated = intArrayOf(0)
            val totalUnchanged = intArrayOf(0)
            val totalRemoved = intArrayOf(0)
            val totalProcessed = intArrayOf(0)
            val currentHashes: MutableMap<String?, String?> =
                HashMap()
            val processedSeriesKeys: MutableSet<String?> = HashSet()

            val seriesToInsert = ArrayList<Any?>()
            val seriesToUpdate = ArrayList<Any?>()
            val hashesToSave = ArrayList<Any?>()

            // Collecte toutes les séries reçues depuis l'API pour la suppression
            val apiReceivedSeries: MutableSet<Long?> = HashSet()

            val batchSize: Int = XtreamClient.computeBatchSize()
            Log.d(TAG, "[Séries] Utilisation batch adaptatif: $batchSize")

            // Streaming en temps réel
            var streamSucceeded = false
            try {
                val channelCallback =
                    ChannelStreamCallback(
                        this,
                        categoryMap,
                        existingHashes,
                        currentHashes,
                        processedSeriesKeys,
                        apiReceivedSeries,
                        seriesToInsert,
                        seriesToUpdate,
                        hashesToSave,
                        totalAdded,
                        totalUpdated,
                        totalUnchanged,
                        totalProcessed,
                        batchSize,
                        hashDao,
                        this,
                        0
                    )
                apiClient!!.streamSeriesItems(channelCallback)
                streamSucceeded = true
            } catch (e: Exception) {
                Log.e(TAG, "[Séries] Erreur lors du streaming Series", e)
            }

            // An empty series stream also triggers the fallback, which protects stored series from
            // being wiped by the deletion step.
            if (!streamSucceeded || apiReceivedSeries.isEmpty()) {
                if (streamSucceeded) {
                    Log.w(
                        TAG,
                        "[Séries] Aucune donnée reçue via streaming - tentative fallback pour éviter une suppression accidentelle"
                    )
                }
                reportContentProgress(
                    "series",
                    30,
                    -1,
                    getString(R.string.update_series_analysis),
                    -1
                )
                broadcastUpdateStatus(35, getString(
                    R.string.update_retry_series
                ))

                seriesToInsert.clear()
                seriesToUpdate.clear()
                hashesToSave.clear()
                apiReceivedSeries.clear()
                totalRemoved[0] = 0
                totalUnchanged[0] = 0
                totalUpdated[0] = 0
                totalAdded[0] = 0
                totalProcessed[0] = 0
                processedSeriesKeys.clear()
                currentHashes.clear()

                val fallbackHashes: MutableMap<String?, String?> = try {
                    if (totalHashCount > 20000) {
                        LruHashCache(
                            hashDao,
                            "serie",
                            accountId,
                            this.playlistId
                        )
                    } else {
                        hashDao.getHashes(
                            accountId,
                            this.playlistId,
                            "serie"
                        )
                    }
                } catch (ex: Exception) {
                    Log.w(
                        TAG,
                        "[Séries] Impossible de recharger les hashes pour le fallback",
                        ex
                    )
                    HashMap<String?, String?>()
                }

                val fallbackSuccess: Boolean = downloadSeriesFallback(
                    categoryMap,
                    fallbackHashes,
                    currentHashes,
                    processedSeriesKeys,
                    apiReceivedSeries,
                    seriesToInsert,
                    seriesToUpdate,
                    hashesToSave,
                    totalAdded,
                    totalUpdated,
                    totalUnchanged,
                    totalProcessed,
                    batchSize,
                    database,
                    hashDao,
                    this,
                    this.playlistId,
                    accountId
                )
                if (!fallbackSuccess) {
                    broadcastUpdateStatus(35, getString(
                        R.string.update_error_series
                    ))
                    return false
                }
                existingHashes = fallbackHashes
                Log.d(TAG, "[Séries] Fallback get_series exécuté avec succès (service)")
            }

            // Sauvegarde des derniers lots restants
            if (!seriesToInsert.isEmpty() || !seriesToUpdate.isEmpty()) {
                val db = database
                try {
                    db.runBatch(
                        DbSaveTask(
                            seriesToInsert, db, seriesToUpdate,
                            hashesToSave, hashDao, 5
                        )
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "[Séries] Erreur lors de la sauvegarde du lot", e)
                }
            }

            // Supprime les séries qui ne sont plus dans l'API
            Log.d(TAG, "[Séries] Nettoyage des séries obsolètes...")
            val existingSerieIds =
                database.SerieDao().getIdsByPlaylist(accountId, this.playlistId)

            // Si aucun contenu n'a été récupéré, la suppression est annulée
            if (apiReceivedSeries.isEmpty()) {
                if (!existingSerieIds.isEmpty()) {
                    Log.w(
                        TAG,
                        "[Séries] Aucune série récupérée ; suppression annulée pour protéger " + existingSerieIds.size + " séries existantes"
                    )
                    broadcastUpdateStatus(
                        30,
                        getString(R.string.update_error_series)
                    )
                    return false
                } else {
                    Log.w(
                        TAG,
                        "[Séries] Aucune série récupérée mais bibliothèque vide - rien à supprimer"
                    )
                    return true
                }
            }

            // The set difference works the same way as for films: stored series IDs that were not
            // received are deleted.
            val seriesToDelete: MutableSet<Long?> = HashSet<Long?>(existingSerieIds)
            seriesToDelete.removeAll(apiReceivedSeries)

            if (!seriesToDelete.isEmpty()) {
                totalRemoved[0] = seriesToDelete.size
                val toDeleteList: MutableList<Long?> = ArrayList<Long?>(seriesToDelete)
                database.SerieDao().deleteByIds(accountId, this.playlistId, toDeleteList)
                removeStaleHashes(
                    hashDao, "serie", accountId,
                    this.playlistId,
                    ArrayList(apiReceivedSeries)
                )
                Log.d(TAG, "[Séries] " + totalRemoved[0] + " séries obsolètes supprimées")
            }

            Log.d(
                TAG,
                "[Séries] STREAMING TERMINÉ - Total traités: " + totalProcessed[0] + " | Ajouts: " + totalAdded[0] + " | Mises à jour: " + totalUpdated[0] + " | Inchangées: " + totalUnchanged[0] + " | Supprimées: " + totalRemoved[0]
            )

            Log.i(
                TAG, String.format(
                    Locale.getDefault(),
                    "[Séries] Mise à jour STREAMING terminée: %d ajoutées, %d modifiées, %d inchangées, %d supprimées",
                    totalAdded[0], totalUpdated[0], totalUnchanged[0], totalRemoved[0]
                )
            )

            // Afficher les stats du cache si utilisé
            if (existingHashes is LruHashCache) {
                Log.d(TAG, existingHashes.summary())
            }

            val maxTotalSeries = max(totalProcessed[0], apiReceivedSeries.size)
            val effectiveTotalSeries = if (maxTotalSeries <= 0) -1 else maxTotalSeries
            reportContentProgress(
                "series", 90, totalProcessed[0], getString(
                    R.string.update_saving_changes
                ), effectiveTotalSeries
            )

            broadcastUpdateStatus(100, getString(
                R.string.update_series_completed
            ))
            true
        } catch (e: Exception) {
            Log.e(TAG, "[Séries] Erreur majeure lors de la mise à jour streaming optimisée", e)
            broadcastUpdateStatus(
                30, getString(
                    R.string.update_error_series_failed, e.message
                )
            )
            false
        }
    }

    fun reportContentProgress(
        contentType: String, percent: Int,
        current: Int, statusMessage: String?, total: Int
    ) {
        // This throttles progress output. An update is skipped only when both the message and the
        // percent match the previous one and less than 500 ms have passed. Any change goes out at
        // once. The last-sent state is shared by all content types.
        val now = SystemClock.elapsedRealtime()
        // Ignore les mises à jour identiques rapprochées (moins de 500 ms)
        if (TextUtils.equals(statusMessage, lastStatus) && lastProgress == percent && (now - lastBroadcastTime) < 500) {
            return
        }
        lastStatus = statusMessage
        lastProgress = percent
        lastBroadcastTime = now

        progressByContent[contentType] = percent

        var sum = 0
        for (v in progressByContent.values) {
            sum += v
        }
        // The overall percent is the integer mean of the latest percent of each content type
        // reported so far. Films at 90 and series at 30 give 60. The raw values are averaged, not
        // the clamped ones.
        val avg = sum / max(1, progressByContent.size)

        // contentType is non-null, so only an empty string skips persistence. The broadcast below
        // still happens in that case.
        if (!contentType.isNullOrEmpty()) {
            try {
                val clamped = max(0, min(100, percent))
                // -1 is stored whenever the current count or the total is unknown. Negative counts
                // and non-positive totals map to it.
                val safeCurrent = if (current < 0) -1 else current
                val safeTotal = if (total <= 0) -1 else total
                // Completion holds when the percent reaches 100, or when a known total has been
                // reached. For example, current 500 of total 500 at 90 % still counts as
                // completed.
                val completed = clamped >= 100 || (safeTotal > 0 && safeCurrent >= safeTotal)
                // apply() writes asynchronously. A failure here is logged and never blocks the
                // broadcast.
                getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
                    .putString("last_update_content_type", contentType.lowercase(Locale.ROOT))
                    .putInt("last_update_content_progress", clamped)
                    .putInt("last_update_content_current", safeCurrent)
                    .putInt("last_update_content_total", safeTotal)
                    .putBoolean("last_update_content_completed", completed)
                    .putString("last_update_content_status", statusMessage ?: "")
                    .apply()
            } catch (e: Exception) {
                Log.w(TAG, "Impossible de persister la progression par contenu pour $contentType", e)
            }
        }

        broadcastUpdateStatus(avg, statusMessage)
    }
    fun broadcastEpgUpdate(playlistId: Long, active: Boolean) {
        // Only IDs of -1 or below are dropped, so 0 is still broadcast.
        if (playlistId <= -1) return
        try {
            val intent = Intent("com.albevo.wave_iptv.ACTION_EPG_UPDATE_IN_PROGRESS")
            intent.putExtra("extra_epg_playlist_id", playlistId)
            intent.putExtra("extra_epg_update_active", active)
            BroadcastHelper.getInstance(this).send(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Impossible d'émettre ACTION_EPG_UPDATE_IN_PROGRESS", e)
        }
    }
    /**
     * This applies the user's preferred language to the service context unless it is "sys_def".
     * When the base is null or the language is "sys_def", the base context is passed through
     * unchanged.
     */
    final override fun attachBaseContext(base: Context?) {
        var ctx: Context? = base
        if (base != null) {
            val preferredLanguageCode = LanguageUtils.getPreferredLanguage(base)
            if ("sys_def" != preferredLanguageCode) {
                val locale = Locale(preferredLanguageCode)
                // This changes the default locale for the whole process, not only for this
                // service.
                Locale.setDefault(locale)
                val config = Configuration(base.getResources().configuration)
                config.setLocale(locale)
                // The layout direction is taken from English, so it is always left-to-right
                // whatever language was chosen.
                config.setLayoutDirection(Locale.ENGLISH)
                ctx = base.createConfigurationContext(config)
            }
        }
        super.attachBaseContext(ctx)
    }

    companion object {
        private const val TAG = "UpdateService"
    }
}
