/*
 * Fetches one channel from the DAO by a nullable offset within a start and end time window,
 * returning null when the query throws.
 */
package app.ui

import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EpgFragment

class ChannelEntityQuery(val startMs: Long, val endMs: Long, val fragment: EpgFragment, val offset: Int?) {
    fun query(): ChaineTVEntity? {
        try {
            val result = fragment.database.getChaineTVDao().findChannel(offset, startMs, endMs)
            return result
        } catch (e: Exception) {
                return null
        }
    }
}
