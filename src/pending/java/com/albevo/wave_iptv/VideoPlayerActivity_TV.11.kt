package com.albevo.wave_iptv

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.d_2
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.transformer.i_2
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import app.callback2.MultiTargetCallback
import app.data.SessionManager2
import app.epg.ProgramDate
import app.iptv.util.IptvUtils
import app.iptv.util.ScreenShareDetector
import app.iptv.util.ViewHost
import app.playback.PlaybackSessionController
import app.ui.ChannelCache
import app.ui.ChannelHistoryAdapter
import app.ui.ChannelSwitchTask
import app.ui.ChannelSwitchTask2
import app.ui.DaySelectorAdapter
import app.ui.DelayedRunnable
import app.ui.Focus2
import app.ui.GroupNavigatorAdapter
import app.ui.KeyRepeatScroller
import app.ui.PlayerActionTask2
import app.ui.PremiumPanelCallback
import app.ui.ProgramGuideAdapter2
import app.ui.TvUiTask
import app.ui.ViewActionTask
import app.ui2.PlayerHost2
import com.myapp.wave.R
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager
import player.HlsUrlDetector
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService

@UnstableApi
open class VideoPlayerActivity_TV : BaseActivity(), Focus2, ViewHost, PlayerHost2 {
    var trackSelector: DefaultTrackSelector? = null
    var channelListView: RecyclerView? = null
    var channelLogo: ImageView? = null
    var channelsRecyclerView: RecyclerView? = null
    var channelId: String? = null
    var currentUrl: String? = null
    var groupAdapter: GroupNavigatorAdapter? = null
    var stickyLayoutManager: StickyFocusLinearLayoutManager? = null
    var passthroughActive = false
    var programGuideAdapter: ProgramGuideAdapter2? = null
    var categoriesSelected = false
    var hideControllerRunnable: DelayedRunnable? = null
    var isInPreloadingMode = false
    var channelGridView: RecyclerView? = null
    var daySelectorAdapter: DaySelectorAdapter? = null
    var selectedDate: ProgramDate? = null
    var fadeInAnimation: Animation? = null
    var controlsOverlay: View? = null
    var controlCleanupRunnable: Runnable? = null
    var descriptionView: TextView? = null
    var channelHistoryLayout: View? = null
    var fadeOutAnimation: Animation? = null
    var keyRepeatScroller: KeyRepeatScroller? = null
    var mediaSourceFactory2: HlsUrlDetector? = null
    var descriptionView2: TextView? = null
    var bandwidthMeter: PlaybackSessionController? = null
    var currentChannel2: ChaineTVEntity? = null
    var player: ExoPlayer? = null
    var lastPlaybackTime: Long = 0
    var playerView: PlayerView? = null
    var hideOsdTask: Runnable? = null
    var channelListView2: View? = null
    var slideInAnimation: Animation? = null
    var slideOutAnimation: Animation? = null
    var channelNameView: TextView? = null
    var channelRecycler: ChannelHistoryAdapter? = null
    var launchedFromEpg = false
    var searchChannelId = -1
    var searchGroupId = -1L
    var searchPlaylistId = -1L
    var searchUserId = -1L
    var currentChannelEntity: ChaineTVEntity? = null
    val currentWindow = Timeline.Window()
    var isMediaSourceCatchup = false
    var controllerLocked = false
    var inEpgMode = false
    var cacheInitialized = false
    var isMuted: Boolean = false
    var isFromFavorites = false
    var forceNextSwitchFromFavorites = false
    var uiHandler = Handler(Looper.getMainLooper())
    val delayHandler = Handler(Looper.getMainLooper())
    val overlayTask = PlayerActionTask2(this, 4)
    var bufferingHandler = Handler(Looper.getMainLooper())
    var lastSelectionChangeTime = 0L
    var isVideoPlaying = false
    val delayHandler2 = Handler(Looper.getMainLooper())
    val cleanupTask = PlayerActionTask2(this, 6)
    var dirtyPositionToSelect = 0
    var wasStarted = false
    var groupSession: ViewActionTask? = null
    var currentGroupName: String? = null
    var pendingGroupName: String? = null
    var playedGroupId: Long = -1
    var nextChannelId = -1
    var pendingChannel: ChaineTVEntity? = null
    var currentGroupContextId: Long = -1L
    var groupContextResolved = false
    lateinit var backgroundExecutor: ExecutorService
    var channelSwitchTask: ChannelSwitchTask? = null
    var channelWatchStartTime: Long = 0
    var channelWatchDuration: Long = 0
    var lastSeekPosition: Long = 0

