package com.albevo.wave_iptv

import androidx.appcompat.app.AlertDialog

import android.content.Context
import android.database.sqlite.SQLiteDatabaseLockedException
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.Format
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.transformer.i_2
import androidx.media3.transformer.u_2
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cache.LruCache2
import com.bumptech.glide.d_2
import com.albevo.wave_iptv.ui.views.PreviewDotsLoadingView
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager
import core.UserAgentProvider
import app.iptv.util.ViewHost
import data.ChannelRepository
import data.EpgRepository
import data.FavoritesRepository
import app.ui2.AutoFramerateController
import app.ui2.PlayerHost
import app.ui2.PlayerSettings
import player.DataSourceProvider
import player.HlsUrlDetector
import player.LoadRetryPolicy
import playback.AudioOffsetProcessor
import playback.BufferManager
import playback.CatchupRequest
import playback.ChannelGridAdapter
import app.ui.ChannelHistoryAdapter
import playback.ChannelNavigator
import playback.ChannelSnapshot
import app.ui.DaySelectorAdapter
import app.ui.DelayedRunnable
import playback.EpgLoader
import playback.EpgRowAdapter
import app.ui.FavoritesListener
import app.ui.FocusPositionTask
import app.ui.NamedThreadFactory
import playback.NavigatorAdapter
import playback.OverlayController
import playback.PendingSwitch
import app.ui.PlaybackEventListener
import playback.PlaybackSession
import playback.PlayerEventListener
import playback.ProgramAdapter
import playback.SearchController
import playback.StreamInfo
import playback.StreamInfoTask
import playback.TrackSelectionHelper
import state.ChannelSelectionState
import state.ImageLoader
import util.DebugLog
import util.ProgramDate
import java.nio.ByteBuffer
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

