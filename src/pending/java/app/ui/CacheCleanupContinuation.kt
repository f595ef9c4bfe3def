/*
 * Evicts stale EPG entries from EpgCache2, using its refreshing flag so an overlapping run returns
 * at once. Keys are snapshotted under the mutex and each is checked against an expiry window
 * chosen from its date part. Expired keys, past-dated keys not being loaded, and malformed keys
 * are collected. They are removed from the cache under the mutex, then from fetchTimes,
 * pendingRequests and refreshingKeys.
 */
package app.ui

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

/**
 * Nettoie les anciennes entrées du cache.
 */
suspend fun CoroutineScope.cleanupCache() {
    if (EpgCache2.refreshing) return
    EpgCache2.refreshing = true

    try {
        val currentTime = System.currentTimeMillis()
        val cacheKeysToRemove = ArrayList<String>()
        val epgDate = LocalDate.now().toString()

        Log.d("EPGCache", "Nettoyage du cache - Taille avant: ${EpgCache2.epgCache.size()}")

        // Identifier les clés à supprimer
        val cacheKeys = EpgCache2.mutex.withLock {
            EpgCache2.epgCache.snapshot().keys.toList()
        }
        for (cacheKey in cacheKeys) {
            // A key with no recorded fetch time counts as fetched at 0, so it exceeds every
            // window.
            val fetchTime = EpgCache2.fetchTimes[cacheKey] ?: 0L
            val keyParts = cacheKey.split("-", limit = 4)
            if (keyParts.size == 4) {
                keyParts[0].toLongOrNull()
                val realEpgDate = LocalDate.parse(keyParts[2], DateTimeFormatter.BASIC_ISO_DATE)
                val now = LocalDate.now()
                val expirationTime = when {
                    realEpgDate.compareTo(now) == 0 -> 100 * 60 * 1000L // 100min program d'aujourd'hui
                    realEpgDate.isBefore(now) -> 10 * 60 * 60 * 1000L // 10 heures pour programs passé
                    else -> 50000000L // programs futur
                }
                val isCurrentlyLoading = keyParts[1].toLongOrNull()?.let { EpgCache2.loadingKeys.contains(it) } ?: false

                if (currentTime - fetchTime > expirationTime
                    || (realEpgDate.isBefore(now) && !isCurrentlyLoading)) {
                    cacheKeysToRemove.add(cacheKey)
                    // Stops after a quarter of the current size, e.g. 10 keys for 40 entries;
                    // under 4 entries the limit is 0, so the first hit stops the scan.
                    if (cacheKeysToRemove.size >= EpgCache2.epgCache.size() / 4)
                        break
                }
            } else {
                Log.w("EPGCache", "Clé de cache invalide trouvée lors du nettoyage: $cacheKey")
                cacheKeysToRemove.add(cacheKey)
            }
        }

        if (cacheKeysToRemove.isEmpty()) {
            return
        }

        EpgCache2.mutex.withLock {
            // Supprimer les entrées
            for (key in cacheKeysToRemove) {
                EpgCache2.epgCache.remove(key)
            }
        }

        cacheKeysToRemove.forEach { key ->
            EpgCache2.fetchTimes.remove(key)
            EpgCache2.pendingRequests.remove(key)
            EpgCache2.refreshingKeys.remove(key)
        }
        Log.d("EPGCache", "Nettoyage du cache - ${cacheKeysToRemove.size} entrées supprimées, taille après: ${EpgCache2.epgCache.size()}")

    } finally {
        // Cleared in finally, so the early empty return or an exception never leaves later
        // cleanups blocked.
        EpgCache2.refreshing = false
    }
}
