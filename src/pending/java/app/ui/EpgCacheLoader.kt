/*
 * Fetches the channels for a time window, turns each into a ChannelRow and passes them, with the
 * filter and cache data, to the fragment on the main thread. load must be called from a coroutine.
 * If the fetch, the mapping or the hand-off throws, the error is logged and passed to the
 * fragment's onEpgCacheError, also on the main thread.
 */
package app.ui

import android.text.SpannedString
import android.util.Log
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rd.ProgramDate

class EpgCacheLoader(
    val fragment: EpgFragment,
    val startTime: Long,
    val endTime: Long,
    val nowMillis: Long,
    val channelFilter: Long?,
    val cacheMap: Map<*, *>,
    val cacheRepository: ProgramDate
) {

    suspend fun load() {
        try {
            // Each returned row's id is turned into a string and a null name into an empty
            // SpannedString before the fragment sees it.
            val formattedRows = EpgFragment.fetchChannels(fragment, startTime, endTime, nowMillis)
            
            // convertit chaque chaine en ChannelRow
            val channelRows = formattedRows.map { row: ChaineTVEntity ->
                ChannelRow(
                    row.id.toString(),
                    SpannedString(row.name ?: ""),
                    row.logoUrl,
                    row.urlStream,
                    row.tvgId,
                    row.hasTimeshift()
                )
            }
            
            // Switching to the main dispatcher keeps applyCachedEpg on the UI thread, whatever
            // dispatcher load was called on.
            withContext(Dispatchers.Main) {
                fragment.applyCachedEpg(
                    channelRows,
                    channelFilter,
                    nowMillis,
                    cacheMap,
                    cacheRepository
                )
            }
        } catch (e: Exception) {
            Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur lors de l'application du cache EPG", e)
            
            withContext(Dispatchers.Main) {
                fragment.onEpgCacheError(
                    nowMillis,
                    e
                )
            }
        }
    }

}
