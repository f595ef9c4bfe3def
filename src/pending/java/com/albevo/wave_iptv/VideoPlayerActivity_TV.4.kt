package com.albevo.wave_iptv

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.widget.ProgressBar
import android.widget.TextView
import androidx.leanback.app.l_2
import androidx.media3.common.PlaybackException
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException
import androidx.media3.transformer.i_2
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.myapp.wave.R
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager
import app.ui.ChannelCache
import app.ui.ChannelNavigatorAdapter
import app.ui.ChannelSwitchTask
import app.ui.ChannelSwitchTask2
import app.ui.DatabaseHolder
import app.ui.DelayedRunnable
import app.ui.GroupNavigatorAdapter
import app.ui.GroupPreferences
import app.ui.GroupPreviewTask
import app.ui.NavigatorController
import app.ui.NavigatorEpgRequest
import app.ui.OverlayPanel
import app.ui.PlaybackEventListener
import app.ui.PlaybackSnapshot
import app.ui.PlayerActionTask2
import app.ui.TvAnimationListener
import app.ui.TvUiTask
import app.iptv.util.IptvUtils
import app.iptv.util.ViewHost
import app.playback.PlaybackSessionController
import app.ui2.PlayerHost
import player.HlsUrlDetector
import image.ImageLoader
import rc.i0_2
import rd.h_2
import yc.d_2
import java.net.SocketException
import java.text.SimpleDateFormat
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

@UnstableApi
open class VideoPlayerActivity_TV : BaseActivity(), PlaybackEventListener, ViewHost, PlayerHost {

    companion object {
        private const val TAG = "VideoPlayerActivity_TV"

        @JvmField
        val RATE_LIMIT_WAIT_SECONDS =
            TimeUnit.MILLISECONDS.toSeconds(20_000L).coerceAtLeast(1L).toInt()

        // Dernière session de lecture enregistrée
        @JvmField
        var currentSession: PlaybackSnapshot? = null

    }

    // ---------------- Vues ----------------
    var playerView: PlayerView? = null
    var overlayView: View? = null
    var channelsRecyclerView: RecyclerView? = null
    var channelListView: RecyclerView? = null
    var controlBar: View? = null
    var channelListView2: View? = null
    var channelHistoryLayout: View? = null
    var descriptionView2: TextView? = null
    var progressBar4: ProgressBar? = null

    // ---------------- Adapters ----------------
    var channelAdapter: ChannelNavigatorAdapter? = null
    var epgAdapter: ChannelNavigatorAdapter? = null
    var groupAdapter: GroupNavigatorAdapter? = null
    var navigatorController: NavigatorController? = null
    var categoryAdapter: DatabaseHolder? = null
    var channelCache: ChannelCache? = null
    var sidePanel: OverlayPanel? = null

    // ---------------- LayoutManagers ----------------
    var channelLayoutManager: StickyFocusLinearLayoutManager? = null
    var stickyLayoutManager: StickyFocusLinearLayoutManager? = null
    var groupLayoutManager: StickyFocusLinearLayoutManager? = null

    // ---------------- Player ----------------
    var player: ExoPlayer? = null
    var mediaSourceFactory2: HlsUrlDetector? = null
    var isFullscreen = false
    var lastPlaybackTime: Long = 0L
    val analyticsCollector = ImageLoader()
    var programTimeFormat: SimpleDateFormat? = null

    // ---------------- Animations ----------------
    lateinit var fadeInAnimation3: Animation
    lateinit var channelFadeAnimation: Animation
    lateinit var channelListFadeInAnimation: Animation
    lateinit var channelListFadeOutAnimation: Animation
    lateinit var fadeOutAnimation: Animation
    lateinit var controlsHideAnimation: Animation

    // ---------------- Handlers / tasks ----------------
    val mainHandler3 = Handler(Looper.getMainLooper())
    var pendingDolbyCheck: PlayerActionTask2? = null
    var hideControllerRunnable: PlayerActionTask2? = null
    var pendingRunnable: Runnable? = null