@UnstableApi
open class VideoPlayerActivity_TV : BaseActivity(), PlaybackEventListener, ViewHost, PlayerHost {
    var channelNumberView: TextView? = null
    var epgEmptyMessage: TextView? = null
    var trackSelector: DefaultTrackSelector? = null
    var loadingProgress: ProgressBar? = null
    var channelListView: View? = null
    var clockView: TextView? = null
    var groupListView: RecyclerView? = null
    var channelLogo: ImageView? = null
    var previewLogo: ImageView? = null
    var channelListRecycler: RecyclerView? = null
    var infoContainer: LinearLayout? = null
    var currentChannelName: String? = null
    var programListView: RecyclerView? = null
    var controlBar: View? = null
    var clockScheduler: ScheduledExecutorService? = null
    var groupAdapter: NavigatorAdapter? = null
    var currentUrl: String? = null
    var channelAdapter: NavigatorAdapter? = null
    var audioCapabilities: AudioCapabilities? = null
    var programAdapter: NavigatorAdapter? = null
    var initialized = false
    var groupLayoutManager: StickyFocusLinearLayoutManager? = null
    var cacheInitialized = false
    var channelLayoutManager: StickyFocusLinearLayoutManager? = null
    var controllerLocked = false
    var programLayoutManager: StickyFocusLinearLayoutManager? = null
    var catchupControlsVisible = false
    var channelNavigator: ChannelNavigator? = null
    var hasVisibleOverlay = false
    var pendingSnapshot: ChannelSnapshot? = null
    var epgRowAdapter: EpgRowAdapter? = null
    var programListAdapter: ProgramAdapter? = null
    var dialogHelper: AlertDialog? = null
    var isMuted = false
    var groupProgress: ProgressBar? = null
    var isReady = false
    var channelProgress: ProgressBar? = null
    var dayListView: RecyclerView? = null
    var pendingSwitch: PendingSwitch? = null
    var programProgress: ProgressBar? = null
    var overlayController: OverlayController? = null
    var programTitleView: TextView? = null
    var selectedDate: ProgramDate? = null
    var panelSlideInAnimation: Animation? = null
    var connectionStatusView: TextView? = null
    var panelSlideOutAnimation: Animation? = null
    var errorView: View? = null
    var errorVisible = false
    var clockHandler: Handler? = null
    var playerSettings: PlayerSettings? = null
    var clockTask: Runnable? = null
    var epgRepository: EpgRepository? = null
    var dateView: TextView? = null
    var channelSwitcher: DelayedRunnable? = null
    var dateFormat: SimpleDateFormat? = null
    var timeFormat: SimpleDateFormat? = null
    var dateTimeFormat: SimpleDateFormat? = null
    var cachedDatePattern: String? = null
    var cachedTimePattern: String? = null
    var channelHistoryLayout: View? = null
    var channelGridAdapter: ChannelGridAdapter? = null
    var channelNameView: TextView? = null
    var fadeInAnimation: Animation? = null
    var channelRepository: ChannelRepository? = null
    var fadeOutAnimation: Animation? = null
    var trackSelectionHelper: TrackSelectionHelper? = null
    var slideOutAnimation: Animation? = null
    var autoFramerateController: AutoFramerateController? = null
    var historyListView: RecyclerView? = null
    var daySelectorAdapter: DaySelectorAdapter? = null
    var hlsUrlDetector: HlsUrlDetector? = null
    var dataSourceProvider: DataSourceProvider? = null
    var historyTitleView: TextView? = null
    var favoritesRepository: FavoritesRepository? = null
    var channelHistoryAdapter: ChannelHistoryAdapter? = null
    var overlayView: View? = null
    var currentChannel: ChaineTVEntity? = null
    var player: ExoPlayer? = null
    var channelStartedAt: Long = 0
    var playerView: PlayerView? = null
    var controlsShowAnimation: Animation? = null
    var timeBar: DefaultTimeBar? = null
    var controlsHideAnimation: Animation? = null
    var hideOsdTask: Runnable? = null
    var bufferManager: BufferManager? = null
    var currentTimeView: TextView? = null
    var controlsOverlay: View? = null
    var epgLoader: EpgLoader? = null
    var channelListFadeInAnimation: Animation? = null
    var durationView: TextView? = null
    var channelListFadeOutAnimation: Animation? = null
    var positionView: TextView? = null
    var controllerFadeInAnimation: Animation? = null
    var audioOffsetProcessor: AudioOffsetProcessor? = null
    var loadingView: PreviewDotsLoadingView? = null
    var controllerFadeOutAnimation: Animation? = null
    var descriptionView: TextView? = null
    var episodeRecyclerView: RecyclerView? = null
    var subtitleTextView: TextView? = null
    var searchController: SearchController? = null
    var hasStarted = false
    var currentChannelPosition = -1
    var lastChannelId = -1L
    var lastGroupId = -1L
    var lastProgramId = -1L
    var channelName: String = ""
    var retryCount = 0
    var isBuffering = false
    val mainHandler = Handler(Looper.getMainLooper())
    var lastSnapshot: ChannelSnapshot? = null
    var catchupMode = false
    var controlsVisible = false
    var bufferingHandler: Handler = Handler(Looper.getMainLooper())
    val channelSelectionState = ChannelSelectionState()
    var previousChannel: ChaineTVEntity? = null
    var nextChannel: ChaineTVEntity? = null
    val imageLoader = ImageLoader()
    val timelineWindow = Timeline.Window()
    var isSeeking = false
    val seekHandler = Handler(Looper.getMainLooper())
    val seekTask = DelayedRunnable(this, 2)
    /**
     * -9223372036854775807 equals media3's C.TIME_UNSET and marks the value as unset.
     */
    var seekTargetMs = -9223372036854775807L
    var seekStartMs = -9223372036854775807L
    val playerListener = PlayerEventListener(this)
    var focusHandler: Handler = Handler(Looper.getMainLooper())
    var epgVisible = false
    var channelListVisible = false
    var groupListVisible = false
    var searchVisible = false
    var historyVisible = false
    var infoVisible = false
    var daySelectorVisible = false
    var hideHandler: Handler = Handler(Looper.getMainLooper())
    var lastKeyTime = -1L
    var keyRepeatActive = false
    var longPressHandled = false
    val keyHandler = Handler(Looper.getMainLooper())
    var keyRepeatCount = 0
    var pageCount = 0
    var inEpgMode = false
    val infoHandler = Handler(Looper.getMainLooper())
    val dismissInfoRunnable = DelayedRunnable(this, 4)
    val groupSelectionTask = DelayedRunnable(this, 5)
    var isChannelChanging = false
    var delayHandler: Handler = Handler(Looper.getMainLooper())
    var lastSeekPosition: Long = 0
    var backPressedTime: Long = 0
    var isEpgLoading = false
    val epgHandler = Handler(Looper.getMainLooper())
    val epgRefreshTask = DelayedRunnable(this, 6)
    val epgLoadCallback = FavoritesListener(this, 1)
    var isEpgVisible = false
    /**
     * Capped at 500 entries, while logos are capped at 32.
     */
    val epgCache = LruCache2<Any, Any>(500)
    val logoCache = LruCache2<Any, Any>(32)
    /**
     * Backed by ConcurrentHashMap, so worker threads can add and remove entries without extra
     * locking.
     */
    val activeRequests: MutableSet<Any> = Collections.newSetFromMap(ConcurrentHashMap<Any, Boolean>())
    var callbackHandler: Handler = Handler(Looper.getMainLooper())
    val errorHandler = Handler(Looper.getMainLooper())
    var selectionToken: Long = 0
    var currentEpgPage = 0
    val navigatorHandler = Handler(Looper.getMainLooper())
    var queuedSwitch: PendingSwitch? = null
    val retryHandler = Handler(Looper.getMainLooper())
    var focusedPosition = -1
    var isCustomGroup = false
    var catchupRequest: CatchupRequest? = null
    var pendingCatchupUrl: String? = null
    var pendingCatchupTitle: String? = null
    var currentGroupId = -1L
    var currentGroupPosition = -1
    var pendingChannel: ChaineTVEntity? = null
    var pendingChannelPosition = -1
    var pendingGroupId = -1L
    var forceNextSwitchFromFavorites = false
    val recentChannelIds = LinkedHashSet<Any>()
    val singleExecutor: ExecutorService
    val workerPool: ExecutorService
    val uiHandler: Handler
    var streamInfoTask: StreamInfoTask?
    var streamInfo: StreamInfo?
    var lastBufferingAt: Long
    var bufferingDurationMs: Long
    var lastPositionMs: Long
    var lastPositionAt: Long
    var lastError: String?

