package app.ui

import android.util.Log
import com.albevo.wave_iptv.EpgFragment
import kotlinx.coroutines.CoroutineScope
import app.data.SessionManager2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.threeten.bp.LocalDate

/**
 * Refreshes the player's channel snapshot (ChannelCache) from the guide's group; the form with the
 * guide's state (ACTION_EPG_UPDATED) then shows that group's day again with the new guide data.
 */
class RefreshChannelCache(private val f: EpgFragment) : suspend (CoroutineScope) -> Unit {
    private var reloadGroupId: Long? = null
    private var reloadDate: LocalDate? = null

    constructor(
        f: EpgFragment, groupId: Long, searchActive: Boolean, savedGroupId: Long?, date: LocalDate,
        epgMode: Boolean, initialTime: Long, listFocused: Boolean, searchText: String?,
    ) : this(f) {
        reloadGroupId = groupId
        reloadDate = date
    }

    override suspend operator fun invoke(scope: CoroutineScope) {
        // Its callers launch it on the guide's scope: the database is read off the main thread.
        withContext(Dispatchers.IO) { with(f as EpgFragment) {
            // Récupérer userId et playlistId actuels
            val session = SessionManager2.getInstance(requireContext())
            val userId = session.getUserId()
            val playlistId = session.getPlaylistId()

            // -1 marks a missing session value; if either is missing, the name-only query still
            // refreshes the snapshot so it is not left stale.
            if (userId == -1L || playlistId == -1L) {
                Log.w("EpgFragment", "refreshChannelCache: Session invalide (userId=$userId, playlistId=$playlistId)")
                ChannelCache.setChannels(
                    database.getChaineTVDao().getByGroupNameOrdered(groupName)
                )
                // Leaves the with block, so the playlist-scoped lookup below is skipped.
                return@with
            }

            // Chercher le groupe par nom pour cette playlist
            val group = database.getGroupDao().findByPlaylistAndName(playlistId, groupName)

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
                ChannelCache.setChannels(channelsSnapshot)
            } else {
                Log.w("EpgFragment", "refreshChannelCache: Groupe '$groupName' non trouvé dans la playlist $playlistId, utilisation de l'ancienne méthode")
                // Fallback vers l'ancienne méthode
                ChannelCache.setChannels(
                    database.getChaineTVDao().getByGroupNameOrdered(groupName)
                )
            }
        } }
        val date = reloadDate ?: return
        withContext(Dispatchers.Main) { if (f.view != null && f.currentGroupId == reloadGroupId) f.loadEpg(date) }
    }
}