    // ---------------- Channel state ----------------
    var currentChannel: ChaineTVEntity? = null
    var navigatorFocusedChannel: ChaineTVEntity? = null
    var currentChannel2: ChaineTVEntity? = null
    val currentWindow = Timeline.Window()
    var isChannelSwitching = false
    var isMediaSourceCatchup = false
    val hideHintTask = DelayedRunnable(this, 2)
    var channelId: String? = null
    var channelName: String? = null

    // ---------------- UI state ----------------
    var controllerLocked = false
    var inEpgMode = false
    var cacheInitialized = false
    var isMuted = false
    var overlayShown = false
    // Mode favoris : le groupe courant vaut toujours -999
    var isFromFavorites = false
    var forceNextSwitchFromFavorites = false
    var currentUrl: String? = null
    var currentGroupId: Long = -1L
    var isReturningFromBackground = false
    var isCatchupActive = false
    var isBuffering = false
    var isFirstPlayback = false
    var isStopped = false
    var switchStartTime: Long = -1L

    // ---------------- Performance ----------------
    var pendingChannel: TvUiTask? = null
    var isChannelChanging = false

    // ---------------- Reconnexion (5 tentatives) ----------------
    var pageCount = 0
    var isSearchActive = false

    // ---------------- Background / Timers ----------------
    var uiHandler: Handler = Handler(Looper.getMainLooper())
    val focusHandler = Handler(Looper.getMainLooper())

    val dismissInfoRunnable = DelayedRunnable(this, 4)
    val groupSelectionTask = DelayedRunnable(this, 5)
    val epgRefreshTask = DelayedRunnable(this, 6)

    // Overlays & controllers
    var bufferingHandler: Handler = Handler(Looper.getMainLooper())
    val controlsHandler: Handler = Handler(Looper.getMainLooper())

    var controlsLocked2 = false

    // Aperçu de groupe
    var groupPreviewTask: GroupPreviewTask? = null
    var isPreviewing = false

    // Groupe pour la navigation verticale (même si dans favoris)
    var lastGroupIndex = -1
    var currentGroupName: String? = null

    var currentGroupContextId: Long = -1L

    var isCustomGroup: Boolean = false
    // Identifiants des chaînes récentes
    val recentChannelIds = LinkedHashSet<Any?>()

    lateinit var backgroundExecutor: ExecutorService
    lateinit var callbackHandler: Handler

    var pendingTimeoutTask: ChannelSwitchTask2? = null

    var channelSwitchTask: ChannelSwitchTask? = null

    var lastPositionMs = 0L
    var lastBufferedMs = 0L
    var lastNavigatorUpdateMs = 0L

    // Exécuteur dédié aux requêtes de navigation (OVERLAY), séparé de l'exécuteur de fond existant
    lateinit var backgroundExecutor2: ExecutorService

