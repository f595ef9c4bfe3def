package com.albevo.wave_iptv

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.transformer.i_2
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.myapp.wave.R
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.entity.PlaylistEntity
import ui.AudioOffsetProcessor
import app.ui.ChannelCache
import app.ui.ChannelFavManager
import app.ui.ChannelHistoryAdapter
import app.ui.ChannelNavigatorAdapter
import app.ui.ControllerBinding
import app.ui.DelayedRunnable
import app.ui.EpgAdapter
import app.ui.EpgCache
import app.ui.EpgStore
import ui.FavoriteNameListener
import ui.FavoriteToggleTask
import app.ui.GroupNavigatorAdapter
import app.ui.KeyRepeatScroller
import app.ui.MovieFavoriteSync
import app.ui.PlaybackEventListener
import ui.PlaylistLoadTask
import app.ui.PremiumAccessListener
import app.ui.SurfaceFlowLogger
import app.ui.TvUiTask
import app.ui.UiActionRunnable
import app.iptv.util.IptvUtils
import app.iptv.util.ViewHost
import app.ui2.AutoFramerateController
import app.ui2.PlayerHost
import app.data.SessionManager2
import app.playback.BufferConfig
import player.DataSourceProvider
import player.HlsUrlDetector
import player.LoadRetryPolicy
import remote.KeyCommand
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

@UnstableApi
class VideoPlayerActivity_TV : BaseActivity(), PlaybackEventListener, ViewHost, PlayerHost {

    var channelListView: RecyclerView? = null
    var channelsRecyclerView: RecyclerView? = null
    var containerLayout: LinearLayout? = null
    var currentUrl: String? = null
    var epgRecyclerView: RecyclerView? = null
    var rootOverlay: View? = null
    var scheduler: ScheduledExecutorService? = null
    var keyRepeatScroller: KeyRepeatScroller? = null
    var currentTitle: String? = null
    var audioCapabilities: AudioCapabilities? = null
    var audioFlagEnabled: Boolean = false
    var audioPassthroughAllowed: Boolean = false
    var passthroughActive: Boolean = false
    var groupAdapter: GroupNavigatorAdapter? = null
    var channelAdapter3: ChannelNavigatorAdapter? = null
    var epgAdapter2: EpgAdapter? = null
    var isReady: Boolean = false
    var hideControlsRunnable: Runnable? = null
    var clockView: TextView? = null
    var delayedRunnable: DelayedRunnable? = null
    var currentGroupName: String? = null
    var channelProvider: ControllerBinding? = null
    var slideInAnimation: Animation? = null
    var analyticsListener2: SurfaceFlowLogger? = null
    var slideOutAnimation: Animation? = null
    var mediaSourceFactory: AutoFramerateController? = null
    var dataSourceProvider: DataSourceProvider? = null
    var mediaSourceFactory2: HlsUrlDetector? = null
    var channelHistoryAdapter: ChannelHistoryAdapter? = null
    var descriptionView: TextView? = null
    var loadingView: View? = null
    var player: ExoPlayer? = null
    var playerView: PlayerView? = null
    var channelFavManager: ChannelFavManager? = null
    var epgCache: EpgCache? = null
    var bufferingTextView: TextView? = null
    var audioOffsetProcessor: AudioOffsetProcessor? = null
    var historyRecyclerView: RecyclerView? = null
    var titleView: TextView? = null
    var channelName: String = ""
    var currentChannel: ChaineTVEntity? = null
    /**
     * C.TIME_UNSET in pendingSeekMs means there is no seek base, and updatePositionText then shows
     * "--:--".
     */
    var pendingSeekMs: Long = C.TIME_UNSET
    var lastSeekPosition2: Long = C.TIME_UNSET
    /**
     * These handlers post to the main looper, so their runnables may touch views.
     */
    var uiHandler = Handler(Looper.getMainLooper())
    var activeTab: Int = 0
    var isPanelVisible: Boolean = false
    var controlsHandler = Handler(Looper.getMainLooper())
    var lastSeekPosition: Long = 0L
    val infoHandler = Handler(Looper.getMainLooper())
    var lastEpgRefreshMs: Long = 0L
    var retryAttempts: Int = 0
    val epgHandler = Handler(Looper.getMainLooper())
    var lastErrorMessage: String? = null
    var selectedIndex: Int = -1
    var pendingChannel2: ChaineTVEntity? = null
    var previousIndex: Int = -1
    val backgroundExecutor: ExecutorService
    var audioOffsetMs: Long = 0L
    var lastStatusUpdateMs: Long = 0L
    var lastFormatLabel: String? = null