    /**
     * Returns without showing the panel while the controller is locked, so the player controller
     * is left as it was.
     */
    fun showProgramInfoPremiumDialog() {
        if (controllerLocked) return

        // Afficher le panneau premium intégré
        IptvUtils.showIntegratedPremiumOverlay(
            activity = this,
            categoryName = getString(R.string.premium_side_panel_program_info),
            callback = PremiumPanelCallback(this)
        )

        // Masquer le controller du lecteur
        playerView?.useController = false
    }

    /**
     * Does nothing while in EPG mode; otherwise the panel replaces the player controller and a
     * follow-up task is posted to a list view.
     */
    fun showProgramsPremiumDialog() {
        if (inEpgMode) return

        // Afficher le panneau premium intégré
        IptvUtils.showIntegratedPremiumOverlay(
            activity = this,
            categoryName = getString(R.string.premium_side_panel_programs),
            callback = MultiTargetCallback(this, 15)
        )

        // Masquer le controller du lecteur
        playerView?.useController = false

        // Vérifier que les vues existent avant d'y accéder
        val gridView = channelGridView
        // Posting defers the task until the current main-thread work finishes; the other list view
        // is used when the grid view is absent.
        if (gridView != null) {
            gridView.post(TvUiTask(this, 19))
        } else {
            channelListView2?.post(TvUiTask(this, 20))
        }
    }