    /**
     * Gère les erreurs de lecture avec une stratégie de reconnexion (5 tentatives).
     *
     * - Fallback timeshift spécifique (404 / 403 / 429 / HLS non détecté)
     * - Nouvel essai avec l'URL de catchup d'origine si la lecture HLS du timeshift échoue
     * - Puis 5 tentatives de reconnexion générale
     *
     * @param error Exception ayant causé l'erreur
     */
    fun handlePlaybackError(error: Exception?) {
        val helper = getPlaybackHelper()
        val timeshiftUrl = helper.timeshiftUrl
        if (!timeshiftUrl.isNullOrEmpty() &&
            PlaybackSessionController.isTimeshiftUrl(timeshiftUrl)
        ) {
            val previousTimeshiftUrl = helper.lastTimeshiftUrl
            // A path-style timeshift URL contains "/timeshift/" but not "timeshift.php"; only this
            // form gets the retry with the saved catchup URL, and it never gets the 404 HLS
            // rewrite.
            val isTimeshiftPath = timeshiftUrl.contains("/timeshift/") && !timeshiftUrl.contains("timeshift.php")

            if (isTimeshiftPath) {
                // lastTimeshiftUrl is cleared before retrying, so each saved catchup URL is
                // retried at most once; if the retry does not start, handling falls through to the
                // status checks below.
                if (!previousTimeshiftUrl.isNullOrEmpty()) {
                    helper.lastTimeshiftUrl = null
                    Log.w(
                        "PlaybackSessionCtrl",
                        "Timeshift HLS playback failed, retrying original catchup URL $previousTimeshiftUrl"
                    )
                    val restarted = helper.retryTimeshift(
                        activity = this,
                        timeshiftUrl = previousTimeshiftUrl,
                        isHlsContent = HlsUrlDetector.isHlsUrl(previousTimeshiftUrl)
                    )
                    if (restarted) {
                        helper.timeshiftFlag = false
                        return
                    }
                }
            }

            // Cause réelle, sans l'enveloppe PlaybackException
            val cause: Throwable? =
                if (error is PlaybackException && error.cause != null) error.cause else error

            // Code HTTP éventuel dans la chaîne des causes
            var statusCause: Throwable? = cause
            var responseCode = -1
            // Walks the cause chain and stops at the first InvalidResponseCodeException;
            // responseCode stays -1 when no HTTP status is found.
            while (statusCause != null) {
                if (statusCause is HttpDataSource.InvalidResponseCodeException) {
                    responseCode = statusCause.responseCode
                    break
                }
                if (statusCause is HttpDataSource.HttpDataSourceException) {
                    val inner = statusCause.cause
                    if (inner !== statusCause) {
                        statusCause = inner
                        continue
                    }
                }
                statusCause = statusCause.cause
            }

            // On 404 a non-path URL is retried once in its HLS form. If that form is empty, equal
            // to the URL, or the URL is path-style, timeshift is abandoned and the error becomes
            // terminal.
            if (responseCode == 404) {
                val hlsUrl = if (!isTimeshiftPath) PlaybackSessionController.toHlsUrl(timeshiftUrl) else null
                if (!hlsUrl.isNullOrEmpty() && !TextUtils.equals(hlsUrl, timeshiftUrl)) {
                    helper.updateTimeshiftUrl(hlsUrl)
                    Log.w(
                        "PlaybackSessionCtrl",
                        "Timeshift fallback engaged (404): forcing HLS interpretation for URL $hlsUrl"
                    )
                    if (helper.retryTimeshift(activity = this, timeshiftUrl = hlsUrl, isHlsContent = true)) {
                        Log.i("PlaybackSessionCtrl", "Timeshift fallback replay started using HLS media source")
                    }
                } else {
                    showOsd(getString(R.string.dialog_timeshift_non_disponible), true)
                    isSearchActive = true
                    focusHandler.removeCallbacks(groupSelectionTask)
                    val currentHelper = getPlaybackHelper()
                    currentHelper.timeshiftUrl = null
                    currentHelper.timeshiftFlag = false
                    currentHelper.lastTimeshiftUrl = null
                    onPlaybackError(null)
                    // Set after onPlaybackError so that any later error in this timeshift session
                    // skips the socket/format fallback and reaches the terminal-state check.
                    helper.timeshiftFlag = true
                }
                return
            }

            if (responseCode == 403) {
                showOsd(getString(R.string.toast_timeshift_forbidden), true)
                isSearchActive = true
                focusHandler.removeCallbacks(groupSelectionTask)
                val currentHelper = getPlaybackHelper()
                currentHelper.timeshiftUrl = null
                currentHelper.timeshiftFlag = false
                currentHelper.lastTimeshiftUrl = null
                onPlaybackError(null)
                helper.timeshiftFlag = true
                return
            }

            // 429 does not count as an attempt and does not set the terminal state; the retry task
            // is rescheduled after 20 000 ms, the delay shown to the user through
            // RATE_LIMIT_WAIT_SECONDS.
            if (responseCode == 429) {
                cancelStallWatchdog()
                showOsd(getString(R.string.toast_timeshift_rate_limited, RATE_LIMIT_WAIT_SECONDS), true)
                focusHandler.removeCallbacks(groupSelectionTask)
                focusHandler.postDelayed(groupSelectionTask, 20000L)
                return
            }

            // The socket/format fallback runs once per session: it sets timeshiftFlag, so a second
            // such failure goes to the generic retry count.
            if (!helper.timeshiftFlag) {
                // Erreur réseau (socket) dans la chaîne des causes
                var socketCause: Throwable? = cause
                var isSocketError = false
                while (socketCause != null) {
                    if (socketCause is HttpDataSource.HttpDataSourceException) {
                        val inner = socketCause.cause
                        // An HttpDataSourceException with no cause, or with a SocketException
                        // cause, is treated as a network error.
                        if (inner is SocketException || inner == null) {
                            isSocketError = true
                            break
                        }
                    }
                    if (socketCause is SocketException) {
                        isSocketError = true
                        break
                    }
                    socketCause = socketCause.cause
                }

                // Format non reconnu dans la chaîne des causes
                var formatCause: Throwable? = cause
                var isUnrecognizedFormat = false
                while (formatCause != null) {
                    if (formatCause is UnrecognizedInputFormatException) {
                        isUnrecognizedFormat = true
                        break
                    }
                    formatCause = formatCause.cause
                }

                if (isSocketError || isUnrecognizedFormat) {
                    helper.updateTimeshiftUrl(timeshiftUrl)
                    helper.timeshiftFlag = true
                    Log.w(
                        "PlaybackSessionCtrl",
                        "Timeshift fallback engaged: forcing HLS interpretation for URL $timeshiftUrl"
                    )
                    if (helper.retryTimeshift(activity = this, timeshiftUrl = timeshiftUrl, isHlsContent = true)) {
                        Log.i("PlaybackSessionCtrl", "Timeshift fallback replay started using HLS media source")
                    }
                    return
                }
            }
        }
        // Once in the terminal state every further error is only logged, until isSearchActive is
        // cleared.
        if (isSearchActive) {
            Log.w(TAG, "Playback error received while already in terminal error state", error)
            return
        }

        // pageCount is not reset here. Attempts 1 to 4 show the attempt number and retry after 1
        // s; the fifth gives up and reports the error.
        pageCount++
        Log.w(TAG, "Playback error attempt $pageCount/5", error)

        if (pageCount < 5) {
            val message = getString(R.string.toast_tentative_de_connexion_format, pageCount)
            showOsd(message, false)
            focusHandler.removeCallbacks(groupSelectionTask)
            focusHandler.postDelayed(groupSelectionTask, 1000)
        } else {
            isSearchActive = true
            focusHandler.removeCallbacks(groupSelectionTask)
            showOsd(getString(R.string.toast_échec_de_la_connexion_après_5_tentatives), true)
            onPlaybackError(error)
        }
    }


