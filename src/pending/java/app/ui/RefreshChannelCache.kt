package app.ui

import android.util.Log
import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.CoroutineScope
import app.data.SessionManager2

class RefreshChannelCache(private val f: EpgFragment) {

    suspend operator fun invoke(scope: CoroutineScope) {
        with(f as EpgFragment) {
            // Récupérer userId et playlistId actuels
            val session = SessionManager2.getInstance(requireContext())
            val userId = session.getUserId()
            val playlistId = session.getPlaylistId()

            // -1 marks a missing session value; if either is missing, the name-only query still
            // refreshes the snapshot so it is not left stale.
            if (userId == -1L || playlistId == -1L) {
                Log.w("EpgFragment", "refreshChannelCache: Session invalide (userId=$userId, playlistId=$playlistId)")
                CacheUtils.setChannelsSnapshot(
                    database.getChaineTVDao().getChannelsByGroup(groupName)
                )
                // Leaves the with block, so the playlist-scoped lookup below is skipped.
                return@with
            }

            // Chercher le groupe par nom pour cette playlist
            val group = database.getGroupDao().findGroupByName(playlistId, groupName)

            // The group name may not exist in the current playlist; the name-only query then fills
            // the snapshot instead.
            if (group != null) {
                // Utiliser la méthode optimisée
                val channelsSnapshot = loadChannelsForGroup(
                    userId = userId,
                    playlistId = playlistId,
                    groupId = group.id,
                    group = group
                )
                CacheUtils.setChannelsSnapshot(channelsSnapshot)
            } else {
                Log.w("EpgFragment", "refreshChannelCache: Groupe '$groupName' non trouvé dans la playlist $playlistId, utilisation de l'ancienne méthode")
                // Fallback vers l'ancienne méthode
                CacheUtils.setChannelsSnapshot(
                    database.getChaineTVDao().getChannelsByGroup(groupName)
                )
            }
        }
    }
}
