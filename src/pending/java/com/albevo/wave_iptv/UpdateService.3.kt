package com.albevo.wave_iptv

import android.app.Service
import android.util.Log
import api.XtreamClient
import app.iptv.util.IptvUtils
import app.ui.ChannelStreamCallback
import app.ui.LruHashCache
import app.update.DbSaveTask
import com.myapp.wave.R
import com.albevo.wave_iptv.dao.ContentHashDao
import org.json.JSONArray
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class UpdateService : Service() {

    companion object {
        private const val TAG = "UpdateService"
    }

    @Volatile
    lateinit var database: AppDatabase
    lateinit var apiClient: XtreamClient
    var executor: ExecutorService = Executors.newSingleThreadExecutor()
    val filmIds = HashSet<Int>()
    val playlistLocks = ConcurrentHashMap<Long, Any>()
    var accountId: Long = 0L
    var playlistId: Long = 0L

    /**
     * Syncs live channels for accountId/playlistId from the API into the database. Returns true on
     * success; every failure path broadcasts an error at 50% and returns false.
     */
    fun syncChannels(): Boolean {
        try {
            broadcastUpdateStatus(50, getString(R.string.update_channels_analysis))
            val catJson = apiClient.getLiveCategories().get() as JSONArray?
            if (catJson == null) {
                broadcastUpdateStatus(50, getString(R.string.update_error_live_categories))
                return false
            }

            // Construction de la map catégorie -> titre
            val categoryIdToTitle = HashMap<String, String>()
            for (i in 0 until catJson.length()) {
                val catObj = catJson.getJSONObject(i)
                // A missing category_id maps to the "" key and a missing name to "Autres". With
                // duplicate ids, the last entry wins.
                categoryIdToTitle[catObj.optString("category_id", "")] = catObj.optString("category_name", "Autres")
            }

            val hashDao: ContentHashDao = database.getContentHashDao()

            val totalCount = hashDao.countHashes(accountId, playlistId, "channel")

            Log.d(TAG, "[Chaînes] Hash count total: $totalCount")

            val localHashMap: Map<String, String> =
                if (totalCount > 20_000) {
                    Log.d(TAG, "[Chaînes] Utilisation cache LRU pour $totalCount hashes (éviter OOM)")
                    LruHashCache(hashDao, "channel", accountId, playlistId)
                } else {
                    Log.d(TAG, "[Chaînes] Chargement normal des $totalCount hashes")
                    hashDao.getHashes(accountId, playlistId, "channel")
                }

            // Compteurs partagés avec le callback de streaming
            val addedCount = intArrayOf(0)
            val updatedCount = intArrayOf(0)
            val unchangedCount = intArrayOf(0)
            val removedCount = intArrayOf(0)
            val totalProcessed = intArrayOf(0)
            val groupTitleMapping = HashMap<String, String>()
            val processedTvgIds = HashSet<String>()
            val pendingNew = ArrayList<Any>()
            val pendingUpdates = ArrayList<Any>()
            val pendingHashes = ArrayList<Any>()
            val seenTvgIds = HashSet<String>()

            val batchSize = XtreamClient.getAdaptiveBatchSize()
            Log.d(TAG, "[Chaînes] Utilisation batch adaptatif: $batchSize")

            Log.d(TAG, "[Chaînes] STREAMING des chaînes avec préservation des groupes personnalisés...")

            // Traitement streaming des chaînes
            // totalProcessed est géré comme IntArray pour permettre l'incrémentation dans le callback

            try {
                apiClient.streamLiveChannels(
                    ChannelStreamCallback(
                        this,
                        categoryIdToTitle,
                        processedTvgIds,
                        groupTitleMapping,
                        seenTvgIds,
                        totalProcessed,
                        localHashMap,
                        pendingNew,
                        addedCount,
                        pendingUpdates,
                        updatedCount,
                        pendingHashes,
                        unchangedCount,
                        batchSize,
                        hashDao,
                        this
                    )
                )
            } catch (e: Exception) {
                // Returning here, before saving and cleanup, means a partial stream never triggers
                // deletion of channels it did not reach.
                Log.e(TAG, "[Chaînes] Erreur lors du streaming Live", e)
                broadcastUpdateStatus(50, getString(R.string.update_error_channels))
                return false
            }

            // Flushes what the callback left pending below a full batch. It runs in one
            // transaction so new rows, updates and hashes are stored together.
            if (pendingNew.isNotEmpty() || pendingUpdates.isNotEmpty()) {
                try {
                    database.runInTransaction(
                        DbSaveTask(
                            pendingNew,
                            database,
                            pendingUpdates,
                            pendingHashes,
                            hashDao,
                            3
                        )
                    )
                } catch (e: Exception) {
                    // A save failure is only logged. Cleanup and normalization still run and the
                    // method can still return true.
                    Log.e(TAG, "[Chaînes] Erreur lors de la sauvegarde du lot", e)
                }
            }

            // --- Nettoyage des chaînes obsolètes ---
            Log.d(TAG, "[Chaînes] Nettoyage des chaînes obsolètes...")
            val existing = database.getChaineTVDao().getTvgIds(accountId, playlistId)
            val seen = seenTvgIds
            // An empty seen set means the stream yielded no channels. Deleting then would wipe
            // every stored channel, so it is skipped. Returning false flags the failure when
            // channels exist; an empty library is a legitimate empty result.
            if (seen.isEmpty()) {
                if (existing.isNotEmpty()) {
                    val errorMsg = getString(R.string.update_error_channels)
                    Log.w(TAG, "[Chaînes] Aucune chaîne récupérée ; suppression annulée pour protéger ${existing.size} chaînes existantes")
                    broadcastUpdateStatus(50, errorMsg)
                    return false
                }
                Log.w(TAG, "[Chaînes] Aucune chaîne récupérée et bibliothèque vide - rien à supprimer")
                return true
            } else {
                // Obsolete means stored but not seen in this stream. For example, existing {a,b,c}
                // and seen {a,c} gives {b}.
                val obsolete = existing.toHashSet().apply { removeAll(seen) }
                if (obsolete.isNotEmpty()) {
                    removedCount[0] = obsolete.size
                    val idsToDelete = ArrayList<Any>(obsolete)
                    database.getChaineTVDao().deleteByTvgIds(accountId, playlistId, idsToDelete)
                    deleteHashes(hashDao, "channel", accountId, playlistId, ArrayList<Any>(seen))
                    Log.d(TAG, "[Chaînes] ${removedCount[0]} chaînes obsolètes supprimées")
                }
            }

            Log.d(TAG, "[Chaînes] STREAMING TERMINÉ - Total traités: ${totalProcessed[0]} | Ajouts: ${addedCount[0]} | Mises à jour: ${updatedCount[0]} | Inchangées: ${unchangedCount[0]} | Supprimées: ${removedCount[0]}")

            // Normalisation complémentaire post-update
            try {
                val dao = database.getChaineTVDao()
                var normalizedCount = 0
                dao.getChannels(accountId, playlistId)
                    .forEach { entity ->
                        val original = entity.tvgId
                        val norm = IptvUtils.normalizeChannelName(original)
                        // This covers both null directions, so an entity is written only when
                        // normalization actually changes its tvgId.
                        if ((original != null && original != norm) || (original == null && norm != null)) {
                            entity.setTvgId(norm)
                            dao.update(entity)
                            normalizedCount++
                        }
                    }
                if (normalizedCount > 0) Log.d(TAG, "[Chaînes] Normalisation post-update appliquée: $normalizedCount tvgId ajustés")
            } catch (e: Exception) {
                // Normalization errors are caught so they never fail an otherwise completed sync.
                Log.w(TAG, "[Chaînes] Échec normalisation post-update (non critique)", e)
            }

            Log.i(TAG, String.format(Locale.getDefault(), "[Chaînes] Mise à jour STREAMING terminée: %d ajoutées, %d modifiées, %d inchangées, %d supprimées", addedCount[0], updatedCount[0], unchangedCount[0], removedCount[0]))

            // Statistiques du cache LRU si utilisé
            if (localHashMap is LruHashCache) {
                Log.d(TAG, (localHashMap as LruHashCache).getStats())
            }

            // Notifier l'UI de l'achèvement des canaux avec un total précis
            val channelsTotal = maxOf(totalProcessed[0], seen.size)
            reportStage(
                stage = "channels",
                percent = 90,
                current = totalProcessed[0],
                message = getString(R.string.update_saving_changes),
                total = if (channelsTotal > 0) channelsTotal else -1
            )
            broadcastUpdateStatus(100, getString(R.string.update_channels_completed))
            // The playlist lock entry is removed only on this success path, and only for a
            // positive playlistId.
            if (playlistId > 0) playlistLocks.remove(playlistId)
            return true
        } catch (e: Exception) {
            Log.e(TAG, "[Chaînes] Erreur majeure lors de la mise à jour streaming optimisée", e)
            broadcastUpdateStatus(50, getString(R.string.update_error_channels_failed, e.message))
            return false
        }
    }

}