    init {
        Collections.synchronizedSet(HashSet<Any>())
        singleExecutor = Executors.newSingleThreadExecutor()
        // A fixed pool of three named threads, so at most three background tasks run at once.
        workerPool = Executors.newFixedThreadPool(3, NamedThreadFactory(0))
        uiHandler = Handler(Looper.getMainLooper())
        streamInfoTask = null
        streamInfo = null
        lastBufferingAt = 0L
        bufferingDurationMs = 0L
        // Long.MIN_VALUE marks that no position has been sampled yet.
        lastPositionMs = Long.MIN_VALUE
        lastPositionAt = 0L
        lastError = null
    }

    companion object {
        @JvmField
        var sharedPlayer: ExoPlayer? = null

        @JvmField
        var currentSession: PlaybackSession? = null

        @JvmField
        val WATCHDOG_TIMEOUT_SECONDS: Int = Math.max(1L, TimeUnit.MILLISECONDS.toSeconds(20000L)).toInt()

        @JvmField
        val MPEG_AUDIO_MIME_TYPES: HashSet<String>

        // Audio encodings: AC3, E-AC3, E-AC3 JOC, DTS, DTS-HD, AC4
        @JvmField
        val PASSTHROUGH_ENCODINGS: IntArray

        @JvmField
        val EPG_REFRESH_INTERVAL_MS: Long

        @JvmField
        val SESSION_TIMEOUT_MS: Long

        init {
            HashSet(Arrays.asList("video/mpeg2", "video/mpeg"))
            MPEG_AUDIO_MIME_TYPES = HashSet(Arrays.asList("audio/mpeg", "audio/mpeg-L1", "audio/mpeg-L2"))
            PASSTHROUGH_ENCODINGS = intArrayOf(5, 6, 18, 7, 8, 17)
            val unit = TimeUnit.MINUTES
            // Both intervals are 30 minutes, which is 1,800,000 ms.
            EPG_REFRESH_INTERVAL_MS = unit.toMillis(30L)
            SESSION_TIMEOUT_MS = unit.toMillis(30L)
            ByteBuffer.allocate(0)
        }

        @JvmStatic
        fun channelKey(channel: ChaineTVEntity?, timestamp: Long): String? {
            var key: String?
            if (channel == null) {
                key = null
            } else {
                key = channel.streamId
                if (TextUtils.isEmpty(key)) {
                    key = channel.id.toString()
                }
            }
            if (key == null) {
                return null
            }
            return key + "_" + timestamp
        }

        // Moves focus one item up (19) or down (20) inside the list; consumes both keys.
        @JvmStatic
        fun handleVerticalKey(view: RecyclerView?, keyCode: Int): Boolean {
            if (view == null) {
                return false
            }
            // 19 and 20 are KEYCODE_DPAD_UP and KEYCODE_DPAD_DOWN. Once either key is seen it is
            // reported as consumed, even when nothing moves, so it does not fall through to other
            // handlers.
            if (keyCode != 19 && keyCode != 20) {
                return false
            }
            val adapter = view.adapter ?: return true
            val itemCount = adapter.itemCount
            if (itemCount == 0) {
                return true
            }
            val layoutManager = view.layoutManager ?: return true
            val focused = view.findFocus()
            val itemView = if (focused != null) view.D(focused) else null
            // When focus is inside the list but not on an item, the first item takes focus.
            if (itemView == null) {
                if (view.hasFocus()) {
                    focusPosition(view, layoutManager, 0)
                }
                return true
            }
            var position = RecyclerView.L(itemView)
            if (position == -1) {
                return true
            }
            // Movement clamps at both ends and never wraps around.
            if (keyCode == 19) {
                if (position > 0) {
                    position--
                }
            } else if (keyCode == 20 && position < itemCount - 1) {
                position++
            }
            focusPosition(view, layoutManager, position)
            return true
        }

        @JvmStatic
        fun parseDigitsOnly(text: String?): String? {
            if (text == null) {
                return null
            }
            // Returns the trimmed text, not a number. Example: " 42 " gives "42", "4a" gives null.
            // Character.isDigit also accepts non-ASCII Unicode digits.
            val trimmed = text.trim()
            if (trimmed.isEmpty()) {
                return null
            }
            for (i in 0 until trimmed.length) {
                if (!Character.isDigit(trimmed[i])) {
                    return null
                }
            }
            return trimmed
        }

        @JvmStatic
        fun clampOffset(offsetMs: Long): Long {
            // Keeps the offset within [-500, 500] ms. Example: 750 becomes 500.
            if (offsetMs < -500L) {
                return -500L
            }
            if (offsetMs > 500L) {
                return 500L
            }
            return offsetMs
        }

        // Drops incomplete entries, sorts by start and resolves overlaps between consecutive programmes.
        @JvmStatic
        fun cleanAndSortEpg(list: List<*>?, format: SimpleDateFormat): ArrayList<EPGEntity> {
            if (list != null && !list.isEmpty()) {
                val validEntries = ArrayList<EPGEntity>()
                @Suppress("UNCHECKED_CAST")
                for (entity in list as List<EPGEntity?>) {
                    if (entity != null && entity.startTime != null && entity.endTime != null && entity.title != null) {
                        validEntries.add(entity)
                    }
                }
                if (validEntries.isEmpty()) {
                    return validEntries
                }
                Collections.sort(validEntries, com.google.firebase.firestore.core.e_2(format, 5))
                val cleaned = ArrayList<EPGEntity>()
                if (validEntries.isEmpty()) {
                    return cleaned
                }
                cleaned.add(validEntries[0])
                for (i in 1 until validEntries.size) {
                    // The overlap check compares only against the last kept entry, and it changes
                    // previous.endTime in place, so the caller's EPGEntity objects are altered
                    // too. Example: previous 20:00–21:00 and current 20:30–21:30 leave previous as
                    // 20:00–20:30.
                    val previous = kotlin.collections.a_2.e(1, cleaned) as EPGEntity
                    val current = validEntries[i]
                    try {
                        val previousStart = format.parse(previous.startTime)
                        val previousEnd = format.parse(previous.endTime)
                        val currentStart = format.parse(current.startTime)
                        if (format.parse(current.endTime).time <= currentStart.time) {
                            Log.w(
                                "VideoPlayerActivity_TV",
                                "cleanAndSortEpg: Ignoring EPG entry with zero/negative duration: " + current.title + " ("
                                        + current.startTime + " - " + current.endTime + ")"
                            )
                        } else if (currentStart.before(previousEnd)) {
                            Log.d(
                                "VideoPlayerActivity_TV",
                                "Programme actuel trouv\u00e9: '" + current.title + "' (ID: " + current.id + ") vs '"
                                        + current.title + "' (starts " + current.startTime + ")"
                            )
                            val currentStartText = current.startTime
                            // If the current entry starts at or before the previous start, the
                            // previous entry would have zero or negative length after truncation,
                            // so it is dropped instead.
                            if (currentStart.after(previousStart)) {
                                previous.endTime = currentStartText
                            } else {
                                Log.w(
                                    "VideoPlayerActivity_TV",
                                    "-> Removing previous program '" + previous.title
                                            + "' (zero duration after overlap adjustment)."
                                )
                                cleaned.removeAt(cleaned.size - 1)
                            }
                            cleaned.add(current)
                        } else {
                            cleaned.add(current)
                        }
                    } catch (e: ParseException) {
                        Log.e(
                            "VideoPlayerActivity_TV",
                            "Error parsing date during EPG cleaning for program: " + current.title,
                            e
                        )
                    }
                }
                return cleaned
            }
            return ArrayList()
        }

        @JvmStatic
        @Synchronized
        fun clearCurrentSession() {
            currentSession = null
        }

        // Higher resolution wins; equal resolution falls back to bitrate.
        @JvmStatic
        fun isBetterFormat(candidate: Format?, current: Format): Boolean {
            if (candidate == null) {
                return false
            }
            // Height is weighted by 10000 so it always dominates while widths stay below 10000.
            // Example: 1920x1080 scores 10,801,920 and 1280x720 scores 7,201,280. An unset
            // dimension (Format.NO_VALUE, -1) lowers the score, so such a candidate loses to any
            // sized format.
            val candidateScore = candidate.height * 10000 + candidate.width
            val currentScore = current.height * 10000 + current.width
            if (candidateScore != currentScore) {
                return candidateScore > currentScore
            }
            // At equal resolution a strictly higher bitrate is needed, so a tie keeps the current
            // format.
            return candidate.bitrate > current.bitrate
        }

        @JvmStatic
        fun toLocalDate(date: ProgramDate?): LocalDate? {
            if (date == null) {
                return null
            }
            // LocalDate.of throws DateTimeException for out-of-range fields. Month is 1-based.
            return LocalDate.of(date.year, date.month, date.day)
        }

        @JvmStatic
        fun isLiveUrl(url: String?): Boolean {
            if (url == null) {
                return false
            }
            val lower = url.lowercase()
            // The check is case-insensitive and works by exclusion: any URL without a VOD or
            // catchup marker counts as live. A lone "start=" is still live. Only "start=" together
            // with "duration=" marks it as not live.
            return !lower.contains("/movie/") && !lower.contains("/series/") && !lower.contains("/timeshift/")
                    && !lower.contains("/catchup/") && !lower.contains("/replay/") && !lower.contains("timeshift=")
                    && !lower.contains("catchup=") && (!lower.contains("start=") || !lower.contains("duration="))
        }

        @JvmStatic
        fun setSharedPlayer(player: ExoPlayer?, trackSelector: DefaultTrackSelector?) {
            // The previous player is released before being replaced, unless the same instance is
            // being set again. Passing null releases the old player and leaves none stored.
            val previous = d_2.a_3
            if (previous != null && previous !== player) {
                previous.release()
            }
            d_2.a_3 = player
            d_2.b = trackSelector
            sharedPlayer = player
        }

        @JvmStatic
        fun createMediaSourceFactory(context: Context): DefaultMediaSourceFactory {
            // The application context is used when available, so the factories do not keep the
            // activity alive.
            var appContext = context
            val applicationContext = context.applicationContext
            if (applicationContext != null) {
                appContext = applicationContext
            }
            // Cross-protocol redirects let an http URL redirect to https and back. Both timeouts
            // are 12 s.
            val httpFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
                .setKeepPostFor302Redirects(true).setConnectTimeoutMs(12000).setReadTimeoutMs(12000)
                .setUserAgent(UserAgentProvider.getInstance(appContext).getUserAgent())
            val dataSourceFactory = DefaultDataSource.Factory(appContext, httpFactory)
            val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
            mediaSourceFactory.setLoadErrorHandlingPolicy(LoadRetryPolicy())
            return mediaSourceFactory
        }

        @JvmStatic
        fun describeSurface(view: PlayerView?): String {
            if (view == null) {
                return "surface=<null>"
            }
            val videoSurfaceView = view.videoSurfaceView
            if (videoSurfaceView is SurfaceView) {
                var valid = false
                try {
                    // Surface state is read only for the description. Any failure reports
                    // valid=false.
                    valid = videoSurfaceView.holder.surface.isValid
                } catch (e: Exception) {
                    // surface state is only used for the description
                }
                return "surface=SurfaceView@" + System.identityHashCode(videoSurfaceView) + " valid=" + valid +
                        " shown=" + videoSurfaceView.isShown
            }
            if (videoSurfaceView is TextureView) {
                return "surface=TextureView@" + System.identityHashCode(videoSurfaceView) + " available=" +
                        videoSurfaceView.isAvailable + " alpha=" + videoSurfaceView.alpha
            }
            if (videoSurfaceView == null) {
                return "surface=<null>"
            }
            return "surface=" + videoSurfaceView.javaClass.simpleName + "@" +
                    System.identityHashCode(videoSurfaceView)
        }

        @JvmStatic
        fun disableAudioOffload(builder: DefaultAudioSink.Builder) {
            try {
                // The int-based setter is tried first. The boolean setter is used only when the
                // first method does not exist at all. Any other failure of the first call just
                // logs, and the fallback is skipped.
                val method = DefaultAudioSink.Builder::class.java.getMethod("setOffloadMode", Integer.TYPE)
                method.invoke(builder, 0)
            } catch (_: NoSuchMethodException) {
                try {
                    val method = DefaultAudioSink.Builder::class.java.getMethod(
                        "setOffloadedPlayback",
                        java.lang.Boolean.TYPE
                    )
                    method.invoke(builder, false)
                } catch (_: NoSuchMethodException) {
                    // If neither method exists, offload stays as configured and only a warning is
                    // logged.
                    android.util.Log.w(
                        "VideoPlayerActivity_TV",
                        "Aucune API disponible pour désactiver l'offload audio"
                    )
                } catch (e: Exception) {
                    android.util.Log.w(
                        "VideoPlayerActivity_TV",
                        "Impossible de désactiver l'offload audio via setOffloadedPlayback",
                        e
                    )
                }
            } catch (e: Exception) {
                android.util.Log.w("VideoPlayerActivity_TV", "Impossible d'appeler setOffloadMode", e)
            }
        }

        // Retries with exponential backoff while the database is locked.
        @JvmStatic
        fun getCurrentProgramWithRetry(epgDao: u_2): EPGEntity? {
            var delayMs = 75L
            var attempt = 1
            // The waits between attempts are 75, 150 and 300 ms, so the 800 ms cap is never
            // reached. The calling thread blocks for up to 525 ms in total before null is
            // returned.
            while (attempt <= 4) {
                try {
                    return epgDao.c()
                } catch (e: SQLiteDatabaseLockedException) {
                    i_2.q(attempt, "epgDao.getCurrentProgram: database locked (attempt ", "/4)", "VideoPlayerActivity_TV")
                    if (attempt == 4) {
                        Log.e("VideoPlayerActivity_TV", "epgDao.getCurrentProgram: aborting after retries", e)
                        return null
                    }
                    try {
                        Thread.sleep(delayMs)
                    } catch (interrupted: InterruptedException) {
                        // Restores the interrupt flag that the exception cleared, so callers
                        // further up can still see the interruption.
                        Thread.currentThread().interrupt()
                        return null
                    }
                    delayMs = Math.min(delayMs * 2L, 800L)
                    attempt++
                } catch (e: IllegalStateException) {
                    Log.e("VideoPlayerActivity_TV", "epgDao.getCurrentProgram: database unavailable", e)
                    return null
                } catch (e: Exception) {
                    Log.e("VideoPlayerActivity_TV", "epgDao.getCurrentProgram: unexpected database error", e)
                    return null
                }
            }
            return null
        }

        // Last path segment without its extension.
        @JvmStatic
        fun extractFileName(path: String?): String? {
            if (path == null) {
                return null
            }
            try {
                // Pattern.split drops trailing empty strings, so "a/b/" yields "b". Only the last
                // dot is cut: "x.tar.gz" gives "x.tar" and ".hidden" gives "".
                val parts = Pattern.compile("/").split(path)
                if (parts.size > 0) {
                    val name = parts[parts.size - 1]
                    return if (name.contains(".")) name.substring(0, name.lastIndexOf('.')) else name
                }
            } catch (e: Exception) {
                // malformed path, no name
            }
            return null
        }

        @JvmStatic
        fun logFfmpegStatus(label: String) {
            val available = FfmpegLibrary.isAvailable()
            Log.i(
                "VideoPlayerActivity_TV",
                i_2.o("FFmpeg status [", label, "]: ").append(if (available) "available" else "missing").toString()
            )
        }

        @JvmStatic
        fun extractStreamId(url: String?): String? {
            if (url != null && !url.isEmpty()) {
                try {
                    // Sources are tried in a fixed order: a "stream=" query value, then a numeric
                    // .ts or .m3u8 file name, then the first all-digit path segment. Example:
                    // ".../live/u/p/1234.ts" yields "1234" from the second pattern.
                    if (url.contains("stream=")) {
                        val matcher = Pattern.compile("stream=([0-9]+)").matcher(url)
                        if (matcher.find()) {
                            return matcher.group(1)
                        }
                    }
                    val fileMatcher = Pattern.compile("/([0-9]+)\\.(ts|m3u8)").matcher(url)
                    if (fileMatcher.find()) {
                        return fileMatcher.group(1)
                    }
                    // This returns the first numeric segment in the URL, which can come before the
                    // one that names the stream.
                    val segmentMatcher = Pattern.compile("/([0-9]+)(/|$)").matcher(url)
                    if (segmentMatcher.find()) {
                        return segmentMatcher.group(1)
                    }
                } catch (e: Exception) {
                    // unparseable url, no stream id
                }
            }
            return null
        }

        @JvmStatic
        fun logNavigatorPerf(startedAt: Long, label: String) {
            // A non-positive start means no timing was taken. startedAt must come from
            // SystemClock.uptimeMillis.
            if (startedAt <= 0L) {
                return
            }
            val elapsed = SystemClock.uptimeMillis() - startedAt
            // Calls of 120 ms or more are always logged. Faster ones are logged only when verbose
            // logging is enabled for this tag.
            if (elapsed >= 120L) {
                DebugLog.log(
                    StringBuilder("[NavigatorPerf] ").append(label).append(" took ").append(elapsed), " ms",
                    "VideoPlayerActivity_TV"
                )
            } else if (Log.isLoggable("VideoPlayerActivity_TV", 2)) {
                Log.v("VideoPlayerActivity_TV", "[NavigatorPerf] " + label + " took " + elapsed + " ms")
            }
        }

        @JvmStatic
        fun formatLocalTime(time: Long): String {
            return try {
                // A new SimpleDateFormat is built on each call because the class is not
                // thread-safe. On failure the raw millis are returned.
                val sdf: DateFormat = SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                sdf.timeZone = java.util.TimeZone.getDefault()
                sdf.format(Date(time))
            } catch (e: Exception) {
                time.toString()
            }
        }

        @JvmStatic
        fun formatUtcTime(time: Long): String {
            return try {
                // The same as formatLocalTime, but pinned to UTC regardless of the device zone.
                val sdf: DateFormat = SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
                sdf.format(Date(time))
            } catch (e: Exception) {
                time.toString()
            }
        }

        @JvmStatic
        fun focusPosition(view: RecyclerView, layoutManager: RecyclerView.LayoutManager, position: Int) {
            val adapter = view.adapter
            if (adapter != null && adapter.itemCount != 0) {
                // The position is clamped into [0, itemCount-1]. An empty or missing adapter makes
                // this a no-op.
                val target = Math.max(0, Math.min(position, adapter.itemCount - 1))
                if (layoutManager is StickyFocusLinearLayoutManager) {
                    layoutManager.requestFocusOnPosition(view, target)
                    // The posted task repeats the focus request after the next layout pass,
                    // because the target may not have a view yet.
                    view.post(FocusPositionTask(layoutManager, target, 0))
                    return
                }
                val itemView = layoutManager.s(target)
                if (itemView != null) {
                    itemView.requestFocus()
                    return
                }
                // When the target is not laid out yet, the list scrolls to it first and focus is
                // applied by the posted task.
                if (layoutManager is LinearLayoutManager) {
                    layoutManager.v1(target, 0)
                } else {
                    view.o0(target)
                }
                view.post(FocusPositionTask(layoutManager, target, 1))
            }
        }
    }
}
