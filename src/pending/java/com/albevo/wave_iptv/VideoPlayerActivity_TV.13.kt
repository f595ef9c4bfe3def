package com.albevo.wave_iptv

import androidx.appcompat.app.AlertDialog

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.myapp.wave.R
import app.ui.ChannelBrowserCallbacks
import app.ui.ChannelCache
import app.ui.ChannelFavManager
import app.ui.ChannelHistoryAdapter
import ui.ChannelInfoPanel
import ui.ChannelPreloader
import ui.ChannelProvider
import app.ui.ChannelSwitchTask
import app.ui.ChannelSwitchTask2
import app.ui.DaySelectorAdapter
import app.ui.DelayedRunnable
import app.ui.FavoritesListener
import ui.HideControllerTask
import app.ui.KeyRepeatScroller
import ui.LeaveHintAction
import app.ui.ListScrollRunnable
import ui.MiniEpgAdapter
import app.ui.PlaybackEventListener
import ui.ProgramEntity
import ui.ProgramPanel
import ui.ReplayRequest
import app.ui.TvUiTask
import app.ui2.AutoFramerateController
import app.ui2.PlayerHost
import app.iptv.util.IptvUtils
import app.iptv.util.TimeZoneGuard
import app.iptv.util.TimezoneConfig
import app.iptv.util.ViewHost
import app.data.SessionManager2
import app.playback.PlaybackSessionController
import player.HlsUrlDetector
import date.ProgramDate
import cache.LruCache2
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

@UnstableApi
class VideoPlayerActivity_TV : BaseActivity(), PlaybackEventListener, ViewHost, PlayerHost {
    var channelsRecyclerView: RecyclerView? = null
    var channelListView: RecyclerView? = null
    var channelId: String? = null
    var epgRecyclerView: RecyclerView? = null
    var scheduledExecutor: ScheduledExecutorService? = null
    var channelAdapter: KeyRepeatScroller? = null
    var currentUrl: String? = null
    var channelAdapter2: KeyRepeatScroller? = null
    var epgAdapter: KeyRepeatScroller? = null
    var programPanel: ProgramPanel? = null
    var isPreviewing = false
    var hideControllerRunnable: HideControllerTask? = null
    var epgAdapter2: MiniEpgAdapter? = null
    var dialogHelper: AlertDialog? = null
    var isFullscreen = false
    var channelGridView: RecyclerView? = null
    var uiTask: TvUiTask? = null
    var channelAdapter4: DaySelectorAdapter? = null
    var selectedDate: ProgramDate? = null
    var refreshHandler: Handler? = null
    var refreshRunnable: Runnable? = null
    var clockView: TextView? = null
    var channelSwitcher: DelayedRunnable? = null
    var timeFormat: SimpleDateFormat? = null
    var dateFormat: SimpleDateFormat? = null
    var currentChannelName: String? = null
    var controlBar: View? = null
    var channelProvider: ChannelProvider? = null
    var statusTextView: TextView? = null

    // Animations
    var slideInAnimation: Animation? = null
    var slideOutAnimation: Animation? = null

    var mediaSourceFactory: AutoFramerateController? = null
    var historyRecyclerView: RecyclerView? = null
    var channelRecycler: ChannelHistoryAdapter? = null
    var sessionController: PlaybackSessionController? = null
    var channelInfoPanel: ChannelInfoPanel? = null
    var playerControls: View? = null
    var currentChannel2: ChaineTVEntity? = null
    var player: ExoPlayer? = null
    var playerView: PlayerView? = null
    var controlsHider: ChannelFavManager? = null
    var channelListView2: View? = null
    var audioOffsetStore: LeaveHintAction? = null
    var fadeInAnimation2: Animation? = null
    var errorTextView: TextView? = null
    var categoryListView: RecyclerView? = null
    var channelAdapter5: ChannelPreloader? = null
    var mainHandler: Handler? = Handler(Looper.getMainLooper())
    var currentChannel: ChaineTVEntity? = null
    val currentWindow = Timeline.Window()

