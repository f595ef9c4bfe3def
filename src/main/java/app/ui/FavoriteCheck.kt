/*
 * Asks the favourite-channel DAO in the fragment's database whether a channel is a favourite for
 * one user and playlist, and answers false, after logging, if the query throws.
 */
package app.ui

import android.util.Log
import com.albevo.wave_iptv.EpgFragment

class FavoriteCheck(private val userId: Long, private val playlistId: Long, private val f: EpgFragment, private val channelId: Int?) {

    suspend operator fun invoke(): Boolean {
        with(f as EpgFragment) {
            return try {
                // A null channelId is queried as -1.
                database.getChaineFavoriteDao().isFavoriteChannel(channelId ?: -1, userId, playlistId)
            } catch (e: Exception) {
                Log.e(TAG, "Erreur isFavoriteNow DAO", e)
                false
            }
        }
    }

    companion object {
        private val TAG = "com.albevo.wave_iptv.EpgFragment"
    }
}
