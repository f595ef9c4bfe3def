package app.ui

import android.app.Application
import android.util.Log
import android.view.View
import android.widget.Button
import com.myapp.wave.R
import com.myapp.wave.R.id as ResourceIds
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.ProgramGuideGridView
import com.albevo.wave_iptv.entity.PlaylistEntity
import com.albevo.wave_iptv.viewmodels.AddPlaylistViewModel
import java.io.Serializable
import playlist.PlaylistSaveResult

/**
 * One Runnable that runs one of three deferred jobs, chosen by kind. Each job casts the untyped
 * fields its own way, so what a field holds depends on kind, and a mismatched kind fails with
 * ClassCastException when run.
 */
class DeferredEpgTask private constructor(
    val target: Any?,
    val argument: Any?,
    val channelArg: Any?,
    val extra: Any?,
    val fallback: Any?,
    val lookupId: Any?,
    val kind: Int
) : Runnable {

    /**
     * Builds the kind 0 task. The order is deliberate: jumpToLiveButton is stored as fallback and
     * fullscreenButton as lookupId, the reverse of the parameter order.
     */
    constructor(
        gridView: ProgramGuideGridView,
        fragment: EpgFragment,
        initialFocusedView: View,
        upMovementTarget: View,
        fullscreenButton: Button,
        jumpToLiveButton: View
    ) : this(gridView, fragment, initialFocusedView, upMovementTarget, jumpToLiveButton, fullscreenButton, 0)

    /**
     * Entry for kind 1, and for any other kind, which runs the playlist save. The casts only widen
     * to Any?, so nothing is converted.
     */
    constructor(
        target: Any?,
        argument: Serializable?,
        channelArg: String?,
        extra: Any?,
        fallback: String?,
        lookupId: String?,
        kind: Int
    ) : this(target, argument as Any?, channelArg as Any?, extra, fallback as Any?, lookupId as Any?, kind)

    override fun run() {
        when (kind) {
            // Saves the playlist of the add-playlist screen
            else -> {
                // Here argument is the type, channelArg the name, extra the server URL, fallback
                // the username and lookupId the password. Username and password are stored only
                // for type "id".
                val type = argument as String?
                val name = channelArg as String?
                val serverUrl = extra as String?
                val viewModel = target as AddPlaylistViewModel
                val navigationEvent = viewModel.importStatus
                val playlistDao = viewModel.playlistDao
                val isSaving = viewModel.isSaving
                try {
                    if ("id" == type) {
                        Log.d("AddPlaylistVM", "Authentification id réussie (placeholder).")
                    }
                    val playlistEntity = PlaylistEntity()
                    playlistEntity.userOwnerId = viewModel.pendingPlaylistId
                    // A null name throws NullPointerException, which the catch below reports as a
                    // failed save.
                    playlistEntity.name = name!!.trim()
                    playlistEntity.type = type
                    playlistEntity.serverUrl = serverUrl
                    playlistEntity.username = if ("id" == type) fallback as String? else null
                    playlistEntity.password = if ("id" == type) lookupId as String? else null
                    playlistEntity.epgUrl = viewModel.epgUrl.value as String?
                    val newPlaylistId = playlistDao.insertPlaylist(playlistEntity)
                    // A non-positive id from insertPlaylist counts as failure and becomes an
                    // exception with a localized message.
                    if (newPlaylistId > 0) {
                        val playlistsByUser = playlistDao.getPlaylistsByUser(
                            viewModel.pendingPlaylistId
                        )
                        // Only a user's first playlist becomes the session playlist. A size of 1
                        // means the row just inserted is the only one.
                        if (playlistsByUser.size == 1) {
                            viewModel.sessionManager.playlistId = newPlaylistId
                        }
                        navigationEvent.postValue(
                            PlaylistSaveResult(
                                true,
                                null,
                                viewModel.pendingPlaylistId,
                                newPlaylistId
                            )
                        )
                    } else {
                        throw Exception(
                            viewModel.getApplication<Application>().getString(
                                R.string.error_insertion_base_donnees
                            )
                        )
                    }
                } catch (exc: Exception) {
                    // Every exception, including the one thrown above, is logged and reported with
                    // id -1.
                    Log.e("AddPlaylistVM", "Erreur lors de la sauvegarde de la playlist", exc)
                    navigationEvent.postValue(
                        PlaylistSaveResult(false, exc.message, viewModel.pendingPlaylistId, -1L)
                    )
                } finally {
                    // Runs on success and on failure, so isSaving always receives false.
                    isSaving.postValue(false)
                }
            }
        }
    }
}