    // Indique si la source de lecture est en mode catch-up HLS
    var isMediaSourceCatchup: Boolean = false
    /**
     * This stays unset until a timeshift sets it.
     */
    var pendingSeekMs: Long = C.TIME_UNSET
    var lastSeekPosition: Long = C.TIME_UNSET
    var bufferingHandler: Handler? = Handler(Looper.getMainLooper())
    var isInitializationInProgress = false
    var cacheInitialized = false
    var isMuted = false
    var isFromFavorites = false
    var uiHandler: Handler? = Handler(Looper.getMainLooper())
    val dismissHandler = Handler(Looper.getMainLooper())
    val dismissInfoRunnable: DelayedRunnable = DelayedRunnable(this, 4)
    var delayHandler2: Handler? = Handler(Looper.getMainLooper())
    var lastPositionMs: Long = 0L
    var isPositionJobRunning = false
    val positionHandler: Handler = Handler(Looper.getMainLooper())
    val positionUpdater: DelayedRunnable = DelayedRunnable(this, 6)
    val favoritesListener: FavoritesListener = FavoritesListener(this, 1)
    /**
     * Cache capacities are 500 and 32 entries.
     */
    val channelCache = LruCache2(500)
    val channelCache2 = LruCache2(32)
    var backgroundHandler: Handler? = Handler(Looper.getMainLooper())
    val liveHandler = Handler(Looper.getMainLooper())
    var retryCount = 0
    val catchupHandler = Handler(Looper.getMainLooper())
    var pendingUiTask: TvUiTask? = null
    var initialized = false
    var replayRequest: ReplayRequest? = null
    var lastChannelName: String? = null

    // Groupe d'origine pour la navigation
    var currentGroupContextId: Long = -1L
    var lastChannelId = -1
    var previousIndex = -1
    var currentGroupId: Long = -1L
    /**
     * Insertion order is kept, and a repeated id is stored once.
     */
    val recentChannelIds = LinkedHashSet<String?>()
    lateinit var backgroundExecutor: ExecutorService
    lateinit var backgroundExecutor2: ExecutorService
    lateinit var callbackHandler: Handler
    var lastActionTime: Long = 0L
    var lastUpdateTime: Long = 0L

