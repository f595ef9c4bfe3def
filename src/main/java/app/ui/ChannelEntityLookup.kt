package app.ui

import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EpgFragment

/**
 * Candidate ids are queried in insertion order, one DAO call each, stopping at the first non-null
 * result.
 */
class ChannelEntityLookup(val candidateIds: LinkedHashSet<String>, val fragment: EpgFragment, val startMs: Long, val endMs: Long) {
    // First channel found for any of the candidate ids within the time range, or null
    fun findFirstMatch(): ChaineTVEntity? = candidateIds.firstNotNullOfOrNull { streamId ->
        val result = fragment.database.getChaineTVDao().findByTvgIdForUser(startMs, endMs, streamId)
        result
    }
}