    /**
     * Sets the stall time to now and clears the play and ready times, so the watchdog counts from
     * this moment.
     */
    fun resetWatchdogTimes() {
        val watchdog = getChannelLoader()
        val now = SystemClock.elapsedRealtime()
        watchdog.lastPlayTime = C.TIME_UNSET
        watchdog.lastStallTime = now
        watchdog.lastReadyTime = C.TIME_UNSET
    }

    fun updateReplayButtonVisibility() {
        // Toujours chercher les vues à jour
        val btnRestart = playerView?.findViewById<View>(R.id.btn_restart_program)
        val viewBtnFavorites = playerView?.findViewById<View>(R.id.btnFavorites)
        val btnRewind = playerView?.findViewById<View>(R.id.exo_rew)
        val btnPlayPause = playerView?.findViewById<View>(R.id.exo_play_pause)
        val btnFastForward = playerView?.findViewById<View>(R.id.exo_ffwd) // Déclaré pour l'utiliser

        // Focus wiring needs all four views. If any is missing from the current controller layout,
        // nothing is rewired.
        if (btnRestart == null || viewBtnFavorites == null || btnRewind == null || btnPlayPause == null) {
            android.util.Log.e(
                "VideoPlayerActivity_TV",
                "updateReplayButtonVisibility: Un ou plusieurs boutons critiques (Restart, Favorites, Rewind, PlayPause) sont null."
            )
            return
        }

        val channel = currentChannel
        // La chaîne doit être timeshift-supported
        val isVisible = (channel != null) && channel.isTimeshiftEnabled() && channel.getTimeshiftDuration()!! > 0

        // Gestion de la visibilité du bouton Restart
        btnRestart.visibility = if (isVisible) View.VISIBLE else View.GONE

        if (isVisible) {
            // Bouton Restart est VISIBLE : Favoris -> Restart -> premier contrôle de lecture disponible.
            viewBtnFavorites.nextFocusRightId = R.id.btn_restart_program
            btnRewind.nextFocusLeftId = R.id.btn_restart_program

            // When rewind is usable, the right-focus target of Restart is left as it is and only
            // rewind's left link is set.
            if (!btnRewind.isShown || !btnRewind.isEnabled) {
                if (btnPlayPause.isShown && btnPlayPause.isEnabled) {
                    (btnRestart as ImageView).nextFocusRightId = R.id.exo_play_pause
                    btnPlayPause.nextFocusLeftId = R.id.btn_restart_program
                } else if (btnFastForward != null && btnFastForward.isShown && btnFastForward.isEnabled) { // Ajout de FFWD
                    (btnRestart as ImageView).nextFocusRightId = R.id.exo_ffwd // btnRestart -> btnFastForward
                    btnFastForward.nextFocusLeftId = R.id.btn_restart_program         // btnFastForward -> btnRestart
                }
                else {
                    (btnRestart as ImageView).nextFocusRightId = R.id.btn_restart_program // btnRestart se focusse lui-même à sa droite.
                }
            }

        } else {
            // Bouton Restart est MASQUÉ.
            if (btnRewind.isShown && btnRewind.isEnabled) {
                viewBtnFavorites.nextFocusRightId = R.id.exo_rew
                btnRewind.nextFocusLeftId = R.id.btnFavorites
            } else if (btnPlayPause.isShown && btnPlayPause.isEnabled) {
                viewBtnFavorites.nextFocusRightId = R.id.exo_play_pause
                btnPlayPause.nextFocusLeftId = R.id.btnFavorites
            } else if (btnFastForward != null && btnFastForward.isShown && btnFastForward.isEnabled) { // Ajout de FFWD
                viewBtnFavorites.nextFocusRightId = R.id.exo_ffwd
                btnFastForward.nextFocusLeftId = R.id.btnFavorites
            } else {
                // Si rien d'autre, viewBtnFavorites se focusse lui-même à sa droite.
                viewBtnFavorites.nextFocusRightId = R.id.btnFavorites
                android.util.Log.w("VideoPlayerActivity_TV", "Aucun contrôle de lecture (Rew, Play, FFWD) n'est focusable après Favoris lorsque Restart est masqué.")
            }

        }

        android.util.Log.d(
            "VideoPlayerActivity_TV",
            "État des boutons: timeshiftSupported=" + isVisible +
                    " | btnRewind.isShown()=" + btnRewind.isShown + ", btnRewind.isEnabled()=" + btnRewind.isEnabled
        )
        android.util.Log.d("VideoPlayerActivity_TV", "Focus IDs configurés: viewBtnFavorites.nextFocusDownId=" + viewBtnFavorites.nextFocusDownId +
                " | viewBtnFavorites.nextFocusRightId=" + viewBtnFavorites.nextFocusRightId)

    }

