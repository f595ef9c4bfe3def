/*
 * Tries each candidate name against the fragment's channel DAO for one user and playlist, and
 * returns the first channel found, or null.
 */
package app.ui

import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EpgFragment

class FindChannelByName(private val candidateNames: LinkedHashSet<String>, private val f: EpgFragment, private val playlistId: Long, private val userId: Long) {

    suspend operator fun invoke(): ChaineTVEntity? {
        with(f as EpgFragment) {
            // A LinkedHashSet keeps insertion order, so earlier names win, and an empty set
            // returns null without any query.
            for (name in candidateNames) {
                val epgId = database.getChaineTVDao().findByNameIgnoreCase(userId, playlistId, name)
                if (epgId != null) {
                    return epgId
                }
            }
        }
        return null
    }
}