    /**
     * Priority: favorites (-999), then the custom group context if it holds the channel, then the
     * channel's own group, then the current group context, else -1.
     */
    fun resolveStartPosition(entity: ChaineTVEntity?): Long {
        if (entity == null) {
            return if (currentGroupContextId > 0L) currentGroupContextId else -1L
        }

        // Cas Favoris
        if (isFromFavorites) {
            return -999L
        }

        // Cas groupe custom contenant la chaîne
        if (isCustomGroup && currentGroupContextId > 0L && recentChannelIds.contains(entity.id)) {
            return currentGroupContextId
        }

        // Groupe propre à la chaîne, s'il est connu
        entity.groupId?.let { duration ->
            if (duration == -999L) {
                return -999L
            }
            if (duration > 0L) {
                return duration
            }
        }

        return if (currentGroupContextId > 0L) currentGroupContextId else -1L
    }

    fun resolveGroupName(groupId: Long, fallbackName: String?): String? {
        val group = groupAdapter?.findGroupById(groupId)
        if (group != null) {
            // An empty custom name falls back to the original group name.
            return group.customName?.takeIf { it.isNotEmpty() } ?: group.originalName
        }
        // Unknown groups use the given fallback name, then the current group name.
        if (!fallbackName.isNullOrEmpty()) return fallbackName
        return currentGroupName
    }