    /**
     * The position updater is stopped and the player released before the adapters and handlers are
     * torn down. super.onDestroy() stays last.
     */
    override fun onDestroy() {
        positionHandler.removeCallbacks(positionUpdater)
        isPositionJobRunning = false
        refreshHandler?.let { handler -> refreshRunnable?.let { handler.removeCallbacks(it) } }
        releasePlayer2()
        channelRecycler?.let { a ->
            Log.d("ChannelHistoryAdapter", "URGENCE: Arrêt de toutes les mises à jour pour libérer la mémoire")

            // shutdownNow interrupts running progress tasks here, whereas onPause only calls
            // shutdown.
            val progressExecutor = a.progressUpdateExecutor
            if (progressExecutor != null && !progressExecutor.isShutdown) {
                a.progressUpdateExecutor?.shutdownNow()
                a.progressUpdateExecutor = null
                Log.d("ChannelHistoryAdapter", "ProgressUpdateExecutor arrêté en urgence")
            }
            a.setChannels(mutableListOf())
            a.cache?.evictAll()

            a.activity = null
            a.listener = null
            a.recyclerView = null

            channelRecycler?.stopEpgUpdates()
            channelRecycler?.dismissPopup()
            channelRecycler?.worker?.takeIf { !it.isShutdown }?.shutdown()

            channelRecycler = null
        }

        epgAdapter2?.let { adapter ->
            Log.d("MiniEpgAdapter", "URGENCE: Arrêt de toutes les mises à jour pour libérer la mémoire")

            adapter.f(null)
            adapter.selectedPosition = -1
            epgAdapter2 = null
        }
        channelsRecyclerView?.let { it.adapter = null; channelsRecyclerView = null }
        channelListView?.let { it.adapter = null; channelListView = null }
        channelGridView?.let { it.adapter = null; channelGridView = null }
        epgRecyclerView?.let { it.adapter = null; epgRecyclerView = null }
        historyRecyclerView?.let { it.adapter = null; historyRecyclerView = null }
        categoryListView?.let { it.adapter = null; categoryListView = null }

        // Nettoyage des timers et handlers
        hideControllerRunnable?.let { uiHandler?.removeCallbacks(it) }
        delayHandler2?.let { it.removeCallbacksAndMessages(null); delayHandler2 = null }
        mainHandler?.let { it.removeCallbacksAndMessages(null); mainHandler = null }
        uiHandler?.let { it.removeCallbacksAndMessages(null); uiHandler = null }
        dismissHandler.removeCallbacksAndMessages(null)
        bufferingHandler?.let { it.removeCallbacksAndMessages(null); bufferingHandler = null }
        scheduledExecutor?.let { if (!it.isShutdown) { it.shutdownNow(); scheduledExecutor = null } }

        channelAdapter5?.let { preloader ->
            // Arrêter l'executor
            preloader.executor?.takeIf { !it.isShutdown }?.shutdown()

            channelAdapter5 = null
        }
        // Arrêter tous les handlers globaux
        backgroundHandler?.let { it.removeCallbacksAndMessages(null); backgroundHandler = null }
        catchupHandler.removeCallbacksAndMessages(null)
        callbackHandler.removeCallbacksAndMessages(null)
        liveHandler.removeCallbacksAndMessages(null)
        refreshHandler?.removeCallbacksAndMessages(null)

        // Nettoyer les executors avec gestion d'exception
        try {
            backgroundExecutor.shutdownNow()
        } catch (e: Exception) {
        }
        try {
            backgroundExecutor2.shutdownNow()
        } catch (e: Exception) {
        }

        // Nettoyer les runnables en attente
        channelSwitcher?.let { liveHandler.removeCallbacks(it); channelSwitcher = null }
        channelAdapter?.let { it.stopRepeat(); channelAdapter = null }
        channelAdapter2?.let { it.stopRepeat(); channelAdapter2 = null }
        epgAdapter?.let { it.stopRepeat(); epgAdapter = null }

        // Nettoyer les caches LRU
        synchronized(channelCache2) { channelCache2.evictAll() }
        channelCache.evictAll()

        // Nettoyer le ChannelFavManager
        controlsHider?.let { favManager ->
            Log.d("ChannelFavManager", "Arrêt du timer de mise à jour EPG/Progression pour les favoris.")

            // 1) Arrêter les executors et timers
            favManager.updateScheduler.shutdown()
            favManager.stopProgressUpdates()
            favManager.executor?.takeIf { !it.isShutdown }?.shutdown()

            // 2) Retirer l'overlay de la hiérarchie de vues
            val root = favManager.rootView
            // The overlay is removed only while it is still attached to a parent.
            if (root != null) {
                favManager.overlayView?.let { overlay ->
                    if (overlay.parent != null) root.removeView(overlay)
                }
            }
            // 3) Libérer la référence
            controlsHider = null
        }

        // Dialog
        dialogHelper?.dismiss()
        dialogHelper = null

        super.onDestroy()
    }

    override fun onUserLeaveHint() {
        // The leave-hint action runs before the player is released.
        audioOffsetStore?.invoke()
        releasePlayer2()
    }