    /**
     * A null channel or a missing player shows a toast and returns before any player or UI state
     * is touched.
     */
    fun switchToChannel(channel: ChaineTVEntity?): Unit {
        if (channel == null) {
            i_2.t(
                this,
                R.string.toast_erreur_interne_chane_invalide,
                this,
                Toast.LENGTH_SHORT
            )
            return
        }

        if (player == null) {
            i_2.t(
                this,
                R.string.toast_erreur_interne_lecteur_non,
                this,
                Toast.LENGTH_SHORT
            )
            return
        }

        resetBeforeSwitch()
        var deferredExpectedHandle = false
        var deferredGroupId = -1L

        try {
            // Read before the pause below, so the helper attach near the end reflects whether
            // playback was running before the switch.
            val wasPlaying = player?.playWhenReady ?: false
            playerView?.let {
                it.useController = false
                it.hideController()
                it.setControllerAutoShow(false)
            }
            controlsOverlay?.visibility = View.VISIBLE

            releaseSurfaceState()
            hideControllerRunnable?.let { uiHandler.removeCallbacks(it) }

            setCurrentChannel(channel)
            resetSwitchState()

            try {
                // When coming from favorites this stays at -999, which is not -1, so the cache
                // update and EPG preload below still run with that value.
                var targetGroupId = -999L
                val navigatorInFavorites = currentGroupName == getString(R.string.favoris)
                val cacheSaysFavorites = try { ChannelCache.isFavoritesMode } catch (_: Exception) { false }
                // Any one of these four sources is enough to treat the switch as coming from
                // favorites.
                val playerFromFavoris = cacheSaysFavorites || isFromFavorites || navigatorInFavorites || forceNextSwitchFromFavorites
                // The one-shot flag is consumed here whatever the outcome, so it affects only this
                // switch.
                forceNextSwitchFromFavorites = false
                isFromFavorites = playerFromFavoris
                val newGroupId = resolveStartPosition(channel)

                // In favorites the group id from resolveStartPosition is ignored and the group
                // context is reset to -999.
                if (playerFromFavoris) {
                    currentGroupContextId = -999L
                    groupContextResolved = false
                } else {
                    targetGroupId = newGroupId
                }

                Log.d(
                    "VideoPlayerActivity_TV",
                    "[Player-FavMode] switchToChannel: fromFavoritesNow=$playerFromFavoris, navigatorInFavorites=$navigatorInFavorites" +
                        ", cacheSaysFavorites=$cacheSaysFavorites, currentGroupContextId=$currentGroupContextId, channelOriginalGroup=" +
                        "${channel.groupId}, forceNextSwitchFromFavorites(prev)=$forceNextSwitchFromFavorites"
                )

                // A -1 from resolveStartPosition means no group was found; the cache and EPG
                // preload are then skipped but the switch continues.
                if (targetGroupId != -1L) {
                    ChannelCache.updateCachedGroup(targetGroupId)
                    if (playerFromFavoris) {
                        try {
                            ChannelCache.setCurrentGroupName(getString(R.string.favoris))
                        } catch (_: Exception) {
                        }
                    }
                    ChannelCache.updateCachedChannel(channel.id.toString())
                    Log.d(
                        "VideoPlayerActivity_TV",
                        "[Player-FavMode] Cache mis à jour: targetGroupId=$targetGroupId, fromFavoritesNow=$playerFromFavoris"
                    )
                    preloadEpg(targetGroupId, channel.id.toString())
                }
            } catch (e: Exception) {
                // Errors here only cost the cache update and preload; playback setup still runs.
                Log.w("VideoPlayerActivity_TV", "Préchargement EPG: erreur d'initialisation", e)
            }

            // Évaluer la qualité au changement de chaîne
            try {
                Log.d("VideoPlayerActivity_TV", "QualityCheck(trigger switchToChannel): channelId=$channelId, tvgId=${channel.tvgId}")
                evaluateQuality(channel)
            } catch (e: Exception) {
                Log.w("VideoPlayerActivity_TV", "QualityCheck: erreur lors de l'évaluation au switch", e)
            }

            // Pause player silently (avant la création du MediaSource)
            try {
                player?.pause()
            } catch (e: Exception) {
                Log.w("VideoPlayerActivity_TV", "Pause player avant switch: ", e)
            }

            // Construire et préparer la MediaSource via la factory
            val adjustedLiveUrl = adjustLiveUrl(channel.streamUrl) ?: channel.streamUrl
            val finalLiveUrl =
                if (adjustedLiveUrl.isNullOrEmpty()) channel.streamUrl else adjustedLiveUrl
            val useHls = HlsUrlDetector.isHlsUrl(finalLiveUrl)
            // The same config object is applied and passed to the factory, so the player and the
            // media source use identical buffer settings.
            val switchHelperConfig = buildBufferConfig()
            applyBufferConfig(switchHelperConfig)
            // Tracks whether the current source was built as HLS.
            isMediaSourceCatchup = useHls

            val preparedSource = createMediaSource2(
                finalLiveUrl,
                true,
                useHls,
                switchHelperConfig
            )
            // On a null source the method returns with the player already paused and the new
            // channel already set as current.
            if (preparedSource == null) {
                Log.e("VideoPlayerActivity_TV", "Impossible de préparer la MediaSource pour la chaîne : ${channel.streamUrl}")
                Toast.makeText(
                    this,
                    getString(R.string.toast_erreur_url_de_la_vidéo_manquante),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }

            // Also stored in the activity intent, so later reads of "videoUrl" see the live
            // channel URL.
            intent.putExtra("videoUrl", finalLiveUrl)
            currentUrl = finalLiveUrl
            getPlaybackHelper().updateTimeshiftUrl(finalLiveUrl)

            // Annuler la tâche de changement de chaîne en attente
            hideOsdTask?.let {
                bufferingHandler.removeCallbacks(it)
                hideOsdTask = null
            }

            clearPendingPlayback()
            // resetPosition = true starts the new item at its default position instead of carrying
            // over the old position.
            player!!.setMediaSource(preparedSource, true)
            showLoading()
            player!!.prepare()

            currentChannel2 = channel
            lastPlaybackTime = System.currentTimeMillis()

            hideOsdTask = ChannelSwitchTask(
                this,
                channel,
                0
            )
            // Runs only if no further switch cancels it within getHistoryWatchThreshold()
            // milliseconds.
            bufferingHandler.postDelayed(hideOsdTask!!, getHistoryWatchThreshold())

            updateChannelState(channel)
            channelRecycler?.currentChannel = channel
            val dayAdapter = daySelectorAdapter
            // Date scrolling and day selection need the day selector; without it both are skipped.
            if (dayAdapter != null) {
                scrollToDate(channel)
                dayAdapter.setSelectedDate(toLocalDate(selectedDate))
            }
            updateMiniGuide(channel)

            if (wasPlaying) {
                getPlaybackHelper().attach(player!!, this)
            }

            // Passes C.TIME_UNSET when the player has become null.
            updatePositionText(player?.currentPosition ?: C.TIME_UNSET)
            setHintVisible(false)

            // Mise à jour de l'UI et du mini-guide
            refreshChannelList()
            restartIdleTimer()
            updateNowPlayingInfo()
            loadEpgForChannel(channel, selectedDate)
            val nowChannels = ChannelCache.loadChannels()

            // Linear search by id; if the channel is not in the cached list the cache index is
            // left unchanged.
            if (nowChannels != null && nowChannels.isNotEmpty()) {
                for (i in nowChannels.indices) {
                    val chNow = nowChannels[i]
                    if (chNow.id == channel.id) {
                        ChannelCache.setCurrentIndex(i)
                        break
                    }
                }
            }

            ChannelCache.updateCachedChannel(channel.id.toString())
            // Read after the cache updates above, so it reflects the mode the cache ended up in.
            deferredExpectedHandle = ChannelCache.isFavoritesMode
            Log.d(
                "VideoPlayerActivity_TV",
                "[Player-FavMode] switchToChannel fin: isFromFavorites=$isFromFavorites, cacheIsInFavoritesMode=$deferredExpectedHandle"
            )
            if (!deferredExpectedHandle) {
                deferredGroupId = resolveStartPosition(channel)
                // With no group found the method returns here and the final group switch does not
                // run.
                if (deferredGroupId == -1L) {
                    return
                }

                // Mettre à jour le groupe après le changement de chaîne
                ChannelCache.updateCachedGroup(deferredGroupId)
            }

        } catch (e: Exception) {
            // Any exception in the switch shows a toast and skips both the favorites and the group
            // handling below.
            Log.e("VideoPlayerActivity_TV", "Error during channel switch to " + describeChannel(channel), e)
            i_2.t(
                this,
                R.string.toast_erreur_lors_du_changement_de_chaîne,
                this,
                Toast.LENGTH_SHORT
            )
            return
        }

        // En mode favoris, le cache reste sur le groupe des favoris
        if (deferredExpectedHandle) {
            try {
                ChannelCache.updateCachedGroup(-999L)
                Log.d("VideoPlayerActivity_TV", "[Player-FavMode] Mode Favoris maintenu, pas de réinit cache")
            } catch (e: Exception) {
            }
            return
        }

        // Hors mode favoris : basculer dans le groupe de la chaîne
        try {
            // Failures are ignored; by this point the new source is already prepared.
            switchChannelInGroup(channel.id, deferredGroupId, false)
        } catch (e: Exception) {
        }
    }

    /**
     * Construit une liste EPG placeholder, un créneau par heure entre todayStart et todayEnd.
     */
    fun buildPlaceholderEpgList(
        todayStart: Long,
        todayEnd: Long,
        channelId: String
    ): ArrayList<EPGEntity> {
        // Slots are aligned to whole UTC hours: the first runs from todayStart to the next full
        // hour and the last is clipped to todayEnd. Example: 10:30 to 12:15 gives 10:30-11:00,
        // 11:00-12:00 and 12:00-12:15. An empty list is returned when todayEnd <= todayStart.
        val placeholderList = ArrayList<EPGEntity>()
        // Formatted in UTC, so the " Z" part always reads +0000.
        val programTime: DateFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault()).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            timeInMillis = todayStart
        }