    fun buildNavigatorEpg(
        entity: ChaineTVEntity?,
        startMillis: Long,
        endMillis: Long,
        programDate: h_2?
    ): l_2 {
        val normalizedEpg = arrayListOf<EPGEntity>()

        // A null channel gives an empty list flagged true; successful loads are flagged false.
        val entityNonNull = entity ?: return l_2(normalizedEpg, true)

        // Channels without an EPG id use their own id as the key of placeholder entries.
        val epgKey = if (entityNonNull.epgId.isNullOrEmpty()) {
            entityNonNull.id.toString()
        } else entityNonNull.epgId

        // Program times are parsed as "yyyyMMddHHmmss Z"; the explicit offset decides the instant,
        // UTC only covers parsing defaults.
        val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault())
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")

        val formatter = IptvUtils.getTvTimeFormatter(this@VideoPlayerActivity_TV)
        val resolvedProgramDate = programDate ?: h_2.y(formatter)

        // bornes de la journée
        val dayStart = resolvedProgramDate.l(formatter).l().t()
        val dayEnd = resolvedProgramDate.D(1L).l(formatter).l().t()

        try {

            val rawEpg = i0_2.k(
                d_2.b,
                NavigatorEpgRequest(this, startMillis, endMillis, entityNonNull, resolvedProgramDate, null)
            )


            // The gap filling below compares each program only with the next one, so it relies on
            // this list being ordered by start time.
            val cleanedEpg = cleanAndSortEpg(rawEpg, simpleDateFormat)

            // No program at all still yields one placeholder spanning the whole day, so the list
            // is never empty for a known channel.
            if (cleanedEpg.isEmpty()) {
                normalizedEpg += buildPlaceholderEpgList(dayStart, dayEnd, epgKey)
                return l_2(normalizedEpg, false)
            }

            // -------------------------
            // Construction timeline
            // -------------------------

            val firstStart = simpleDateFormat.parse(cleanedEpg.first().startTime)
            // Fills the gap before the first program, e.g. a day starting at 00:00 with a first
            // program at 06:00 gets a 00:00–06:00 placeholder.
            if (firstStart != null && firstStart.time > dayStart) {
                normalizedEpg += buildPlaceholderEpgList(dayStart, firstStart.time, epgKey)
            }

            var cursor = dayStart

            for (i in cleanedEpg.indices) {
                val program = cleanedEpg[i]
                normalizedEpg += program

                // An end time that cannot be parsed leaves the cursor on the previous end.
                // Overlapping programs (next start before cursor) add no placeholder.
                cursor = simpleDateFormat.parse(program.endTime)?.time ?: cursor

                if (i < cleanedEpg.size - 1) {
                    val nextStart = simpleDateFormat.parse(cleanedEpg[i + 1].startTime)?.time
                    if (nextStart != null && cursor < nextStart) {
                        normalizedEpg += buildPlaceholderEpgList(cursor, nextStart, epgKey)
                    }
                }
            }

            // Pads the rest of the day after the last program's end.
            if (cursor < dayEnd) {
                normalizedEpg += buildPlaceholderEpgList(cursor, dayEnd, epgKey)
            }

            return l_2(normalizedEpg, false)

        } catch (e: Exception) {
            Log.e(
                TAG,
                "buildNavigatorEpgData: unable to load navigator EPG for channel ${entityNonNull.displayName()}",
                e
            )
            normalizedEpg.clear()
            normalizedEpg += buildPlaceholderEpgList(dayStart, dayEnd, epgKey)
            return l_2(normalizedEpg, true)
        }
    }

    /**
     * True as soon as any panel, the player controller or a channel change is active.
     */
    fun hasVisibleOverlay(): Boolean {
        val playerViewVisible = playerView?.isControllerFullyVisible == true
        val sidePanelVisible = sidePanel?.isVisible == true
        return controllerLocked || inEpgMode || controlsLocked2 || isChannelChanging || playerViewVisible || sidePanelVisible
    }

    /**
     * Priority: favorites (-999), current group, channel group, group context, then the stored
     * group, accepted only when it is -999 or positive; -1 means no group is known.
     */
    fun getCurrentDuration(): Long {
        if (isFromFavorites) {
            return -999L
        }
        val groupId = currentGroupId
        if (groupId > 0L) {
            return groupId
        }
        val channelGroupId = currentChannel?.groupId
        if (channelGroupId != null && channelGroupId > 0L) {
            return channelGroupId
        }
        if (currentGroupContextId > 0L) {
            return currentGroupContextId
        }
        try {
            val storedGroupId = GroupPreferences.getLastGroupId()
            if (storedGroupId != null && (storedGroupId == -999L || storedGroupId > 0L)) {
                return storedGroupId
            }
        } catch (e: Exception) {
            // groupe enregistré indisponible : on retombe sur -1
        }
        return -1L
    }

    /**
     * Resets lastGroupIndex to -1 so the next preview starts from no group.
     */
    fun cancelGroupPreview() {
        groupPreviewTask?.let { controlsHandler.removeCallbacks(it) }
        groupPreviewTask = null
        lastGroupIndex = -1
        isPreviewing = false
    }

    /**
     * Hides instantly without animation; clearAnimation stops any running fade before the view is
     * set to GONE.
     */
    fun hideAllOverlays() {
        val progInfo = controlBar
        if (progInfo != null && controllerLocked) {
            progInfo.clearAnimation()
            progInfo.visibility = View.GONE
            controllerLocked = false
            val programTitle = progInfo.findViewById<TextView>(R.id.programTitle)
            programTitle?.isSelected = false
        }
        val channelList = channelListView2
        if (channelList != null && inEpgMode) {
            channelList.clearAnimation()
            channelList.visibility = View.GONE
            inEpgMode = false
        }
        val bottomProgress = channelHistoryLayout
        if (bottomProgress != null && controlsLocked2) {
            bottomProgress.clearAnimation()
            bottomProgress.visibility = View.GONE
            controlsLocked2 = false
        }
        val panel = sidePanel
        if (panel != null && panel.isVisible) {
            panel.hide()
        }
    }

    /**
     * A rejected task, e.g. after the executor is shut down, is dropped and only logged; the
     * caller gets no signal.
     */
    fun runOnNavigatorExecutor(task: Runnable) {
        try {
            backgroundExecutor2.execute(task)
        } catch (e: RejectedExecutionException) {
            Log.w(TAG, "Navigator executor unavailable; task ignored", e)
        }
    }

    fun runOnBackgroundExecutor(task: Runnable) {
        try {
            backgroundExecutor.execute(task)
        } catch (e: RejectedExecutionException) {
            Log.w(TAG, "Background executor unavailable; task ignored", e)
        }
    }

    /**
     * A snapshot is saved only when isMuted is set; otherwise the previous session is left as is.
     */
    fun saveCurrentSession() {
        if (!isMuted) return

        var url = currentUrl
        if (url.isNullOrEmpty()) {
            // With no stored URL, the URI of the current media item is used instead.
            val uri = player?.currentMediaItem?.localConfiguration?.uri
            if (uri != null) {
                url = uri.toString()
            }
        }
        if (!url.isNullOrEmpty()) {
            var sessionChannelId = channelId
            if (sessionChannelId == null) {
                val channel = currentChannel
                if (channel != null) {
                    sessionChannelId = channel.id.toString()
                }
            }
            val isPlaying = player?.isPlaying == true
            val position = player?.currentPosition ?: 0L
            val snapshot = PlaybackSnapshot(url, sessionChannelId, isPlaying, position)
            // currentSession is shared by all instances, so reads and writes lock on the class
            // object.
            synchronized(VideoPlayerActivity_TV::class.java) {
                currentSession = snapshot
            }
            return
        }
        // No usable URL clears the saved session instead of keeping a stale one.
        synchronized(VideoPlayerActivity_TV::class.java) {
            currentSession = null
        }
    }

    fun recordWatchHistory() {
        val channel = currentChannel2 ?: return
        val epgId = channel.epgId
        if (epgId.isNullOrEmpty()) return

        // Watch time is measured from lastPlaybackTime; below the threshold, or without an EPG id
        // or database, nothing is recorded.
        val watchDuration = System.currentTimeMillis() - lastPlaybackTime
        if (watchDuration < getHistoryWatchThreshold()) {
            Log.d(
                TAG,
                String.format(
                    "La chaîne '%s' n'a pas été ajoutée à l'historique : durée de visionnage (%d ms) inférieure au minimum requis (%d ms).",
                    channelLabel(channel),
                    watchDuration,
                    getHistoryWatchThreshold()
                )
            )
            return
        }

        val db = categoryAdapter ?: return
        try {
            db.addToHistory(channel)
            Log.d(
                TAG,
                String.format(
                    "Chaîne '%s' ajoutée à l'historique après %d ms de visionnage.",
                    channelLabel(channel),
                    watchDuration
                )
            )
        } catch (e: Exception) {
            // Database failures are logged and not rethrown, so switching channel is never
            // interrupted by history saving.
            Log.e(
                TAG,
                String.format(
                    "Erreur lors de l'ajout de la chaîne '%s' à l'historique après %d ms de visionnage.",
                    channelLabel(channel),
                    watchDuration
                ),
                e
            )
        }
    }

    /**
     * Only "/live/" URLs are rewritten: "hls" gives an m3u8 extension, "ts" a ts extension, any
     * other format leaves the URL unchanged.
     */
    fun adjustLiveUrl(url: String?): String? {
        if (url == null) return null
        var adjustedUrl: String? = url

        // Ne modifier l'URL que si elle contient "/live/"
        if (url.contains("/live/")) {
            adjustedUrl = when (IptvUtils.getStreamDeliveryFormat(this)) {
                "hls" -> IptvUtils.replaceUrlExtension(url, "m3u8")
                "ts" -> IptvUtils.replaceUrlExtension(url, "ts")
                else -> url
            }
        }

        // A null result from the extension rewrite falls back to the original URL.
        return adjustedUrl ?: url
    }

    /**
     * Removing and nulling each task means a later call finds nothing left to cancel.
     */
    fun cancelPendingCallbacks() {
        pendingTimeoutTask?.let {
            callbackHandler.removeCallbacks(it)
            pendingTimeoutTask = null
        }
        channelSwitchTask?.let {
            callbackHandler.removeCallbacks(it)
            channelSwitchTask = null
        }
    }


    /**
     * Exécute la fermeture en attente sur le thread principal.
     */
    fun dispatchPendingDismiss() {
        // On the main thread the delayed dismiss is removed first so it cannot run a second time
        // after the direct call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            focusHandler.removeCallbacks(dismissInfoRunnable)
            performPendingDismiss()
        } else {
            // Off the main thread the work is posted to the main looper, since views may only be
            // touched there.
            focusHandler.post(TvUiTask(this, 12))
        }
    }

    fun hideProgressOverlay() {
        val bottomProgress = channelHistoryLayout ?: return
        if (controlsLocked2) {
            bottomProgress.startAnimation(fadeInAnimation3)
            playerView?.useController = false
        }
    }

    fun cancelHideRunnable() {
        pendingDolbyCheck?.let {
            mainHandler3.removeCallbacks(it)
            pendingDolbyCheck = null
        }
    }

    fun hideChannelList() {
        val channelList = channelListView2 ?: return
        if (inEpgMode) {
            Log.d(TAG, getString(R.string.log_masquage_de_la_liste_des_programmes))
            inEpgMode = false
            // Cancels the pending auto-hide so it cannot fire again on a panel already hiding.
            hideControllerRunnable?.let { uiHandler.removeCallbacks(it) }
            channelList.startAnimation(channelListFadeOutAnimation)
            playerView?.useController = false
        }
    }

    fun hideProgramInfo() {
        val progInfo = controlBar ?: return

        if (controllerLocked) {
            Log.d(TAG, getString(R.string.log_masquage_des_informations_du_programme))
            hideControllerRunnable?.let { uiHandler.removeCallbacks(it) }
            progInfo.startAnimation(controlsHideAnimation)
            controlsHideAnimation.setAnimationListener(TvAnimationListener(this, 4))
            playerView?.useController = false
        }
    }

    fun restartStream(reason: String?) {
        val helper = getPlaybackHelper()
        val exoPlayer = player ?: return
        if (!isPlayerReady() || !exoPlayer.playWhenReady) return
        val now = SystemClock.elapsedRealtime()
        // Throttles restarts to one per 10 s; elapsedRealtime is used because it is not affected
        // by wall-clock changes.
        if (now - helper.lastResumeTime < 10000L) {
            return
        }
        // Catchup sources first try resumeLive while resumeCount is below 3; a full restart resets
        // the counter.
        if (isMediaSourceCatchup && helper.resumeCount < 3) {
            if (helper.resumeLive(this, reason)) return
        }
        helper.resumeCount = 0
        // An empty or null resolved URL falls back to currentUrl; nothing is restarted if both are
        // empty.
        val liveUrl = resolveChannelUrl()?.ifEmpty { null } ?: currentUrl
        if (liveUrl.isNullOrEmpty()) return
        val isHls = HlsUrlDetector.isHlsUrl(liveUrl)
        val config = buildPlaybackConfig()
        applyPlaybackConfig(config)
        val mediaSource = this.createMediaSource2(liveUrl, true, isHls, config) ?: return
        i_2.u("Restarting current stream (", reason, ")", "PlaybackSessionCtrl")
        try {
            stopPlaybackTimers()
            cancelStallWatchdog()
            // Passing true resets the position, so the stream restarts at the live/default point.
            exoPlayer.setMediaSource(mediaSource, true)
            showLoading()
            exoPlayer.prepare()
            helper.attach(exoPlayer, this)
            refreshPlayerControls()
            startStallWatchdog()
            restartIdleTimer()
            updatePositionText(exoPlayer.currentPosition)
            setHintVisible(false)
            // State is recorded only after prepare succeeded; on an exception lastResumeTime is
            // unchanged, so the next call is not throttled.
            isMediaSourceCatchup = isHls
            currentUrl = liveUrl
            helper.updateTimeshiftUrl(liveUrl)
            helper.lastResumeTime = now
        } catch (error: Exception) {
            Log.e("PlaybackSessionCtrl", "Failed to restart stream", error)
        }
    }

    /**
     * Runs only while a channel change is in progress and the overlay exists. An unknown group
     * (-1) is treated as favorites; 0 or other negatives leave the group state unchanged.
     */
    fun resetPlaybackState() {
        if (overlayView == null || !isChannelChanging) return

        isChannelChanging = false
        lastPositionMs = 0L
        lastBufferedMs = 0L
        navigatorFocusedChannel = null
        val duration = getCurrentDuration()
        if (duration == -999L || duration == -1L) {
            currentGroupContextId = -999L
            isCustomGroup = false
            isFromFavorites = true
        } else if (duration > 0L) {
            currentGroupContextId = duration
            isFromFavorites = false
            isCustomGroup = groupAdapter?.findGroupById(duration)?.isCustom == true
        }

        overlayView!!.startAnimation(channelFadeAnimation)
    }
}