    fun buildAudioSink(): DefaultAudioSink {
        val builder = DefaultAudioSink.Builder()
        disableAudioOffload(builder)

        audioCapabilities?.let { builder.setAudioCapabilities(it) }

        // Passthrough needs both flags. It installs no audio processors, so audioOffsetProcessor
        // (the audio offset) is not applied while passthrough is active.
        val wantPassthrough = audioFlagEnabled && audioPassthroughAllowed
        if (wantPassthrough) {
            builder.setAudioProcessors(emptyArray())
        } else {
            builder.setAudioProcessors(arrayOf(audioOffsetProcessor))
        }

        // The fallback repeats the main setup (no offload, same capabilities) so that only the
        // passthrough choice differs.
        fun buildPcmFallback(error: Exception): DefaultAudioSink {
            Log.w(
                "VideoPlayerActivity_TV",
                "Audio passthrough indisponible, repli sur PCM",
                error
            )

            val fallbackBuilder = DefaultAudioSink.Builder()
            disableAudioOffload(fallbackBuilder)
            audioCapabilities?.let { fallbackBuilder.setAudioCapabilities(it) }
            fallbackBuilder.setAudioProcessors(arrayOf(audioOffsetProcessor))

            passthroughActive = false
            updatePassthroughControls()
            return fallbackBuilder.build()
        }
        // passthroughActive changes only after build() succeeds. An IllegalArgumentException or
        // UnsupportedOperationException from build() switches to a PCM sink with the offset
        // processor and forces passthroughActive to false.
        return try {
            builder.build().also {
                passthroughActive = wantPassthrough
                updatePassthroughControls()
            }
        } catch (error: IllegalArgumentException) {
            buildPcmFallback(error)
        } catch (error: UnsupportedOperationException) {
            buildPcmFallback(error)
        }

    }