        while (cal.timeInMillis < todayEnd) {
            val start = cal.timeInMillis
            // Arrondir à l'heure entière suivante
            cal.add(Calendar.HOUR_OF_DAY, 1)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            val end = Math.min(cal.timeInMillis, todayEnd)
            if (end <= start) {
                // Garantir que le calendrier avance pour éviter une boucle infinie
                if (cal.timeInMillis <= start) {
                    cal.add(Calendar.HOUR_OF_DAY, 1)
                }
                continue
            }

            val placeholder = EPGEntity().apply {
                this.id = channelId
                this.title = getString(R.string.epg_placeholder_title)
                this.start = programTime.format(Date(start))
                this.stop = programTime.format(Date(end))
                this.description = ""
            }
            placeholderList.add(placeholder)
        }
        return placeholderList
    }

    fun switchToNextChannel() {
        Log.d(
            "VideoPlayerActivity_TV",
            "switchToNextChannel: isFromFavorites=$isFromFavorites, isCacheInitialized=$cacheInitialized, isFavoritesMode=" +
                "${ChannelCache.isFavoritesMode}, lastSelectedGroupId=${ChannelCache.currentGroupId()}"
        )
        // From favorites with a cache not in favorites mode, the cache is rebuilt in the
        // background and the step is retried 150 ms later; nothing switches now.
        if (isFromFavorites && (!cacheInitialized || !ChannelCache.isFavoritesMode)) {
            val userId = SessionManager2.getInstance(this).getUserId()
            val playlistId = getActivePlaylistId()
            Log.d(
                "VideoPlayerActivity_TV",
                "switchToNextChannel: Réinitialisation cache favoris car isFromFavorites=true mais cache pas en mode favoris"
            )
            val currentId = currentChannelEntity?.id ?: -1
            runOnBackground(d_2(this, userId, playlistId, currentId))
            Handler(Looper.getMainLooper()).postDelayed(DelayedRunnable(this, 7), 150L)
            return
        }

        // Stays -999 on the favorites path unless the channel's own group is used below.
        var groupId = -999L
        if (cacheInitialized) {
            Log.d("ChannelCache", "=== getNextChannel CALLED ===")
            Log.d(
                "ChannelCache",
                "getNextChannel: Mode=${if (ChannelCache.isFavoritesMode) "FAVORIS" else "GROUPE"}, taille=${ChannelCache.channels.size}"
            )
            val nextChannel: ChaineTVEntity?
            if (ChannelCache.isSessionValid() && ChannelCache.channels.isNotEmpty()) {
                val index = ChannelCache.currentIndex
                // Wraps around: with 5 channels index 4 goes to 0, and no current index (-1) also
                // gives 0.
                val nextIndex = if (index == -1) 0 else (index + 1) % ChannelCache.channels.size
                Log.d("ChannelCache", "getNextChannel: Index actuel ${ChannelCache.currentIndex} -> Index suivant $nextIndex")
                // The index is advanced before the switch runs, so repeated presses keep stepping
                // forward.
                ChannelCache.setCurrentIndex(nextIndex)
                nextChannel = ChannelCache.channels.getOrNull(nextIndex)
                if (nextChannel != null) {
                    Log.i("ChannelCache", "getNextChannel: Chaîne suivante - ID=${nextChannel.id}, nom='${nextChannel.name}'")
                } else {
                    Log.e("ChannelCache", "getNextChannel: Chaîne suivante NULL à l'index $nextIndex")
                }
                Log.d("ChannelCache", "=== getNextChannel FINISHED ===")
            } else {
                Log.w("ChannelCache", "getNextChannel: Session invalide ou liste vide, retour null")
                nextChannel = null
            }
            if (nextChannel != null) {
                setCurrentChannel(nextChannel)
                // From favorites this records -999, since groupId has not changed yet.
                playedGroupId = if (!isFromFavorites) currentGroupContextId else groupId
                nextChannelId = nextChannel.id
                // runOnUiThread runs the task at once on the main thread, otherwise it queues it
                // there.
                runOnUiThread(ChannelSwitchTask(this, nextChannel, 1))
                return
            }
            Log.w("VideoPlayerActivity_TV", "switchToNextChannel: ChannelCache ne retourne pas de chaîne suivante")
        }

        // Sinon, déterminer le groupe à parcourir
        if (!isFromFavorites) {
            groupId = currentGroupContextId
            if (groupId <= 0L) {
                groupId = playedGroupId
            }
        }
        if (groupId <= 0L) {
            val originalGroupId = currentChannelEntity?.groupId
            if (originalGroupId != null) {
                groupId = originalGroupId
            }
        }
        // Requires both a current channel and a positive group id; otherwise the method only logs.
        if (currentChannelEntity != null && groupId > 0L) {
            playedGroupId = groupId
            backgroundExecutor.execute(ChannelSwitchTask2(this, groupId, 0))
            return
        }
        Log.w("VideoPlayerActivity_TV", "switchToNextChannel: Pas de chaîne courante ou groupe joué invalide")
        val entity = currentChannelEntity
        Log.w(
            "VideoPlayerActivity_TV",
            "switchToNextChannel: currentChannelEntity=" + (if (entity != null) describeChannel(entity) else "null")
        )
        Log.w("VideoPlayerActivity_TV", "switchToNextChannel: effectiveGroupId=$groupId")
    }

    /**
     * Each back press closes one layer first: premium overlay, premium dialog, then a visible
     * controller; only then does it leave.
     */
    final override fun onBackPressed() {
        if (IptvUtils.hasPremiumOverlay()) {
            IptvUtils.removePremiumOverlay()
            return
        }
        if (IptvUtils.isPremiumDialogShowing()) {
            IptvUtils.dismissPremiumDialog()
            return
        }
        // Set once; it makes the exit save the session and release the player instead of clearing
        // the session and sharing the player.
        if (!isMuted && ScreenShareDetector.isScreenSharing(this)) {
            isMuted = true
            Log.w("VideoPlayerActivity_TV", "Screen sharing detected during back navigation; forcing snapshot handoff.")
        }
        val controller = playerView
        if (controller != null && controller.isControllerFullyVisible) {
            controller.hideController()
            return
        }

        if (launchedFromEpg) {
            // Précharger l'EPG du groupe courant du cache avant de retourner à l'EPG principal
            try {
                val cacheGroupId = ChannelCache.currentGroupId()
                if (cacheGroupId != null) {
                    preloadEpg(cacheGroupId, ChannelCache.currentChannelId())
                }
            } catch (e: Exception) {
            }
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity2 in the task and delivers
            // these extras to it.
            val intent = Intent(this, MainActivity2::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("navigateTo", "epg")
                putExtra("targetChannelId", searchChannelId)
                putExtra("targetGroupId", searchGroupId)
                putExtra("targetPlaylistId", searchPlaylistId)
                putExtra("targetUserId", searchUserId)
            }
            i_2.v(
                StringBuilder("onBackPressed: Intent pour MainActivity créé avec extras: targetChannelId=")
                    .append(searchChannelId).append(", targetGroupId=").append(searchGroupId)
                    .append(", targetPlaylistId=").append(searchPlaylistId)
                    .append(", targetUserId="),
                searchUserId,
                "VideoPlayerActivity_TV"
            )

            if (isMuted) {
                saveSessionState()
            } else {
                clearCurrentSession()
            }

            // On the EPG path the player is always released, never handed over as shared.
            releasePlayer2()
            startActivity(intent)
            finish()
        } else {
            // Précharger l'EPG du groupe courant du cache avant de sortir de VideoPlayerActivity_TV
            try {
                val cacheGroupId = ChannelCache.currentGroupId()
                if (cacheGroupId != null) {
                    preloadEpg(cacheGroupId, ChannelCache.currentChannelId())
                }
            } catch (e: Exception) {
            }
            val exoPlayer = player
            if (exoPlayer != null) {
                if (isMuted) {
                    saveSessionState()
                    releasePlayer2()
                } else {
                    // With passthrough active the player is released and the method returns
                    // without calling setSharedPlayer.
                    if (passthroughActive) {
                        // Passthrough actif : libérer le player sans passer par switchTargetView
                        Log.w("VideoPlayerActivity_TV", "SurfaceFlow: passthrough actif lors du retour EPG, libération du player pour éviter le blocage")
                        releasePlayer2()
                        super.onBackPressed()
                        return
                    }
                    // Détacher la surface avant de rendre le player partagé
                    if (playerView?.player === exoPlayer) {
                        Log.d("VideoPlayerActivity_TV", "SurfaceFlow: returning shared player, switching target view player=${System.identityHashCode(exoPlayer)} from=${describeSurface(playerView)} to=<null>")
                        PlayerView.switchTargetView(exoPlayer, playerView, null)
                        Log.d("VideoPlayerActivity_TV", "SurfaceFlow: return switchTargetView done player=${System.identityHashCode(exoPlayer)} previewSurfaceAfter=${describeSurface(playerView)}")
                    } else {
                        try {
                            Log.d("VideoPlayerActivity_TV", "SurfaceFlow: return clearing video surface player=${System.identityHashCode(exoPlayer)}")
                            exoPlayer.clearVideoSurface()
                        } catch (_: Exception) {
                            // Ignorer
                        }
                    }

                    setSharedPlayer(exoPlayer, trackSelector)
                    // After the hand-off this activity keeps no reference to the shared player.
                    player = null
                    clearCurrentSession()
                }
            }
            super.onBackPressed()
        }
    }
}
