/*
 * Reads favorite channels for pendingStart and pendingEnd from the fragment's database and turns
 * each into a ChannelRow. The rows go to the fragment on the main thread. Any failure is logged
 * and reported through showFavoritesError, also on the main thread.
 */
package app.ui

import android.text.SpannedString
import android.util.Log
import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Charge les chaînes favorites depuis le cache local.
 */
suspend fun FavoritesCacheLoader(
    fragment: EpgFragment,
    pendingStart: Long,
    pendingEnd: Long,
    background: rd.h_2,
    listener: Map<*, *>
) {
    try {
        val appDatabase = fragment.database
        val entities = appDatabase.getChaineFavoriteDao().getFavoriteChannels(pendingStart, pendingEnd)

        // A null name or stream URL becomes an empty string, and a missing epgId falls back to the
        // id. For example, id 42 with no epgId gives epgId "42".
        val rows = entities.map { entity ->
            ChannelRow(
                entity.id.toString(),
                SpannedString(entity.getName() ?: ""),
                entity.logoUrl,
                entity.streamUrl ?: "",
                entity.epgId ?: entity.id.toString(),
                entity.isFavorite()
            )
        }

        // Fragment calls run on Dispatchers.Main, whatever dispatcher runs this suspend function.
        withContext(Dispatchers.Main) {
            fragment.showFavoriteRows(rows, background, listener)
        }
    } catch (e: Exception) {
        Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur lors du chargement des favoris depuis le cache", e)
        withContext(Dispatchers.Main) {
            fragment.showFavoritesError(e)
        }
    }
}
