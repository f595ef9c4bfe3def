package app.ui

import android.app.Application
import android.util.Log
import android.view.View
import android.widget.Button
import com.myapp.wave.R
import com.myapp.wave.R.id as ResourceIds
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EPGEntity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.bumptech.glide.Glide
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
class DeferredEpgTask(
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
            1 -> {
                val activity = target as VideoPlayerActivity_TV
                // The task may run after the activity has started closing, so all work is skipped
                // then.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val channel = argument as ChaineTVEntity?
                    val programTitle: String?
                    activity.setCurrentChannel(channel)
                    val text = channel?.let {
                        VideoPlayerActivity_TV.getChannelName(it)
                    }
                    // The entity's label wins; channelArg is used only when the entity is null or
                    // its label is empty. An empty result leaves the text view unchanged.
                    val channelLabel = if (text.isNullOrEmpty()) channelArg as String? else text
                    val textView = activity.errorTextView
                    if (textView != null && !channelLabel.isNullOrEmpty()) {
                        textView.text = channelLabel
                    }
                    // Only a null title falls back to the fallback string. An empty title is kept
                    // and then not shown, so the previous text stays.
                    val program = extra as EPGEntity?
                    val title = program?.title
                    if (title != null) {
                        programTitle = title
                    } else {
                        programTitle = fallback as String?
                    }
                    val programTextView = activity.descriptionView2
                    if (programTextView != null && !programTitle.isNullOrEmpty()) {
                        programTextView.text = programTitle
                    }
                    val imageView = activity.channelLogo
                    // The logo load is skipped when there is no URL, so the previous image stays.
                    if (imageView != null && channel != null && channel.logoUrl != null) {
                        Glide.with(imageView)
                            .load(channel.logoUrl)
                            .error(R.drawable.ic_channels)
                            .into(imageView)
                    }
                    // With no entity, only panel visibility changes: the subtitle is shown, and
                    // the category list and channel grid are hidden.
                    if (channel != null) {
                        activity.updateChannelInfoOverlay(channel)
                        activity.scrollToDate(channel)
                        activity.loadProgramsForChannel(channel, activity.selectedDate)
                        val channelAdapter = activity.channelAdapter5
                        if (channelAdapter != null) {
                            channelAdapter.channel = channel
                        }
                    } else {
                        Log.w(
                            "VideoPlayerActivity_TV",
                            "Channel entity not found for initial load (lookupId: " +
                                lookupId as String? +
                                "). Panels not fully updated."
                        )
                        activity.subtitleTextView?.visibility = View.VISIBLE
                        activity.categoryListView?.visibility = View.GONE
                        activity.channelGridView?.visibility = View.GONE
                    }
                    // The history timer starts only for a channel with a non-empty tvgId, and only
                    // when categoryAdapter exists.
                    if (channel != null) {
                        activity.currentChannel2 = channel
                        activity.lastPlaybackTime = System.currentTimeMillis()
                        val channelEntity = activity.currentChannel2
                        if (channelEntity != null && activity.categoryAdapter != null) {
                            val tvgId = channelEntity.tvgId
                            if (tvgId.isNullOrEmpty()) {
                                Log.w(
                                    "VideoPlayerActivity_TV",
                                    "Chaîne '" +
                                        VideoPlayerActivity_TV.getChannelName(activity.currentChannel) +
                                        "' n'a pas de tvgId valide. Historique différé ignoré."
                                )
                            } else {
                                // Removes any pending task before it is replaced. Dropping the
                                // reference without removing it would leave the old task queued to
                                // fire.
                                activity.hideOsdTask?.let {
                                    activity.bufferingHandler?.removeCallbacks(it)
                                }
                                activity.hideOsdTask = ChannelSwitchTask(
                                    activity,
                                    activity.currentChannel2,
                                    2
                                )
                                // The delay is getHistoryWatchThreshold() in milliseconds.
                                activity.bufferingHandler?.postDelayed(
                                    activity.hideOsdTask!!,
                                    activity.getHistoryWatchThreshold()
                                )
                            }
                        }
                    }
                }
            }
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
