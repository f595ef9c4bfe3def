/*
 * Asks the favorites DAO whether the selected EPG entry's channel is a favorite for the given
 * playlist and channel ids. Any Throwable is logged and yields null, so callers get true, false or
 * null for an unknown state.
 */
package app.ui

import android.util.Log
import com.albevo.wave_iptv.EpgFragment

class FavoriteStateQuery(
    private val playlistId: Long,
    private val channelId: Long,
    private val fragment: EpgFragment,
    private val entry: EpgSelection
) {
    suspend fun run(): Boolean? = try {
        fragment.database.getChaineFavoriteDao().isFavoriteChannel(
            entry.channelId,
            playlistId,
            channelId
        )
    } catch (ex: Throwable) {
        Log.e("com.albevo.wave_iptv.EpgFragment", "performEpgAddFavorite: unable to resolve favorite state", ex)
        null
    }
}