    fun selectFocusedItem() {
        // 0 = groupes, 1 = chaînes, 2 = EPG
        val activeRecyclerView: RecyclerView?
        val activeAdapter: Any?
        when (activeTab) {
            0 -> {
                activeRecyclerView = channelListView
                activeAdapter = groupAdapter
            }
            1 -> {
                activeRecyclerView = channelsRecyclerView
                activeAdapter = channelAdapter3
            }
            2 -> {
                activeRecyclerView = epgRecyclerView
                activeAdapter = epgAdapter2
            }
            else -> return
        }

        if (activeRecyclerView == null || activeAdapter == null) return

        // Falls back to focusedChild when the focused view is not inside an item view, for example
        // when focus sits on the RecyclerView itself.
        val currentlyFocusedView =
            activeRecyclerView.findContainingItemView(activeRecyclerView.findFocus())
                ?: activeRecyclerView.focusedChild

        if (currentlyFocusedView != null) {
            val position = RecyclerView.L(currentlyFocusedView)
            // Positions outside the adapter's list give a null entity and are ignored.
            if (position != RecyclerView.NO_POSITION) {
                when (activeTab) {
                    0 -> {
                        groupAdapter?.let { adapter ->
                            val group1: GroupEntity? =
                                if (position >= 0 && position < adapter.a.f.size) adapter.c(
                                    position
                                ) as GroupEntity? else null
                            if (group1 != null) {
                                group1.customName ?: group1.originalName
                                onGroupSelected(position, group1.id)
                                // Choosing a group moves the panel on to the channel tab.
                                activeTab = 1
                                selectTab(1, true)
                            }
                        }
                    }

                    1 -> {
                        channelAdapter3?.let { adapter ->
                            val channel = adapter.getChannel(position)
                            if (channel != null) {
                                onChannelSelected(channel, position)
                                resetPlaybackState()
                            }
                        }
                    }

                    2 -> {
                        epgAdapter2?.let { adapter ->
                            val epg1: EPGEntity? =
                                if (position >= 0 && position < adapter.a.f.size) adapter.c(
                                    position
                                ) as EPGEntity? else null
                            if (epg1 != null) {
                                onEpgSelected(epg1, position)
                            }
                        }
                    }
                }
            }
        }
    }
    fun resolveActivePlaylistCredentials(): EpgStore? {
        val sessionManager: SessionManager2 = SessionManager2.getInstance(this)
        val playlistId = sessionManager.getActivePlaylistId()
        if (playlistId == -1L) {
            Log.w(
                "VideoPlayerActivity_TV",
                "resolveActivePlaylistCredentials: no active playlist in session"
            )
            return null
        }

        // This blocks the calling thread for up to 3 seconds while the playlist loads on
        // backgroundExecutor.
        val task = PlaylistLoadTask(this, playlistId, 1)
        val future = backgroundExecutor.submit(task)
        return try {
            val playlist = future.get(3, TimeUnit.SECONDS) as PlaylistEntity?
            if (playlist == null) {
                Log.w(
                    "VideoPlayerActivity_TV",
                    "resolveActivePlaylistCredentials: playlist not found for id=$playlistId"
                )
                return null
            }

            val host = playlist.serverUrl
            val username = playlist.username
            val password = playlist.password

            // Any empty field among host, username and password yields null rather than a partial
            // EpgStore.
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                Log.w(
                    "VideoPlayerActivity_TV",
                    "resolveActivePlaylistCredentials: incomplete credentials for playlist $playlistId"
                )
                return null
            }

            var normalized = host.trim { it <= ' ' }
            while (normalized.endsWith("/")) {
                normalized = normalized.substring(0, normalized.length - 1)
            }

            EpgStore(normalized, username.trim { it <= ' ' }, password.trim { it <= ' ' }, 17)
        } catch (ie: InterruptedException) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt()
            Log.e(
                "VideoPlayerActivity_TV",
                "resolveActivePlaylistCredentials: interrupted while loading playlist $playlistId",
                ie
            )
            null
        } catch (ee: ExecutionException) {
            Log.e(
                "VideoPlayerActivity_TV",
                "resolveActivePlaylistCredentials: failed to load playlist $playlistId",
                ee
            )
            null
        } catch (te: TimeoutException) {
            Log.e(
                "VideoPlayerActivity_TV",
                "resolveActivePlaylistCredentials: failed to load playlist $playlistId",
                te
            )
            null
        } finally {
            if (!future.isDone) {
                future.cancel(true)
            }
        }
    }

    fun updatePositionText(positionMs: Long) {
        val textView = bufferingTextView ?: return
        if (positionMs == C.TIME_UNSET) {
            textView.text = "--:--"
            return
        }

        val seekBase = pendingSeekMs
        // The shown position is seekBase plus positionMs, clamped to [0, latest-seekBase] when a
        // later seek position is known. Example: seekBase=60000, latest=90000 and positionMs=45000
        // clamp to 30000, which displays 90000 ms.
        val displayedPosition = if (seekBase != C.TIME_UNSET) {
            val latest = lastSeekPosition2
            if (latest != C.TIME_UNSET && latest > seekBase) {
                val elapsedSinceSeek = latest - seekBase
                val adjusted = positionMs.coerceAtMost(elapsedSinceSeek).coerceAtLeast(0L)
                seekBase + adjusted
            } else {
                seekBase + positionMs.coerceAtLeast(0L)
            }
        } else {
            // Nous ne disposons pas encore d'une base stable pour un timer en direct.
            // Réinitialiser l'affichage afin de signaler que l'information est indisponible.
            textView.text = "--:--"
            return
        }

        textView.text = formatTime(displayedPosition)
    }


    /**
     * Returns null when there is no current channel, when the user or playlist id is not positive,
     * or when the session lookup throws. Example key: user 3, playlist 7, channel 42 gives
     * "manual_framerate_selection_v1_3_7_42".
     */
    fun buildManualFramerateKey(): String? {
        if (currentChannel == null) {
            return null
        }
        return try {
            val manager = SessionManager2.getInstance(this)
            val userId = manager.getActiveUserId()
            val playlistId = manager.getActivePlaylistId()
            if (userId <= 0 || playlistId <= 0) {
                null
            } else {
                "manual_framerate_selection_v1_${userId}_${playlistId}_${currentChannel!!.id}"
            }
        } catch (e: Exception) {
            Log.w(
                "VideoPlayerActivity_TV",
                "Impossible de générer la clé de framerate manuel",
                e
            )
            null
        }
    }


    fun handleRemoteAction(command: KeyCommand): Boolean {
        // The dispatch uses the enum ordinal, so reordering KeyCommand constants silently remaps
        // remote actions. The return value tells the caller whether the key was consumed.
        when (command.ordinal) {
            0 -> {
                val favManager = channelFavManager
                if (favManager != null) {
                    favManager.showChannelUpDown()
                    return true
                }
                // Returns false so the key is not consumed when there is no ChannelFavManager.
                return false
            }

            1 -> {
                IptvUtils.checkPremiumAccess(
                    this,
                    getString(R.string.premium_channel_history),
                    PremiumAccessListener(this, 1)
                )
                return true
            }

            2 -> {
                val channel = currentChannel
                if (channel == null) {
                    i_2.t(this, R.string.remote_mapping_no_channel_selected, this, 0)
                    return true
                }
                val entry = MovieFavoriteSync.getInstance(this)
                val channelId = channel.id
                // The display name falls back from getName() to fallbackName and then to the
                // "unknown channel" string, so the listener never gets an empty name.
                val currentName = channel.getName().takeIf { !TextUtils.isEmpty(it) }
                    ?: channel.fallbackName
                val displayName = if (TextUtils.isEmpty(currentName)) {
                    getString(R.string.text_chaine_inconnue)
                } else {
                    currentName
                }
                val listener = FavoriteNameListener(this, displayName, entry, channelId)
                // The toggle runs on MovieFavoriteSync's own executor, not on backgroundExecutor.
                val toggleTask = FavoriteToggleTask(entry, channelId, listener, 2)
                val favoriteRunnable = UiActionRunnable(entry, toggleTask, 7)
                entry.executor.execute(favoriteRunnable)
                return true
            }

            3 -> {
                toggleChannelPanel()
                return true
            }

            4 -> {
                showControls()
                return true
            }

            5 -> {
                toggleEpgPanel()
                return true
            }

            6 -> {
                showProgramsPremiumDialog()
                return true
            }

            7 -> {
                showProgramInfoPremiumDialog()
                return true
            }

            8 -> {
                switchToNextChannel()
                return true
            }

            9 -> {
                switchToPreviousChannel()
                return true
            }

            10 -> {
                if (currentChannel != null) {
                    // Without a current channel the key is still reported as handled, but nothing
                    // runs.
                    runOnBackground(TvUiTask(this, 14))
                }
                return true
            }

            11 -> {
                // pendingChannel2 wins. Otherwise previousIndex, only when positive, is matched
                // against channel.id in ChannelCache. Any exception from the cache counts as "no
                // previous channel".
                val previousChannel =
                    pendingChannel2 ?: previousIndex.takeIf { it > 0 }?.let { index ->
                        try {
                            ChannelCache.getChannels()?.firstOrNull { channel ->
                                channel != null && channel.id == index
                            }
                        } catch (e: Exception) {
                            null
                        }
                    }

                return if (previousChannel != null) {
                    // pendingChannel2 is set to the target channel before switching.
                    pendingChannel2 = previousChannel
                    switchToChannel(previousChannel)
                    true
                } else {
                    i_2.t(this, R.string.remote_mapping_no_previous_channel, this, 0)
                    false
                }
            }

            12 -> {
                try {
                    val intent = Intent(this, GlobalSearchActivity::class.java)
                    startActivity(intent)
                    return true
                } catch (e: Exception) {
                    Log.w("VideoPlayerActivity_TV", "Unable to open GlobalSearchActivity", e)
                    return false
                }
            }

            else -> return false
        }
    }
    /**
     * Returns -1 only for an empty list. A missing current channel or an unmatched id returns 0,
     * so the caller falls back to the first entry.
     */
    fun findCurrentChannelIndex(channels: ArrayList<ChaineTVEntity?>): Int {
        if (channels.isEmpty()) return -1
        val channelId = currentChannel?.id ?: return 0
        for (i in channels.indices) {
            val item = channels[i]
            if (item != null && item.id == channelId) {
                return i
            }
        }
        return 0
    }
    fun onVideoSizeChanged(size: VideoSize) {
        val width = size.width
        val height = size.height

        // Both dimensions must reach a threshold. For example, 1920x800 is labelled "720p" and
        // 1920x1080 is labelled "1080p". The label is stored in channelName.
        channelName = when {
            width >= 3840 && height >= 2160 -> "4K"
            width >= 1920 && height >= 1080 -> "1080p"
            width >= 1280 && height >= 720 -> "720p"
            width >= 854 && height >= 480 -> "480p"
            else -> "SD"
        }
        updateInfoText()
        mediaSourceFactory?.let { controller ->
            controller.lastLabel = AutoFramerateController.hdrLabel(player?.videoFormat)
            controller.host.attach()
        }
        // When the video format is already known it is reported directly. Otherwise a check is
        // scheduled, because the format may arrive after the size change.
        if (channelProvider?.enabled == true || isReady) {
            val currentPlayer = player
            if (currentPlayer != null) {
                val format = currentPlayer.videoFormat
                if (format != null) {
                    getTimeshiftController()?.reportFormat(format, "VideoSize")
                } else {
                    getTimeshiftController()?.scheduleCheck(true)
                }
            } else {
                getTimeshiftController()?.scheduleCheck(true)
            }
        }
    }

    fun createMediaSource2(
        url: String?, isLive: Boolean, isHls: Boolean, bufferConfig: BufferConfig?
    ): BaseMediaSource? {
        // The detector and its DataSourceProvider are created once and reused on later calls. This
        // happens even when the url turns out to be empty.
        if (mediaSourceFactory2 == null) {
            if (dataSourceProvider == null) {
                dataSourceProvider = DataSourceProvider(this)
            }

            mediaSourceFactory2 = HlsUrlDetector(this, dataSourceProvider!!)
        }
        val detector = mediaSourceFactory2!!
        if (url == null || url.isEmpty()) {
            return null
        }

        val builder = MediaItem.Builder().setUri(url)
        if (isLive) {
            // Fenêtre de latence du direct dérivée de la configuration du buffer
            val config = bufferConfig!!
            val targetMs = config.liveTargetOffsetMs
            val minOffsetMs = maxOf(2500L, targetMs / 2L)
            val maxLiveMs = config.liveMaxOffsetMs
            // Worked example: liveTargetOffsetMs=6000 and liveMaxOffsetMs=20000 give
            // min=max(2500,3000)=3000, target=max(4500,min(18000,10000))=10000 and
            // max=max(13000,24000)=24000. Because target is at least min+1500 and max is at least
            // target+3000, the ordering min < target < max always holds, whatever the buffer
            // config.
            val targetOffsetMs = maxOf(1500L + minOffsetMs, minOf(maxLiveMs - 2000L, targetMs + 4000L))
            // Even when liveMaxOffsetMs is small, the max offset is never below
            // liveMaxOffsetMs+4000.
            val maxOffsetMs = maxOf(3000L + targetOffsetMs, maxLiveMs + 4000L)
            builder.setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setMaxPlaybackSpeed(1.02f)
                    .setMinPlaybackSpeed(0.97f)
                    .setMinOffsetMs(minOffsetMs)
                    .setTargetOffsetMs(targetOffsetMs)
                    .setMaxOffsetMs(maxOffsetMs)
                    .build()
            )
        }
        if (isHls) {
            builder.setMimeType("application/x-mpegURL")
        }
        val item = builder.build()
        val provider = detector.dataSourceProvider
        return if (isHls) {
            val httpFactory: DefaultHttpDataSource.Factory = provider.getHttpDataSourceFactory()
            // Chunkless preparation is disabled, so the HLS source loads segments during
            // preparation instead of relying only on playlist information.
            HlsMediaSource.Factory(httpFactory).setAllowChunklessPreparation(false).createMediaSource(item)
        } else {
            val extractorsFactory = DefaultExtractorsFactory()
            // The default data source factory and the retry policy are cached on the provider, so
            // every progressive source shares the same instances.
            if (provider.defaultDataSourceFactory == null) {
                provider.defaultDataSourceFactory =
                    DefaultDataSource.Factory(provider.context, provider.getHttpDataSourceFactory())
            }
            val progressiveFactory =
                ProgressiveMediaSource.Factory(provider.defaultDataSourceFactory!!, extractorsFactory)
            if (provider.loadErrorPolicy == null) {
                provider.loadErrorPolicy = LoadRetryPolicy()
            }
            progressiveFactory.setLoadErrorHandlingPolicy(provider.loadErrorPolicy!!).createMediaSource(item)
        }
    }


}