    override fun onPause() {
        super.onPause()

        channelRecycler?.let { adapter ->
            Log.d("ChannelHistoryAdapter", "Pause temporaire des mises à jour de progression")
            // shutdown lets tasks already running finish, but accepts no new ones.
            val progressExecutor = adapter.progressUpdateExecutor
            if (progressExecutor != null && !progressExecutor.isShutdown) {
                adapter.progressUpdateExecutor?.shutdown()
            }
        }

        epgAdapter2?.let { adapter ->
            Log.d("MiniEpgAdapter", "Suspension temporaire des mises à jour de progression")
            // The EPG adapter gets an empty list here, while onDestroy passes null.
            adapter.f(ArrayList())
        }

        // Pending UI and main-thread callbacks are dropped while paused.
        uiHandler?.removeCallbacksAndMessages(null)
        mainHandler?.removeCallbacksAndMessages(null)

        System.gc()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // Nothing is restored if the player does not exist yet at this point.
        player?.let {
            it.seekTo(savedInstanceState.getLong("player_position", 0))

            // A missing key counts as playing, so playback resumes unless it was saved as paused.
            // A missing position starts at 0.
            val wasPlaying = savedInstanceState.getBoolean("player_playing", true)
            if (wasPlaying) {
                it.play()
                startPlayback()
                restartIdleTimer()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        startRefreshLoop()

        if (clockView == null) {
            clockView = channelListView2?.findViewById<TextView>(R.id.currentTimeTextView)
        }
        updateClock()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        player?.let {
            // These keys must match the ones read in onRestoreInstanceState.
            outState.putLong("player_position", it.currentPosition)
            outState.putBoolean("player_playing", it.isPlaying)
        }

    }

    override fun onStart() {
        super.onStart()

        TimezoneConfig.addListener(this, favoritesListener)

        // The listener is registered first, then the zone is re-applied at once, so a change made
        // while stopped is picked up.
        onTimeZoneChanged()

        // The channel list is prepared only when there is no player, such as on the first start or
        // after a release.
        if (player == null) {
            prepareChannelList()
        }
    }

    override fun onStop() {
        // The listener is removed before super.onStop(), mirroring its registration in onStart.
        TimezoneConfig.listeners.remove(favoritesListener)

        super.onStop()

        // The session is saved or cleared, and the player released, only when the activity is
        // finishing. A plain stop keeps them.
        if (isFinishing) {
            if (isMuted) {
                saveSessionState()
            } else {
                clearCurrentSession()
            }
            releasePlayer2()
        }
    }

    fun getActivePlaylistId(): Long {
        val sessionPlaylistId = try {
            SessionManager2.getInstance(this).getPlaylistId()
        } catch (e: Exception) {
            Log.e("VideoPlayerActivity_TV", "getActivePlaylistIdOrDefault: Erreur SessionManager", e)
            -1L
        }
        val channelPlaylistId = currentChannel?.playlistId
        // The channel's own playlist wins when it matches the session, or when the session id is
        // -1 because it is unknown or failed to load.
        if (channelPlaylistId != null && (channelPlaylistId == sessionPlaylistId || sessionPlaylistId == -1L)) {
            return channelPlaylistId
        }
        if (channelPlaylistId != null) {
            Log.w(
                "VideoPlayerActivity_TV",
                "getActivePlaylistIdOrDefault: mismatch currentChannelEntity=$channelPlaylistId session=$sessionPlaylistId"
            )
        }
        // The second choice is the playlist of the first cached channel, under the same matching
        // rule. An empty or null cache skips this step.
        val cachedChannelPlaylistId = ChannelCache.getAllChannels()
            ?.takeIf { it.isNotEmpty() }
            ?.get(0)
            ?.playlistId
        if (cachedChannelPlaylistId != null && (cachedChannelPlaylistId == sessionPlaylistId || sessionPlaylistId == -1L)) {
            return cachedChannelPlaylistId
        }
        // The last resort is the session value, which is -1 if SessionManager2 threw.
        return sessionPlaylistId
    }

    /**
     * Joue un programme TV Catchup directement.
     * Cette fonction est la méthode simplifiée pour lire un programme passé sur la chaîne en cours.
     */
    fun playTimeshift(program: ProgramEntity) {
        try {
            // 1) Vérifier qu'une chaîne est en cours de lecture
            val channelIdSnapshot = channelId
            if (channelIdSnapshot == null) {
                Toast.makeText(this, R.string.toast_impossible_de_lancer_le, Toast.LENGTH_SHORT).show()
                return
            }

            // 2) Récupérer le stream_id du flux actuel
            val playerFromLive = player
            if (playerFromLive == null || playerFromLive.currentMediaItem == null) {
                Log.e("VideoPlayerActivity_TV", "playTimeshift: Impossible de récupérer l'URL du flux live (player ou mediaItem est null)")
                Toast.makeText(this, R.string.toast_erreur_interne_impossible_de_récupérer_lurl_du_flu, Toast.LENGTH_SHORT).show()
                return
            }

            val url = player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
            // The stream id comes from the URL of the item currently loaded in the player. This
            // must happen before the media source is replaced further down.
            val streamId = extractStreamId(url)
            if (streamId == null) {
                Toast.makeText(this, R.string.toast_impossible_dextraire_lid_du_stream, Toast.LENGTH_SHORT).show()
                return
            }

            // 3) Réinitialiser l'état catch-up précédent avant la nouvelle session timeshift
            resetTimeshiftState()
            val controller = getPlaybackHelper()
            controller.retryState = null
            controller.usingPathBasedCatchup = false
            controller.officialCatchupUrl = null

            // 4) Calculer start et duration avec l'offset en millisecondes
            val offsetMinutes = IptvUtils.getCatchupOffset(this)
            // The offset setting is in minutes. For example, 60 gives 3,600,000 ms. A negative
            // setting moves the start earlier.
            val offsetMs = offsetMinutes * 60 * 1000L

            val programStart = program.start       // Timestamp en millisecondes
            val programTitle = program.title
            val programEnd = program.end           // Timestamp de fin en millisecondes

            val programStartWithOffset = programStart + offsetMs
            // Format start: yyyy-MM-dd:HH-mm (date décalée par l'offset)
            val sdf = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val start = sdf.format(Date(programStartWithOffset))

            // Calculer la durée en décalant aussi la fin
            val programEndWithOffset = programEnd + offsetMs
            // The offset is added to both ends, so it cancels out of the duration. A 20:00–21:30
            // program gives 5,400,000 ms (90 minutes) whatever the offset is.
            var durationMs = programEndWithOffset - programStartWithOffset

            // Sécurité : assurer une durée minimale de 1 minute
            if (durationMs <= 0) {
                Log.w("VideoPlayerActivity_TV", "playTimeshift: Durée du programme nulle ou négative (${durationMs}ms). Utilisation d'une durée minimale de 1 minute.")
                durationMs = 60_000 // 1 minute minimum
            }

            // Integer division drops partial minutes. For example, 5,430,000 ms becomes 90
            // minutes, and 30,000 ms becomes 0, which the next check raises to 1.
            var durationMinutes = durationMs / 60_000

            // Une durée de moins d'une minute compte pour 1 minute
            if (durationMs > 0 && durationMinutes == 0L) {
                durationMinutes = 1
            }

            // 5) Construire l'URL timeshift
            val creds = resolveActivePlaylistCredentials()
            if (creds == null) {
                Log.e("VideoPlayerActivity_TV", "playTimeshift: unable to resolve active playlist credentials")
                Toast.makeText(this, R.string.toast_erreur_interne_impossible_de_récupérer_lurl_du_flu, Toast.LENGTH_SHORT).show()
                return
            }

            val catchupUrl = String.format(
                "%s/streaming/timeshift.php?username=%s&password=%s&stream=%s&start=%s&duration=%d",
                creds.first as String,
                creds.second as String,
                creds.third as String,
                streamId,
                start,
                durationMinutes
            )

            Toast.makeText(this, "${getString(R.string.toast_lecture_du_programme)} $programTitle", Toast.LENGTH_SHORT).show()

            if (player != null) {
                // Configuration de buffer identique au live
                val bufferConfig = buildBufferConfig()
                var finalUrl = catchupUrl

                // Source HLS : URL .m3u8 directe ou URL catch-up path-based
                var useHlsSource = HlsUrlDetector.isHlsUrl(catchupUrl)

                // Initialiser l'état HLS (URL officielle et bascule path-based)
                getPlaybackHelper().officialCatchupUrl = null
                // If the built URL is not HLS, a path-based HLS URL is tried. When one is
                // produced, the original timeshift URL is kept in officialCatchupUrl and the
                // path-based URL is the one played.
                if (!useHlsSource) {
                    val devUrl = PlaybackSessionController.buildTimeshiftUrl(catchupUrl)
                    if (!TextUtils.isEmpty(devUrl)) {
                        getPlaybackHelper().officialCatchupUrl = catchupUrl
                        useHlsSource = true
                        getPlaybackHelper().usingPathBasedCatchup = true
                        Log.d("VideoPlayerActivity_TV", "playTimeshift: using path-based HLS catchup URL $devUrl")
                        finalUrl = devUrl!!
                    } else {
                        getPlaybackHelper().usingPathBasedCatchup = false
                    }
                } else {
                    getPlaybackHelper().usingPathBasedCatchup = false
                }

                applyBufferConfig(bufferConfig)

                // Variables d'état identiques au système live
                isMediaSourceCatchup = useHlsSource
                // The seek target and end position use the program times with the catch-up offset
                // applied, not the raw EPG timestamps.
                pendingSeekMs = IptvUtils.applyCatchupOffset(this, program.start)
                lastSeekPosition = IptvUtils.applyCatchupOffset(this, programEnd)

                // Réinitialiser l'EPG et les contrôles comme pour le live
                startPlaybackTimers()

                updatePositionText(0)
                setHintVisible(false)

                // Créer la MediaSource avec l'URL finale
                val mediaSource = createMediaSource2(finalUrl, false, useHlsSource, bufferConfig)
                if (mediaSource == null) {
                    Log.e("VideoPlayerActivity_TV", "playTimeshift: mediaSource null pour URL $finalUrl")
                    Toast.makeText(this, R.string.toast_erreur_lors_de_la_lecture_essayez_de_redémarrer_la, Toast.LENGTH_SHORT).show()
                    return
                }

                // Sauvegarder l'URL jouée
                currentUrl = finalUrl
                getPlaybackHelper().setCurrentUrl(finalUrl)

                // Préparer et lancer la lecture
                player?.apply {

                    // Mettre la nouvelle MediaSource
                    stop()
                    player?.clearMediaItems()
                    stopPlayerForReload()
                    setMediaSource(mediaSource)
                    showLoading()
                    player?.prepare()
                    play()
                }

                // Finaliser l'interface comme pour le live
                startPlayback()

                restartIdleTimer()

                updatePositionText(player?.currentPosition ?: 0L)
                errorTextView?.apply {
                    text = programTitle
                    visibility = View.VISIBLE
                }
                updateLiveVisibility()
            }

        } catch (e: Exception) {
            Toast.makeText(this, "${getString(R.string.toast_erreur_lors_du_lancement_de_la_lecture)} ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }


    fun switchToPreviousChannel() {
        // Si on provient des favoris et que le cache n'est pas encore en mode favoris
        if (isFromFavorites && (!cacheInitialized || !ChannelCache.isFavoritesMode)) {
            val userId = SessionManager2.getInstance(this).getUserId()
            val playlistId = getActivePlaylistId()
            Log.d("VideoPlayerActivity_TV", "switchToPreviousChannel: Réinitialisation cache favoris car isFromFavorites=true mais cache pas en mode favoris")
            runOnBackground(androidx.media3.exoplayer.audio.d_2(this, userId, playlistId, currentChannel?.id ?: -1))
            Handler(Looper.getMainLooper()).postDelayed(TvUiTask(this, 11), 150)
            return
        }

        // -999 marks that no group applies. In favorites mode this is the value stored as the
        // group context.
        var effectiveGroupId = -999L
        if (cacheInitialized) {
            Log.d("ChannelCache", "=== getPreviousChannel CALLED ===")
            Log.d("ChannelCache", "getPreviousChannel: Mode=${if (ChannelCache.isFavoritesMode) "FAVORIS" else "GROUPE"}, taille=${ChannelCache.channels.size}")

            val targetChannel = if (ChannelCache.isSessionValid() && ChannelCache.channels.isNotEmpty()) {
                // Navigation wraps around. At index 0 of 5 channels, the previous index is 4.
                var prevIndex = if (ChannelCache.currentIndex > 0) ChannelCache.currentIndex - 1 else ChannelCache.channels.size - 1
                Log.d("ChannelCache", "getPreviousChannel: Index actuel ${ChannelCache.currentIndex} -> Index précédent $prevIndex")
                ChannelCache.moveToIndex(prevIndex) // Mettre à jour la position du cache
                val channel = ChannelCache.channels.getOrNull(prevIndex)
                if (channel != null) {
                    Log.i("ChannelCache", "getPreviousChannel: Chaîne précédente - ID=${channel.id}, nom='${channel.name}'")
                } else {
                    Log.e("ChannelCache", "getPreviousChannel: Chaîne précédente NULL à l'index $prevIndex")
                }
                Log.d("ChannelCache", "=== getPreviousChannel FINISHED ===")
                channel
            } else {
                Log.w("ChannelCache", "getPreviousChannel: Session invalide ou liste vide, retour null")
                null
            }

            if (targetChannel != null) {
                setCurrentChannel(targetChannel)
                currentGroupContextId = if (!isFromFavorites) currentGroupId else effectiveGroupId
                lastChannelId = targetChannel.id
                runOnUiThread(ChannelSwitchTask(this, targetChannel, 5))
                return
            } else {
                Log.w("VideoPlayerActivity_TV", "switchToPreviousChannel: ChannelCache ne retourne pas de chaîne précédente")
            }
        }

        // Fallback : groupe joué
        if (!isFromFavorites) {
            effectiveGroupId = currentGroupId
            if (effectiveGroupId <= 0L) {
                effectiveGroupId = currentGroupContextId
            }
        }
        if (effectiveGroupId <= 0L) {
            currentChannel?.groupId?.let { effectiveGroupId = it }
        }

        // The group walk runs on the background executor and needs both a current channel and a
        // positive group.
        if (currentChannel != null && effectiveGroupId > 0) {
            currentGroupContextId = effectiveGroupId
            backgroundExecutor.execute(ChannelSwitchTask2(this, effectiveGroupId, 3))
        } else {
            Log.w("VideoPlayerActivity_TV", "switchToPreviousChannel: Pas de chaîne courante ou groupe joué invalide")
            Log.w("VideoPlayerActivity_TV", "switchToPreviousChannel: currentChannelEntity=${currentChannel?.let { describeChannel(it) } ?: "null"}")
            Log.w("VideoPlayerActivity_TV", "switchToPreviousChannel: effectiveGroupId=$effectiveGroupId")
        }
    }

    fun getTimeshiftController(): AutoFramerateController {
        // The controller is created once, on first use. Loading its tuning and taking its channel
        // provider happen only at that time.
        if (mediaSourceFactory == null) {
            val framer = AutoFramerateController(ChannelBrowserCallbacks(this))
            mediaSourceFactory = framer
            framer.loadTuning()
            channelProvider = framer.provider
        }
        return mediaSourceFactory!!
    }

    fun scrollToDate(entity: ChaineTVEntity?) {
        val adapter = channelAdapter4 ?: return
        // With no entity, or no EPG history value, the day list is left unchanged.
        val epgDaysBack = entity?.epgDaysBack() ?: return

        // Jours passés disponibles, aujourd'hui, puis les 7 jours suivants
        val days = ArrayList<LocalDate>()
        val today = LocalDate.now(ZoneId.of(TimeZoneGuard.systemZone(this).zoneId()))
        if (epgDaysBack > 0) {
            for (i in epgDaysBack downTo 1) days.add(today.minusDays(i.toLong()))
        }
        days.add(today)
        for (i in 1..7) days.add(today.plusDays(i.toLong()))

        adapter.setDays(days)

        var index = adapter.indexOf(toLocalDate(selectedDate))
        // Date sélectionnée absente de la liste : revenir à aujourd'hui
        if (index == -1) {
            selectedDate = ProgramDate.today(TimeZoneGuard.systemZone(this))
            index = adapter.indexOf(toLocalDate(selectedDate))
            adapter.selectDate(toLocalDate(selectedDate))
        }

        if (index != -1) {
            // The scroll is posted so it runs after the view handles the new day list.
            channelGridView?.post(ListScrollRunnable(this, index, 1))
        }
    }


}
