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
import android.view.SurfaceHolder
import android.graphics.SurfaceTexture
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
import java.util.concurrent.Callable
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.collection.LruCache
import com.albevo.wave_iptv.ui.views.PreviewDotsLoadingView
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager
import app.iptv.util.ViewHost
import app.ui2.AutoFramerateController
import app.ui2.PlayerHost
import app.ui2.PlayerSettings
import app.ui.PositionCallback
import player.DataSourceProvider
import player.HlsUrlDetector
import player.LoadRetryPolicy
import app.ui.ChannelHistoryAdapter
import app.ui.DaySelectorAdapter
import app.ui.DelayedRunnable
import app.ui.FavoritesListener
import app.ui.FocusPositionTask
import app.ui.NamedThreadFactory
import state.ChannelSelectionState
import org.threeten.bp.LocalDate as ProgramDate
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
import android.app.Dialog
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.util.Pair
import android.widget.Button
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.Toast
import androidx.media3.common.C
import com.bumptech.glide.Glide
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.myapp.wave.R
import com.albevo.wave_iptv.entity.CustomGroupEntryEntity
import com.albevo.wave_iptv.entity.GroupEntity
import app.ui.ControllerBinding

import framerate.FramerateInfoPanel
import framerate.StatsPanel
import playback.ActivityDismissListener
import playback.ActivityTask
import app.ui.ConfirmClickListener
import playback.ContentStatusInfo
import playback.DialogDismissListener
import playback.FramerateCheckedListener
import app.playback.PlaybackSessionController
import playback.PlayerActionTask
import playback.ProgramInfoTask
import app.ui.RecyclerFocusRunnable
import app.ui.SettingsDialogClickListener
import playback.SwitchShowListener
import app.ui.TrackSelectionAdapter
import app.ui.TrackSupportInfo
import app.data.SessionManager2
import video.FramerateSpec
import java.util.Comparator
import android.content.Intent
import androidx.media3.common.MediaItem
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import com.albevo.wave_iptv.entity.PlaylistEntity
import app.ui.ChannelCache
import app.ui.ChannelFavManager
import app.ui.ChannelNavigatorAdapter
import app.ui.EpgAdapter
import ui.FavoriteNameListener
import ui.FavoriteToggleTask
import app.ui.GroupNavigatorAdapter
import app.ui.KeyRepeatScroller
import app.ui.MovieFavoriteSync
import ui.PlaylistLoadTask
import app.ui.PremiumAccessListener
import app.ui.SurfaceFlowLogger
import app.ui.TvUiTask
import app.ui.UiActionRunnable
import app.iptv.util.IptvUtils
import app.playback.BufferConfig
import keymap.KeyCommand
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException
import app.ui.ChannelSwitchTask
import app.ui.ChannelSwitchTask2
import app.ui.DatabaseHolder
import app.ui.GroupPreviewTask
import app.ui.NavigatorController
import app.ui.OverlayPanel
import app.ui.PlaybackSnapshot
import app.ui.PlayerActionTask2
import app.ui.TvAnimationListener
import java.net.SocketException
import java.util.concurrent.RejectedExecutionException
import android.content.SharedPreferences
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.audio.d_2
import cache.BoundedCache
import com.google.common.collect.ImmutableList
import helpers.DisplayHelper
import player.RenderersFactoryProvider
import tvui.ChannelCacheLoadTask
import tvui.ChannelPositionTask
import tvui.EpgLoadTask
import tvui.EpgPrefetchTask
import tvui.ListKeyListener
import tvui.PanelTask
import tvui.PlayerEventCallback
import tvui.VideoTrackChoice
import android.view.ViewGroup
import app.ui.DiffCallback
import app.ui.ChannelLoadedTask
import app.ui.NavigatorCacheEntry
import app.ui.PlayerClickListener
import app.ui.ControlVisibilityListener
import app.ui.ProgramGuideAdapter2
import app.ui.ChannelLoadTask2
import app.ui.PanelFocusListener
import app.ui.FocusStyleListener
import app.ui.FocusAnimationListener
import app.ui.KeyListener2
import app.iptv.util.ObjectHolder
import app.iptv.util.ConfigHolder
import java.util.HashMap
import app.playback.AnalyticsEventListener
import app.playback.PlayerEventListener
import app.ui.DialogDismissListener2
import app.ui.ChannelBrowserCallbacks
import app.ui.DialogShowListener2
import app.ui.SwitchToggleClickListener
import app.ui.MultiActionClickListener
import app.ui.ActionClickListener2
import app.ui.AdvancedOptionsListener
import app.ui.AdvancedOptionsListener2
import app.ui.EpgPopupHelper
import app.ui.SeekClickListener
import app.ui.AudioOffsetKeyListener
import app.ui.AdvancedOptionsListener3
import app.ui.ActionClickListener3
import app.iptv.util.TimeZoneGuard
import app.playback.PlaybackWatchdog
import android.view.KeyEvent
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import keymap.KeyAction
import keymap.KeyBindings
import keymap.KeyCode
import app.ui.EpgProgram
import app.ui.ViewActionTask
import android.widget.ImageButton
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.cache.a_2
import app.diagnostics.DiagnosticsDismissListener
import app.diagnostics.DiagnosticsRefreshTask
import app.diagnostics.ImageLoader
import app.diagnostics.ScrollClickListener
import app.iptv.util.TimezoneConfig
import app.ui.AudioOffsetProcessor
import app.ui.AuthCancelClickListener
import app.ui.DialogShowListener4
import app.ui.ControlsRefreshTask
import app.ui.DialogKeyListener
import app.ui.HideKeyboardRunnable
import app.ui.KeyWrapperListener
import app.ui.LiveStreamChecker
import app.ui.TvPlaybackUpdater
import app.ui.UiTask
import androidx.recyclerview.widget.ListAdapter
import app.ui.ListScrollRunnable
import app.ui.PlaylistAdapter2
import app.callback2.MultiTargetCallback
import app.iptv.util.ScreenShareDetector
import app.ui.PremiumPanelCallback
import java.util.Calendar
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import androidx.media3.common.AudioAttributes
import core.ScrubListener
import core.SessionObserver
import util.DeviceQuirks
import analytics.PlayerAnalyticsListener
import ui.ChannelPreloader
import ui.LeaveHintAction
import java.time.ZoneId
import app.ui.DialogClickHandler
import util.CursorUtil
import java.math.BigDecimal
import java.math.RoundingMode
import broadcast.BroadcastHelper

/**
 * Playback screen for TV. Every Handler here is bound to the main looper, so tasks posted through
 * them run on the UI thread.
 */
/**
 * Player screen for TV: it holds the channel, group and EPG
 * state and the handlers that react to selections, playback errors and
 * the on-screen overlays.
 */
/**
 * This TV playback screen hosts the player, the channel navigator panel, the EPG lists and the
 * metadata overlays.
 */
@UnstableApi
open class VideoPlayerActivity_TV : BaseActivity(), ViewHost, PlayerHost {
    @JvmField var channelNumberView: TextView? = null

    @JvmField var epgEmptyMessage: TextView? = null

    @JvmField var trackSelector: DefaultTrackSelector? = null

    @JvmField var loadingProgress: ProgressBar? = null

    // ───────────────── Navigation rail ─────────────────
    @JvmField var channelListView: RecyclerView? = null

    @JvmField var clockView: TextView? = null


    @JvmField var channelLogo: ImageView? = null

    @JvmField var previewLogo: ImageView? = null

    @JvmField var channelListRecycler: RecyclerView? = null

    @JvmField var infoContainer: LinearLayout? = null

    @JvmField var currentChannelName: String? = null

    @JvmField var programListView: RecyclerView? = null

    @JvmField var controlBar: View? = null

    @JvmField var clockScheduler: ScheduledExecutorService? = null

    @JvmField var groupAdapterNavigatorAdapter: Any? = null

    @JvmField var currentUrl: String? = null

    @JvmField var channelAdapter: Any? = null

    @JvmField var audioCapabilities: AudioCapabilities? = null

    @JvmField var programAdapter: Any? = null

    @JvmField var initialized = false

    @JvmField var groupLayoutManager: StickyFocusLinearLayoutManager? = null

    @JvmField var cacheInitialized = false

    // ---------------- LayoutManagers ----------------
    @JvmField var channelLayoutManager: StickyFocusLinearLayoutManager? = null

    // ---------------- UI state ----------------
    @JvmField var controllerLocked = false

    @JvmField var programLayoutManager: StickyFocusLinearLayoutManager? = null

    @JvmField var catchupControlsVisible = false

    @JvmField var channelNavigator: Any? = null

    @JvmField var hasVisibleOverlay = false

    @JvmField var pendingSnapshot: Any? = null

    @JvmField var epgRowAdapter: Any? = null

    @JvmField var programListAdapter: Any? = null

    @JvmField var dialogHelper: AlertDialog? = null

    @JvmField var isMuted: Boolean = false

    @JvmField var groupProgress: ProgressBar? = null

    @JvmField var isReady: Boolean = false

    @JvmField var channelProgress: ProgressBar? = null

    @JvmField var dayListView: RecyclerView? = null

    @JvmField var pendingSwitch: Any? = null

    @JvmField var programProgress: ProgressBar? = null

    @JvmField var overlayController: Any? = null

    @JvmField var programTitleView: TextView? = null

    // Date state
    @JvmField var selectedDate: ProgramDate? = null

    @JvmField var panelSlideInAnimation: Animation? = null

    @JvmField var connectionStatusView: TextView? = null

    @JvmField var panelSlideOutAnimation: Animation? = null

    @JvmField var errorView: View? = null

    @JvmField var errorVisible = false

    @JvmField var clockHandler: Handler = Handler(Looper.getMainLooper())

    @JvmField var playerSettings: PlayerSettings? = null

    @JvmField var clockTask: Runnable? = null

    @JvmField var epgRepositoryEpgRepository: Any? = null

    @JvmField var dateView: TextView? = null

    @JvmField var channelSwitcher: DelayedRunnable? = null

    lateinit var dateFormat: SimpleDateFormat

    lateinit var timeFormat: SimpleDateFormat

    @JvmField var dateTimeFormat: SimpleDateFormat? = null

    @JvmField var cachedDatePattern: String? = null

    @JvmField var cachedTimePattern: String? = null

    @JvmField var channelHistoryLayout: View? = null

    @JvmField var channelGridAdapter: Any? = null

    @JvmField var channelNameView: TextView? = null

    lateinit var fadeInAnimation: Animation

    @JvmField var channelRepository: DatabaseHolder? = null

    lateinit var fadeOutAnimation: Animation

    @JvmField var trackSelectionHelper: Any? = null

    lateinit var slideOutAnimation: Animation

    @JvmField var autoFramerateController: AutoFramerateController? = null

    @JvmField var historyListView: RecyclerView? = null


    @JvmField var hlsUrlDetector: HlsUrlDetector? = null

    /** Whether the source playing now is HLS (set when the live source is rebuilt). */
    @JvmField var isHlsStream = false

    @JvmField var dataSourceProvider: DataSourceProvider? = null

    @JvmField var historyTitleView: TextView? = null

    @JvmField var favoritesRepository: Any? = null

    @JvmField var channelHistoryAdapter: ChannelHistoryAdapter? = null

    @JvmField var overlayView: View? = null

    // État courant
    @JvmField
    var currentChannel: ChaineTVEntity? = null

    // ---------------- Player ----------------
    @JvmField var player: ExoPlayer? = null

    @JvmField var channelStartedAt: Long = 0

    // ---------------- Vues ----------------
    @JvmField var playerView: PlayerView? = null

    lateinit var controlsShowAnimation: Animation

    @JvmField var timeBar: DefaultTimeBar? = null

    lateinit var controlsHideAnimation: Animation

    @JvmField var hideOsdTask: Runnable? = null

    @JvmField var bufferManager: Any? = null

    @JvmField var currentTimeView: TextView? = null

    @JvmField var controlsOverlay: View? = null

    @JvmField var epgLoader: Any? = null

    lateinit var channelListFadeInAnimation: Animation

    @JvmField var durationView: TextView? = null

    lateinit var channelListFadeOutAnimation: Animation

    @JvmField var positionView: TextView? = null

    @JvmField var controllerFadeInAnimation: Animation? = null

    @JvmField var audioOffsetProcessor: AudioOffsetProcessor? = null

    @JvmField var loadingView: PreviewDotsLoadingView? = null

    @JvmField var controllerFadeOutAnimation: Animation? = null

    @JvmField var descriptionView: TextView? = null

    @JvmField var episodeRecyclerView: RecyclerView? = null

    @JvmField var subtitleTextView: TextView? = null

    @JvmField var searchController: Any? = null

    @JvmField var hasStarted = false

    @JvmField var currentChannelPosition = -1

    /**
     * -1 until a channel has been played from the EPG.
     */
    @JvmField var lastChannelId: Int = -1

    @JvmField var lastGroupId = -1L

    @JvmField var lastProgramId = -1L

    @JvmField var channelName: String = ""

    @JvmField var retryCount: Int = 0

    @JvmField var isBuffering = false

    @JvmField var mainHandler: Handler? = Handler(Looper.getMainLooper())

    @JvmField var lastSnapshot: Any? = null

    @JvmField var catchupMode = false

    @JvmField var controlsVisible = false

    @JvmField var bufferingHandler: Handler? = Handler(Looper.getMainLooper())

    @JvmField val channelSelectionState = ChannelSelectionState()

    @JvmField var previousChannel: ChaineTVEntity? = null

    @JvmField var nextChannel: ChaineTVEntity? = null

    @JvmField val imageLoader = ImageLoader()

    @JvmField val timelineWindow = Timeline.Window()

    @JvmField var isSeeking = false

    @JvmField val seekHandler = Handler(Looper.getMainLooper())

    @JvmField val seekTask = DelayedRunnable(this, 2)

    /**
     * -9223372036854775807 equals media3's C.TIME_UNSET and marks the value as unset.
     */
    @JvmField var seekTargetMs = -9223372036854775807L

    @JvmField var seekStartMs = -9223372036854775807L

    @JvmField val playerListener = PlayerEventListener(this)

    @JvmField var focusHandler: Handler = Handler(Looper.getMainLooper())

    @JvmField var epgVisible = false

    @JvmField var channelListVisible = false

    @JvmField var groupListVisible = false

    @JvmField var searchVisible = false

    @JvmField var historyVisible: Boolean = false

    @JvmField var infoVisible = false

    @JvmField var daySelectorVisible = false

    @JvmField var hideHandler: Handler = Handler(Looper.getMainLooper())

    @JvmField var lastKeyTime = -1L

    @JvmField var keyRepeatActive = false

    @JvmField var longPressHandled = false

    @JvmField val keyHandler = Handler(Looper.getMainLooper())

    @JvmField var keyRepeatCount = 0

    // ---------------- Reconnexion (5 tentatives) ----------------
    @JvmField var pageCount = 0

    // --- Main player ---
    @JvmField var inEpgMode: Boolean = false

    @JvmField val infoHandler = Handler(Looper.getMainLooper())

    @JvmField val dismissInfoRunnable: DelayedRunnable = DelayedRunnable(this, 4)

    @JvmField val groupSelectionTask = DelayedRunnable(this, 5)

    @JvmField var isChannelChanging = false

    @JvmField var delayHandler: Handler = Handler(Looper.getMainLooper())

    @JvmField var lastSeekPosition: Long = 0

    @JvmField var backPressedTime: Long = 0

    @JvmField var isEpgLoading = false

    @JvmField var epgHandler: Handler? = Handler(Looper.getMainLooper())

    @JvmField val epgRefreshTask = DelayedRunnable(this, 6)

    @JvmField val epgLoadCallback = FavoritesListener(this, 1)

    @JvmField var isEpgVisible = false

    /**
     * Capped at 500 entries, while logos are capped at 32.
     */
    @JvmField val epgCacheLruCache2 = LruCache<Any, Any>(500)

    @JvmField val logoCache = LruCache<Any, Any>(32)

    /**
     * Backed by ConcurrentHashMap, so worker threads can add and remove entries without extra
     * locking.
     */
    @JvmField val activeRequests: MutableSet<Any> = Collections.newSetFromMap(ConcurrentHashMap<Any, Boolean>())

    @JvmField var callbackHandler: Handler = Handler(Looper.getMainLooper())

    @JvmField val errorHandler = Handler(Looper.getMainLooper())

    @JvmField var selectionToken: Long = 0

    @JvmField var currentEpgPage = 0

    @JvmField val navigatorHandler = Handler(Looper.getMainLooper())

    @JvmField var queuedSwitch: Any? = null

    @JvmField val retryHandler = Handler(Looper.getMainLooper())

    @JvmField var focusedPosition = -1

    @JvmField var isCustomGroup: Boolean = false

    @JvmField var catchupRequest: Any? = null

    @JvmField var pendingCatchupUrl: String? = null

    @JvmField var pendingCatchupTitle: String? = null

    /**
     * -1 means no group and -999 means Favourites. Positive values are real group ids.
     */
    @JvmField var currentGroupId: Long = -1L // Le groupe actuellement joué

    @JvmField var currentGroupPosition = -1

    @JvmField var pendingChannelEntity: ChaineTVEntity? = null

    @JvmField var pendingChannelPosition = -1

    @JvmField var pendingGroupId = -1L

    @JvmField var forceNextSwitchFromFavorites = false

    /**
     * Insertion-ordered with no duplicates. A custom group context is kept only for channels
     * listed here.
     */
    @JvmField val recentChannelIds = LinkedHashSet<Int>()

    @JvmField val singleExecutor: ExecutorService

    @JvmField val workerPool: ExecutorService

    @JvmField var uiHandler: Handler? = Handler(Looper.getMainLooper())

    @JvmField var streamInfoTask: Any?

    @JvmField var streamInfo: Any?

    @JvmField var lastBufferingAt: Long

    @JvmField var bufferingDurationMs: Long

    @JvmField var lastPositionMs: Long = 0L

    @JvmField var lastPositionAt: Long

    @JvmField var lastError: String?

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

        /** The track selector of the shared player, handed over with it. */
        @JvmField
        var sharedTrackSelector: DefaultTrackSelector? = null

        @JvmField
        var currentSession: Any? = null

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
                key = extractStreamId(channel.urlStream)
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
            val itemView = if (focused != null) view.findContainingItemView(focused) else null
            // When focus is inside the list but not on an item, the first item takes focus.
            if (itemView == null) {
                if (view.hasFocus()) {
                    focusPosition(view, layoutManager, 0)
                }
                return true
            }
            var position = view.getChildAdapterPosition(itemView)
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
                    if (entity != null && entity.start != null && entity.stop != null && entity.title != null) {
                        validEntries.add(entity)
                    }
                }
                if (validEntries.isEmpty()) {
                    return validEntries
                }
                // By start instant; a start that does not parse sorts last.
                Collections.sort(validEntries, compareBy<EPGEntity> { runCatching { format.parse(it.start)?.time }.getOrNull() ?: Long.MAX_VALUE })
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
                    val previous = cleaned[cleaned.size - 1]
                    val current = validEntries[i]
                    try {
                        val previousStart = format.parse(previous.start)
                        val previousEnd = format.parse(previous.stop)
                        val currentStart = format.parse(current.start)
                        if (format.parse(current.stop).time <= currentStart.time) {
                            Log.w(
                                "VideoPlayerActivity_TV",
                                "cleanAndSortEpg: Ignoring EPG entry with zero/negative duration: " + current.title + " ("
                                        + current.start + " - " + current.stop + ")"
                            )
                        } else if (currentStart.before(previousEnd)) {
                            Log.d(
                                "VideoPlayerActivity_TV",
                                "Programme actuel trouv\u00e9: '" + current.title + "' (ID: " + current.id + ") vs '"
                                        + current.title + "' (starts " + current.start + ")"
                            )
                            val currentStartText = current.start
                            // If the current entry starts at or before the previous start, the
                            // previous entry would have zero or negative length after truncation,
                            // so it is dropped instead.
                            if (currentStart.after(previousStart)) {
                                previous.stop = currentStartText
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
            return LocalDate.of(date.year, date.monthValue, date.dayOfMonth)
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
            val previous = sharedPlayer
            if (previous != null && previous !== player) {
                previous.release()
            }
            sharedPlayer = player
            sharedTrackSelector = trackSelector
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
                .setUserAgent(ConfigHolder.getInstance(appContext).getUserAgent())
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
        fun getCurrentProgramWithRetry(epgDao: Callable<EPGEntity?>): EPGEntity? {
            var delayMs = 75L
            var attempt = 1
            // The waits between attempts are 75, 150 and 300 ms, so the 800 ms cap is never
            // reached. The calling thread blocks for up to 525 ms in total before null is
            // returned.
            while (attempt <= 4) {
                try {
                    return epgDao.call()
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
                StringBuilder("FFmpeg status [").append(label).append("]: ").append(if (available) "available" else "missing").toString()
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
                Log.d(
                    "VideoPlayerActivity_TV",
                    StringBuilder("[NavigatorPerf] ").append(label).append(" took ").append(elapsed).append(" ms").toString()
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
                val itemView = layoutManager.findViewByPosition(target)
                if (itemView != null) {
                    itemView.requestFocus()
                    return
                }
                // When the target is not laid out yet, the list scrolls to it first and focus is
                // applied by the posted task.
                if (layoutManager is LinearLayoutManager) {
                    layoutManager.scrollToPositionWithOffset(target, 0)
                } else {
                    view.scrollToPosition(target)
                }
                view.post(FocusPositionTask(layoutManager, target, 1))
            }
        }

        @JvmStatic
        fun attachPlayer(view: PlayerView, player: ExoPlayer) {
            // The identity hash ties these log lines to one player instance across view switches.
            Log.d(
                "VideoPlayerActivity_TV",
                "SurfaceFlow: attaching shared player via switchTargetView player=" + System.identityHashCode(player) +
                    " target=" + describeSurface(view),
            )
            // Passing null as the old view means no other view is cleared; the player is bound to
            // the given view only.
            PlayerView.switchTargetView(player, null, view)
            Log.d(
                "VideoPlayerActivity_TV",
                "SurfaceFlow: switchTargetView complete (fullscreen attach) player=" + System.identityHashCode(player) +
                    " target=" + describeSurface(view),
            )
        }

        @JvmStatic
        fun showAudioTracksDialog(activity: VideoPlayerActivity_TV) {
            // Any exception while building the dialog ends in the error toast below.
            try {
                val player = activity.player
                if (player != null && activity.trackSelector != null) {
                    val currentTracks = player.currentTracks
                    val list = ArrayList<TrackSupportInfo>()
                    // Every audio track is listed, including ones the device cannot play; the
                    // subtitle dialog filters those out.
                    for (i in 0 until currentTracks.groups.size) {
                        val group = currentTracks.groups[i]
                        if (group.type == C.TRACK_TYPE_AUDIO) {
                            for (j in 0 until group.length) {
                                list.add(TrackSupportInfo(group, j))
                            }
                        }
                    }
                    // With no audio tracks no dialog opens; focus goes back to the player instead.
                    if (list.isEmpty()) {
                        Toast.makeText(activity, activity.getString(R.string.toast_no_alternative_audio), Toast.LENGTH_SHORT).show()
                        activity.restorePlayerFocus()
                    } else {
                        val dialog = Dialog(activity)
                        dialog.setContentView(R.layout.dialog_single_choice_list)
                        val titleView = dialog.findViewById<TextView>(R.id.tvDialogTitle)
                        val subtitleView = dialog.findViewById<TextView>(R.id.tvDialogSubtitle)
                        val choicesView = dialog.findViewById<RecyclerView>(R.id.rvChoices)
                        val okButton = dialog.findViewById<Button>(R.id.btnOk)
                        if (titleView != null) {
                            titleView.text = activity.getString(R.string.dialog_pistes_audio)
                        }
                        if (subtitleView != null) {
                            subtitleView.text = ""
                        }
                        choicesView!!.layoutManager = LinearLayoutManager(activity)
                        val adapter = TrackSelectionAdapter(activity, list, choicesView, 1)
                        adapter.setHasStableIds(true)
                        choicesView.adapter = adapter
                        // A one-element array lets the OK listener record the confirmation and the
                        // dismiss listener read it afterwards, telling OK apart from other
                        // dismissals.
                        val confirmed = booleanArrayOf(false)
                        okButton!!.setOnClickListener(ConfirmClickListener(confirmed, dialog, 1))
                        dialog.setOnDismissListener(DialogDismissListener(activity, confirmed, 1))
                        dialog.show()
                        // Posted so it runs once the dialog's list is attached, after show
                        // returns.
                        choicesView.post(ActivityTask(activity, list, choicesView, 17))
                    }
                } else {
                    Toast.makeText(activity, activity.getString(R.string.dialog_settings_not_available), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                i_2.t(activity, R.string.toast_erreur_lors_du_changement_de_piste_audio, activity, 0)
            }
        }

        @JvmStatic
        fun getChannelName(entity: ChaineTVEntity?): String {
            if (entity == null) {
                return ""
            }
            val name = entity.customName
            if (name != null && !name.isEmpty()) {
                return name
            }
            return entity.nom ?: ""
        }

        @JvmStatic
        fun showAutoFramerateDialog(activity: VideoPlayerActivity_TV) {
            try {
                val builder = AlertDialog.Builder(activity, R.style.CustomDialogTheme)
                val view = activity.layoutInflater.inflate(R.layout.dialog_auto_framerate, null)
                val autoSwitch = view.findViewById<Switch>(R.id.switch_auto_framerate)
                val overlaySwitch = view.findViewById<Switch>(R.id.switch_top_metadata_overlay)
                val modeGroup = view.findViewById<RadioGroup>(R.id.radio_auto_framerate_mode)
                val statusView = view.findViewById<TextView>(R.id.text_current_status)
                val cancelButton = view.findViewById<Button>(R.id.btn_cancel)
                val okButton = view.findViewById<Button>(R.id.btn_ok)
                val controller = activity.channelProvider
                // Shows off when there is no framerate controller.
                autoSwitch!!.isChecked = controller != null && controller.autoFrameRateEnabled
                val mode = ObjectHolder.getInstance(activity).getAutoFramerateMode()
                if (modeGroup != null) {
                    // Mode 0 maps to Off, 2 to Hint, and any other value to Auto.
                    modeGroup.check(
                        if (mode == 0) R.id.radio_framerate_mode_off
                        else if (mode == 2) R.id.radio_framerate_mode_hint else R.id.radio_framerate_mode_auto,
                    )
                }
                if (overlaySwitch != null) {
                    overlaySwitch.isChecked = activity.topMetadataOverlayEnabled
                }
                activity.updateFramerateStatus(statusView)
                autoSwitch.setOnCheckedChangeListener(FramerateCheckedListener(activity, statusView, 0))
                val dialog = builder.setView(view).create()
                cancelButton!!.setOnClickListener(AuthCancelClickListener(dialog, 9))
                okButton!!.setOnClickListener(
                    SettingsDialogClickListener(activity, dialog, autoSwitch, overlaySwitch, statusView, modeGroup),
                )
                dialog.setOnShowListener(SwitchShowListener(autoSwitch, 1))
                dialog.setOnDismissListener(ActivityDismissListener(activity, 2))
                dialog.show()
                val window = dialog.window
                if (window != null) {
                    val metrics = DisplayMetrics()
                    activity.windowManager.defaultDisplay.getMetrics(metrics)
                    // Sized after show to 85% of the screen on each axis, e.g. 1920x1080 gives
                    // 1632x918.
                    window.setLayout((metrics.widthPixels * 0.85f).toInt(), (metrics.heightPixels * 0.85f).toInt())
                }
            } catch (e: Exception) {
                Log.e("VideoPlayerActivity_TV", "Erreur lors de l'affichage du dialogue auto-framerate", e)
                Toast.makeText(activity, activity.getString(R.string.toast_error) + e.message, Toast.LENGTH_SHORT).show()
            }
        }

        @JvmStatic
        fun getChannelsForGroupId(database: AppDatabase, userId: Long, playlistId: Long, groupId: Long): List<ChaineTVEntity> {
            // -999 is the favorites group, -1 means no group
            if (groupId != -999L && groupId != -1L) {
                // An unknown group id makes getGroupById return nothing, which gives an empty
                // list.
                return getChannelsForGroup(database, userId, playlistId, database.getGroupDao().findById(groupId))
            }
            @Suppress("UNCHECKED_CAST")
            return database.getChaineFavoriteDao().getFavoriteChannels(userId, playlistId) as List<ChaineTVEntity>
        }

        @JvmStatic
        fun showSubtitlesDialog(activity: VideoPlayerActivity_TV) {
            try {
                val player = activity.player
                if (player != null && activity.trackSelector != null) {
                    val currentTracks = player.currentTracks
                    val list = ArrayList<Pair<TrackGroup, Int>>()
                    for (i in 0 until currentTracks.groups.size) {
                        val group = currentTracks.groups[i]
                        if (group.type == C.TRACK_TYPE_TEXT) {
                            for (j in 0 until group.length) {
                                // Only text tracks the device can render are offered.
                                if (group.isTrackSupported(j)) {
                                    list.add(Pair(group.mediaTrackGroup, j))
                                }
                            }
                        }
                    }
                    // Unlike the audio dialog, this opens even when no supported text track was
                    // found.
                    val dialog = Dialog(activity)
                    dialog.setContentView(R.layout.dialog_single_choice_list)
                    val titleView = dialog.findViewById<TextView>(R.id.tvDialogTitle)
                    val subtitleView = dialog.findViewById<TextView>(R.id.tvDialogSubtitle)
                    val choicesView = dialog.findViewById<RecyclerView>(R.id.rvChoices)
                    val okButton = dialog.findViewById<Button>(R.id.btnOk)
                    titleView!!.text = activity.getString(R.string.dialog_subtitles_selection)
                    subtitleView!!.text = ""
                    choicesView!!.layoutManager = LinearLayoutManager(activity)
                    val adapter = TrackSelectionAdapter(activity, currentTracks, list, choicesView)
                    adapter.setHasStableIds(true)
                    choicesView.adapter = adapter
                    val confirmed = booleanArrayOf(false)
                    okButton!!.setOnClickListener(ConfirmClickListener(confirmed, dialog, 2))
                    dialog.setOnDismissListener(DialogDismissListener(activity, confirmed, 2))
                    dialog.show()
                    choicesView.post(RecyclerFocusRunnable(choicesView, 11))
                } else {
                    Toast.makeText(activity, activity.getString(R.string.dialog_settings_not_available), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                i_2.t(activity, R.string.toast_subtitles_error, activity, 0)
            }
        }

        @JvmStatic
        fun getChannelsForGroup(database: AppDatabase, userId: Long, playlistId: Long, group: GroupEntity?): List<ChaineTVEntity> {
            // A null group gives an empty, new list.
            if (group == null) {
                return ArrayList()
            }
            if (group.isCustom) {
                val entries = database.getCustomGroupEntryDao().getEntriesByGroup(group.id)
                if (entries.isEmpty()) {
                    return ArrayList()
                }
                val channels = ArrayList<ChaineTVEntity>(entries.size)
                // Drops repeated channel ids within one custom group: the first entry wins and the
                // entries' order is kept.
                val seenIds = LinkedHashSet<Int>()
                for (entry in entries as List<CustomGroupEntryEntity?>) {
                    // Custom group entries are shared rows, so only those for this playlist and
                    // this user count.
                    if (entry == null || entry.playlistId != playlistId || entry.userId != userId) {
                        continue
                    }
                    val contentType = entry.contentType
                    // Only LIVE entries are resolved, case-insensitively; entries of any other or
                    // null content type are ignored.
                    if (contentType != null && "LIVE".equals(contentType, ignoreCase = true)) {
                        val channelId = entry.contentId.toInt()
                        if (!seenIds.add(channelId)) {
                            continue
                        }
                        val channel = database.getChaineTVDao().findByIdForUser(channelId, userId, playlistId)
                        // A channel id with no matching row is logged and skipped, so the result
                        // can be shorter than the entry list.
                        if (channel != null) {
                            channels.add(channel)
                            continue
                        }
                        Log.w(
                            "VideoPlayerActivity_TV",
                            StringBuilder("getChannelsForGroup: Cha\u00eene ").append(channelId).append(
                                " introuvable pour le groupe personnalis\u00e9 ",
                            ).append(group.id).toString(),
                        )
                    }
                }
                return channels
            }
            return database.getChaineTVDao().getVisibleGroupChannelsOrdered(userId, playlistId, group.id)
        }

        @JvmStatic
        fun findSelectedSubtitleIndex(activity: VideoPlayerActivity_TV, tracks: Tracks, list: ArrayList<*>): Int {
            // Falls back to 0, the first list entry, when no selected text track matches or the
            // lookup throws.
            val selected = 0
            try {
                for (i in 0 until tracks.groups.size) {
                    val group = tracks.groups[i]
                    if (group.type == C.TRACK_TYPE_TEXT) {
                        for (j in 0 until group.length) {
                            if (group.isTrackSelected(j)) {
                                val mediaTrackGroup = group.mediaTrackGroup
                                for (k in 0 until list.size) {
                                    val entry = list[k] as Pair<*, *>
                                    // A match needs both the same media track group and the same
                                    // track index as the list entry.
                                    if ((entry.first as TrackGroup) == mediaTrackGroup && (entry.second as Int) == j) {
                                        return k
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
            return selected
        }

        @JvmStatic
        fun playbackStateName(activity: VideoPlayerActivity_TV, state: Int): String {
            // Values 1 to 4 are the Player.STATE_IDLE, BUFFERING, READY and ENDED constants.
            return when (state) {
                1 -> "IDLE"
                2 -> "BUFFERING"
                3 -> "READY"
                4 -> "ENDED"
                else -> "UNKNOWN($state)"
            }
        }

        private const val TAG = "VideoPlayerActivity_TV"

        @JvmField
        val RATE_LIMIT_WAIT_SECONDS =
            TimeUnit.MILLISECONDS.toSeconds(20_000L).coerceAtLeast(1L).toInt()

        // Dernière session de lecture enregistrée
        @JvmField
        var currentSnapshot: PlaybackSnapshot? = null

        /** Time before now covered by a placeholder programme (one hour). */
        @JvmField
        val PLACEHOLDER_BEFORE_MS: Long = TimeUnit.HOURS.toMillis(1L)

        /** Time after now covered by a placeholder programme (one hour). */
        @JvmField
        val PLACEHOLDER_AFTER_MS: Long = TimeUnit.HOURS.toMillis(1L)

        /**
         * Entries are matched against lowercased MIME strings, so they must be stored in
         * lowercase.
         */
        @JvmField
        val AUDIO_MIME_TYPES: HashSet<String> = HashSet()

        @JvmField
        val supportedAudioEncodings = intArrayOf(
            AudioFormat.ENCODING_AC3,
            AudioFormat.ENCODING_E_AC3,
            AudioFormat.ENCODING_DTS,
            AudioFormat.ENCODING_DTS_HD,
            AudioFormat.ENCODING_IEC61937
        )
    }

    @JvmField var infoText: TextView? = null

    @JvmField var statusText: TextView? = null

    @JvmField var listPanel: View? = null

    @JvmField var groupNameText: TextView? = null

    @JvmField var channelList: RecyclerView? = null

    @JvmField var channelLogoImage: ImageView? = null

    @JvmField var qualityIcon: ImageView? = null

    @JvmField var taskRunner: Any? = null

    @JvmField var autoHideRunnable: PlayerActionTask? = null

    @JvmField var infoOverlay: View? = null

    @JvmField var statsPanel: StatsPanel? = null

    @JvmField var scheduledRunnable: Runnable? = null

    @JvmField var clockText: TextView? = null

    @JvmField var delayedTask: DelayedRunnable? = null

    @JvmField var channelNumberText: TextView? = null

    @JvmField var framerateInfoPanel: FramerateInfoPanel? = null

    @JvmField var groupList: RecyclerView? = null

    @JvmField var controllerBinding: ControllerBinding? = null

    @JvmField var framerateState: Any? = null

    @JvmField var channelInfoOverlay: View? = null

    // Animations
    @JvmField var slideInAnimation: Animation? = null

    @JvmField var sessionController: PlaybackSessionController? = null

    @JvmField var startTimeText: TextView? = null

    @JvmField var endTimeText: TextView? = null

    @JvmField var programTitleText: TextView? = null

    @JvmField var topMetadataText: TextView? = null

    @JvmField var statusReporter: Any? = null

    @JvmField var currentChannelId: Long = -1L

    @JvmField var hdrMode: Int = 0 // 0 Auto, 1 Prefer HDR, 2 Force SDR

    @JvmField var hdrSupported: Boolean = false

    /**
     * C.TIME_UNSET marks a time that is not yet known.
     */
    @JvmField var startTimeMs: Long = C.TIME_UNSET

    @JvmField var endTimeMs: Long = C.TIME_UNSET

    @JvmField var seekPending: Boolean = false

    @JvmField var autoHideHandler = Handler(Looper.getMainLooper())

    @JvmField var pendingCount: Int = 0

    @JvmField var pendingActive: Boolean = false

    @JvmField val pendingHandler = Handler(Looper.getMainLooper())

    @JvmField val pendingRunnableDelayedRunnable = DelayedRunnable(this, 5)

    @JvmField var lastClockTick: Long = 0L

    @JvmField val clockRunnable = DelayedRunnable(this, 6)

    @JvmField var switchingChannel: Boolean = false

    @JvmField var lastStreamUrl: String? = null

    @JvmField var channelSession: Any? = null

    @JvmField var lastUpdateMs: Long = 0L

    @JvmField var lastSaveMs: Long = 0L

    fun applyHdrMode(tracks: Tracks?, showToast: Boolean) {
        val player = this.player
        if (player != null && tracks != null) {
            var mode = hdrMode
            // Prefer HDR on a device without HDR support falls back to Auto, with a toast only
            // when asked.
            if (mode == 1 && !hdrSupported) {
                if (showToast) {
                    i_2.t(this, R.string.hdr_device_not_supported, this, 0)
                }
                mode = 0
            }
            val override: VideoTrackChoice?
            if (mode == 1) {
                override = selectBestVideoTrack(tracks, true)
            } else if (mode == 2) {
                override = selectBestVideoTrack(tracks, false)
            } else {
                override = null
            }
            // When no video track fits the requested mode, the mode drops to Auto so the selector
            // picks freely.
            if (override == null && mode != 0) {
                mode = 0
            }
            val builder = player.trackSelectionParameters.buildUpon()
            // Auto clears every video override and shows no toast; the panel is still refreshed
            // with the current format.
            if (mode == 0) {
                builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                player.trackSelectionParameters = builder.build()
                val videoFormat = player.videoFormat
                ensureFramerateInfoPanel()
                val panel = this.framerateInfoPanel
                if (panel != null) {
                    panel.formatInfo = FramerateInfoPanel.describeFormat(videoFormat)
                    panel.display.refresh()
                }
                return
            }
            // Clearing first leaves at most the one chosen video override in the parameters.
            builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            if (override != null) {
                builder.setOverrideForType(TrackSelectionOverride(override.group.mediaTrackGroup, override.trackIndex))
            }
            player.trackSelectionParameters = builder.build()
            if (showToast) {
                Toast.makeText(this, getString(R.string.hdr_mode_set_to, getHdrModeLabel(mode)), Toast.LENGTH_SHORT).show()
            }
            val videoFormat = player.videoFormat
            ensureFramerateInfoPanel()
            val panel = this.framerateInfoPanel
            if (panel != null) {
                panel.formatInfo = FramerateInfoPanel.describeFormat(videoFormat)
                panel.display.refresh()
            }
        }
    }

    /**
     * Any mode other than 1 or 2 is labelled Auto, matching how applyHdrMode treats it.
     */
    fun getHdrModeLabel(mode: Int): String {
        if (mode != 1) {
            if (mode != 2) {
                return getString(R.string.hdr_mode_auto)
            }
            return getString(R.string.hdr_mode_force_sdr)
        }
        return getString(R.string.hdr_mode_prefer_hdr)
    }

    /**
     * Clears both the info panel and the framerate state so values from the previous media do not
     * carry over.
     */
    fun resetFramerateState() {
        val panel = ensureFramerateInfoPanel()
        if (panel != null) {
            panel.reset()
            panel.setActive(false)
        }
        getTimeshiftController().reset()
        Log.d("VideoPlayerActivity_TV", "State framerate r\u00e9initialis\u00e9 pour nouveau media")
    }

    fun updateChannelInfoOverlay(entity: ChaineTVEntity) {
        val overlay = this.channelInfoOverlay
        if (overlay != null) {
            val nameView = overlay.findViewById<TextView>(R.id.channelName)
            val logoView = overlay.findViewById<ImageView>(R.id.channelLogo)
            val titleView = overlay.findViewById<TextView>(R.id.programTitle)
            val timeView = overlay.findViewById<TextView>(R.id.programTime)
            val descriptionView = overlay.findViewById<TextView>(R.id.programDescription)
            val liveView = overlay.findViewById<TextView>(R.id.programLiveIndicator)
            val progressBar = overlay.findViewById<ProgressBar>(R.id.programProgressBar)
            val progressText = overlay.findViewById<TextView>(R.id.programProgressText)
            nameView!!.text = getChannelName(entity)
            if (entity.logoUrl != null) {
                logoView?.let { Glide.with(it).load(entity.logoUrl).error(R.drawable.ic_channels).into(it) }
            }
            runOnBackgroundExecutor(ProgramInfoTask(this, entity, titleView, descriptionView, timeView, liveView, progressBar, progressText))
        }
    }

    /**
     * Does nothing without a controller or a surface; the panel is optional and showFramerateInfo
     * is the fallback.
     */
    fun applyManualFramerate(spec: FramerateSpec) {
        val controller = channelProvider
        if (controller != null) {
            val panel = ensureFramerateInfoPanel()
            val surface = CursorUtil.toSurface(playerView?.videoSurfaceView)
            if (surface != null) {
                val frameRate = spec.frameRate
                // Locale.US keeps a dot as the decimal separator, e.g. 23.976 logs as "23.976 Hz"
                // on every device locale.
                Log.d("VideoPlayerActivity_TV", String.format(Locale.US, "Application framerate manuel: %.3f Hz", frameRate))
                controller.setFrameRate(surface, frameRate, false, true)
                if (panel != null) {
                    panel.showSelection("S\u00e9lection manuelle", frameRate)
                } else {
                    showFramerateInfo()
                }
            }
        }
    }

    fun loadSavedFramerate(): FramerateSpec? {
        val key = buildManualFramerateKey()
        var spec: FramerateSpec? = null
        // No key means no saved framerate for this context.
        if (key == null) {
            return null
        }
        val value = PreferenceManager.getDefaultSharedPreferences(this).getString(key, null)
        if (value != null && !value.isEmpty()) {
            try {
                // Stored as "<width>x<height>@<fps>"
                val parts = value.split("@").dropLastWhile { it.isEmpty() }
                if (parts.size == 2) {
                    val size = parts[0].split("x").dropLastWhile { it.isEmpty() }
                    if (size.size == 2) {
                        val width = size[0].toInt()
                        val height = size[1].toInt()
                        val frameRate = parts[1].toFloat()
                        val parsed = FramerateSpec()
                        parsed.width = width
                        parsed.height = height
                        parsed.frameRate = frameRate
                        spec = parsed
                    }
                }
            } catch (e: NumberFormatException) {
            }
        }
        return spec
    }

    fun scheduleAutoHide() {
        // Cancelling the previous task first means each call restarts the 3 s delay and only the
        // latest one fires.
        autoHideRunnable?.let { autoHideHandler.removeCallbacks(it) }
        val runnable = PlayerActionTask(this, 3)
        autoHideRunnable = runnable
        autoHideHandler.postDelayed(runnable, 3000L)
    }

    fun updateTimeTexts() {
        val startView = this.startTimeText
        if (startView != null) {
            startView.text = formatTime(startTimeMs)
        }
        val endView = this.endTimeText
        if (endView != null) {
            endView.text = formatTime(endTimeMs)
        }
    }

    fun ensureFramerateInfoPanel(): FramerateInfoPanel? {
        if (framerateInfoPanel == null) {
            framerateInfoPanel = FramerateInfoPanel(this)
        }
        return framerateInfoPanel
    }

    fun showFramerateInfo() {
        ensureFramerateInfoPanel()?.display?.refresh()
    }

    fun updateTopMetadata(info: ContentStatusInfo?) {
        val textView = topMetadataText
        // When the overlay is disabled the view is left as it is; empty or null text hides it.
        if (topMetadataOverlayEnabled && textView != null) {
            if (info != null) {
                val text = info.text
                if (!TextUtils.isEmpty(text)) {
                    textView.text = text
                    textView.visibility = View.VISIBLE
                    return
                }
            }
            textView.text = ""
            textView.visibility = View.GONE
        }
    }

    /**
     * Created on first use and reused afterwards.
     */
    fun ensureStatsPanel(): StatsPanel {
        if (statsPanel == null) {
            statsPanel = StatsPanel(this)
        }
        return statsPanel!!
    }

    /**
     * The pending callback is removed before the view is updated, so it cannot fire with the
     * cleared count.
     */
    fun clearPending() {
        pendingCount = 0
        pendingActive = false
        pendingHandler.removeCallbacks(pendingRunnableDelayedRunnable)
        updatePendingView()
    }

    fun updateQualityButtonVisibility(entity: ChaineTVEntity?) {
        try {
            val playerView = this.playerView
            val button: View?
            if (playerView != null) {
                button = playerView.findViewById(R.id.btnQuality)
            } else {
                button = null
            }
            if (button == null) {
                Log.w("VideoPlayerActivity_TV", "updateQualityButtonVisibility: btnQuality introuvable dans le layout.")
                return
            }
            // Hidden first; it stays hidden unless the task shows it.
            button.visibility = View.GONE
            runOnBackgroundExecutor(ActivityTask(this, entity, button, 16))
        } catch (e: Exception) {
            Log.e("VideoPlayerActivity_TV", "updateQualityButtonVisibility: erreur", e)
        }
    }

    fun showInfoOverlay() {
        val view = infoOverlay
        if (view != null) {
            view.visibility = View.VISIBLE
        }
        showFramerateInfo()
    }

    fun getVisibleGroups(database: AppDatabase): ArrayList<GroupEntity> {
        try {
            val playlistId = getActivePlaylistId()
            val userId = SessionManager2.getInstance(this).getUserId()
            // A playlist or user id of -1 yields an empty list without touching the database.
            if (playlistId != -1L && userId != -1L) {
                val groups = database.getGroupDao().findByPlaylistAndType(playlistId, "LIVE")
                val userGroups = database.getGroupDao().findCustomByUserPlaylistAndType(userId, playlistId, "LIVE")
                // Groups are keyed by id, so a user group with the same id replaces the playlist
                // group but keeps that entry's first position.
                val byId = LinkedHashMap<Long, GroupEntity>()
                for (group: GroupEntity? in groups) {
                    if (group != null) {
                        byId[group.id] = group
                    }
                }
                for (group: GroupEntity? in userGroups) {
                    if (group != null) {
                        byId[group.id] = group
                    }
                }
                val visibility = database.getGroupVisibilityDao().getGroupVisibilities(userId)
                val result = ArrayList<GroupEntity>()
                for (group: GroupEntity? in byId.values) {
                    if (group == null) {
                        continue
                    }
                    // A per-user setting overrides the group's own visibility
                    val visible = visibility.get(group.id) as Boolean?
                    if (if (visible != null) visible else group.isVisible) {
                        result.add(group)
                    }
                }
                result.sortWith(Comparator.comparingInt<GroupEntity> { it.order })
                // The favourites pseudo-group, id -999, is added only when there is at least one
                // favourite channel.
                if (!database.getChaineFavoriteDao().getFavoriteChannels(userId, playlistId).isEmpty()) {
                    val favorites = GroupEntity()
                    favorites.id = -999L
                    favorites.playlistId = playlistId
                    favorites.categoryId = "favorites"
                    favorites.originalName = getString(R.string.favoris)
                    favorites.customName = getString(R.string.favoris)
                    favorites.type = "LIVE"
                    favorites.order = -1
                    favorites.isVisible = true
                    favorites.userId = userId
                    // Inserted after sorting, so favourites always come first whatever the sort
                    // key gives.
                    result.add(0, favorites)
                }
                return result
            }
            return ArrayList()
        } catch (e: Exception) {
            Log.e(
                "VideoPlayerActivity_TV",
                "Erreur lors de la r\u00e9cup\u00e9ration des groupes TV visibles/tri\u00e9s", e,
            )
            return ArrayList()
        }
    }

    @JvmField var channelsRecyclerView: RecyclerView? = null

    @JvmField var containerLayout: LinearLayout? = null

    @JvmField var epgRecyclerView: RecyclerView? = null

    @JvmField var rootOverlay: View? = null

    @JvmField var scheduler: ScheduledExecutorService? = null

    @JvmField var keyRepeatScroller: KeyRepeatScroller? = null

    @JvmField var currentTitle: String? = null

    @JvmField var audioFlagEnabled: Boolean = false

    @JvmField var audioPassthroughAllowed: Boolean = false

    @JvmField var passthroughActive: Boolean = false

    @JvmField var groupAdapter: GroupNavigatorAdapter? = null

    // ---------------- Adapters ----------------
    @JvmField var channelAdapter3: ChannelNavigatorAdapter? = null

    @JvmField var epgAdapter2: EpgAdapter? = null

    @JvmField var hideControlsRunnable: Runnable? = null

    @JvmField var delayedRunnable: Runnable? = null

    @JvmField var currentGroupName: String? = null

    @JvmField var channelProvider: ControllerBinding? = null

    @JvmField var analyticsListener2: SurfaceFlowLogger? = null

    @JvmField var mediaSourceFactory: AutoFramerateController? = null

    @JvmField var mediaSourceFactory2: HlsUrlDetector? = null

    @JvmField var channelFavManager: ChannelFavManager? = null

    @JvmField var epgCache: LruCache<String, Any>? = null

    @JvmField var bufferingTextView: TextView? = null

    @JvmField var historyRecyclerView: RecyclerView? = null

    @JvmField var titleView: TextView? = null

    /**
     * C.TIME_UNSET in pendingSeekMs means there is no seek base, and updatePositionText then shows
     * "--:--".
     */
    @JvmField var pendingSeekMs: Long = C.TIME_UNSET

    @JvmField var lastSeekPosition2: Long = C.TIME_UNSET

    @JvmField var activeTab: Int = 0

    @JvmField var isPanelVisible: Boolean = false

    @JvmField var controlsHandler: Handler = Handler(Looper.getMainLooper())

    @JvmField var lastEpgRefreshMs: Long = 0L

    @JvmField var retryAttempts: Int = 0

    @JvmField var lastErrorMessage: String? = null

    @JvmField var selectedIndex: Int = -1

    @JvmField var pendingChannel2: ChaineTVEntity? = null

    @JvmField var previousIndex: Int = -1

    // Opérations asynchrones
    @JvmField var backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    @JvmField var audioOffsetMs: Long = 0L

    @JvmField var lastStatusUpdateMs: Long = 0L

    @JvmField var lastFormatLabel: String? = null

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
        val isVisible = (channel != null) && channel.tvArchive == 1 && channel.tvArchiveDuration!! > 0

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
            builder.setAudioProcessors(listOfNotNull<AudioProcessor>(audioOffsetProcessor).toTypedArray())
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
            fallbackBuilder.setAudioProcessors(listOfNotNull<AudioProcessor>(audioOffsetProcessor).toTypedArray())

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
            val position = activeRecyclerView.getChildAdapterPosition(currentlyFocusedView)
            // Positions outside the adapter's list give a null entity and are ignored.
            if (position != RecyclerView.NO_POSITION) {
                when (activeTab) {
                    0 -> {
                        groupAdapter?.let { adapter ->
                            val group1: GroupEntity? =
                                if (position >= 0 && position < adapter.currentList.size) adapter.currentList[
                                    position
                                ] as GroupEntity? else null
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
                                if (position >= 0 && position < adapter.currentList.size) adapter.currentList[
                                    position
                                ] as EPGEntity? else null
                            if (epg1 != null) {
                                onEpgSelected(epg1, position)
                            }
                        }
                    }
                }
            }
        }
    }

    fun resolveActivePlaylistCredentials(): Triple<String, String, String>? {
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

            Triple(normalized, username.trim { it <= ' ' }, password.trim { it <= ' ' })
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
                IptvUtils.showPremiumSectionPaywall(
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
                val currentName = channel.displayName.takeIf { !TextUtils.isEmpty(it) }
                    ?: channel.nom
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
                showChannelNavigator()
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
                    runOnBackgroundExecutor(TvUiTask(this, 14))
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
                            ChannelCache.channels?.firstOrNull { channel ->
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
            controller.lastLabel = AutoFramerateController.getHdrLabel(player?.videoFormat)
            controller.host.refresh()
        }
        // When the video format is already known it is reported directly. Otherwise a check is
        // scheduled, because the format may arrive after the size change.
        if (channelProvider?.autoFrameRateEnabled == true || isReady) {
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
        val provider = detector.providers
        return if (isHls) {
            val httpFactory: DefaultHttpDataSource.Factory = provider.getHttpDataSourceFactory()
            // Chunkless preparation is disabled, so the HLS source loads segments during
            // preparation instead of relying only on playlist information.
            HlsMediaSource.Factory(httpFactory).setAllowChunklessPreparation(false).createMediaSource(item)
        } else {
            val extractorsFactory = DefaultExtractorsFactory()
            // The default data source factory and the retry policy are cached on the provider, so
            // every progressive source shares the same instances.
            if (provider.defaultFactory == null) {
                provider.defaultFactory =
                    DefaultDataSource.Factory(provider.context, provider.getHttpDataSourceFactory())
            }
            val progressiveFactory =
                ProgressiveMediaSource.Factory(provider.defaultFactory!!, extractorsFactory)
            if (provider.loadErrorPolicy == null) {
                provider.loadErrorPolicy = LoadRetryPolicy()
            }
            progressiveFactory.setLoadErrorHandlingPolicy(provider.loadErrorPolicy!!).createMediaSource(item)
        }
    }

    @JvmField var channelListView2: View? = null

    @JvmField var descriptionView2: TextView? = null

    @JvmField var progressBar4: ProgressBar? = null

    @JvmField var epgAdapterChannelNavigatorAdapter: ChannelNavigatorAdapter? = null

    @JvmField var navigatorController: NavigatorController? = null

    @JvmField var categoryAdapter: DatabaseHolder? = null

    @JvmField var channelCacheChannelCache: ChannelCache? = null

    @JvmField var sidePanel: OverlayPanel? = null

    lateinit var stickyLayoutManager: StickyFocusLinearLayoutManager

    // Passe à true une fois le passthrough coupé automatiquement pour les pistes MPEG Layer
    @JvmField var isFullscreen = false

    @JvmField var lastPlaybackTime: Long = 0L

    @JvmField val analyticsCollector = ImageLoader()

    @JvmField var programTimeFormat: SimpleDateFormat? = null

    // ---------------- Animations ----------------
    lateinit var fadeInAnimation3: Animation

    lateinit var channelFadeAnimation: Animation

    // ---------------- Handlers / tasks ----------------
    @JvmField val mainHandler3 = Handler(Looper.getMainLooper())

    @JvmField var pendingDolbyCheck: PlayerActionTask2? = null

    @JvmField var hideControllerRunnable: Runnable? = null

    @JvmField var pendingRunnable: Runnable? = null

    /** Chaîne momentanément focalisée pendant la navigation EPG/liste. */
    @JvmField var navigatorFocusedChannel: ChaineTVEntity? = null

    @JvmField var currentChannel2: ChaineTVEntity? = null

    @JvmField val currentWindow = Timeline.Window()

    @JvmField var isChannelSwitching = false

    // Indique si la source de lecture est en mode catch-up HLS
    @JvmField var isMediaSourceCatchup: Boolean = false

    /**
     * Cancelled by setHintVisible(false).
     */
    @JvmField val hideHintTask = DelayedRunnable(this, 2)

    @JvmField var channelId: String? = null

    @JvmField var overlayShown = false

    @JvmField var isFromFavorites: Boolean = false

    @JvmField var isReturningFromBackground = false

    @JvmField var isCatchupActive = false

    @JvmField var isFirstPlayback = false

    @JvmField var isStopped = false

    @JvmField var switchStartTime: Long = -1L

    // ---------------- Performance ----------------
    @JvmField var pendingChannel: TvUiTask? = null

    @JvmField var isSearchActive = false

    @JvmField var controlsLocked2 = false

    // Aperçu de groupe
    @JvmField var groupPreviewTask: GroupPreviewTask? = null

    @JvmField var isPreviewing = false

    // Groupe pour la navigation verticale (même si dans favoris)
    @JvmField var lastGroupIndex = -1

    // Groupe d'origine pour la navigation
    @JvmField var currentGroupContextId: Long = -1L

    @JvmField var pendingTimeoutTask: Runnable? = null

    @JvmField var channelSwitchTask: ChannelSwitchTask? = null

    @JvmField var lastBufferedMs = 0L

    @JvmField var lastNavigatorUpdateMs = 0L

    // Exécuteur dédié aux requêtes de navigation (OVERLAY), séparé de l'exécuteur de fond existant
    @JvmField var backgroundExecutor2: ExecutorService = Executors.newSingleThreadExecutor()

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
                        this,
                        previousTimeshiftUrl,
                        HlsUrlDetector.isHlsUrl(previousTimeshiftUrl)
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
                val hlsUrl = if (!isTimeshiftPath) PlaybackSessionController.buildTimeshiftUrl(timeshiftUrl) else null
                if (!hlsUrl.isNullOrEmpty() && !TextUtils.equals(hlsUrl, timeshiftUrl)) {
                    helper.updateTimeshiftUrl(hlsUrl)
                    Log.w(
                        "PlaybackSessionCtrl",
                        "Timeshift fallback engaged (404): forcing HLS interpretation for URL $hlsUrl"
                    )
                    if (helper.retryTimeshift(this, hlsUrl, true)) {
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
                    if (helper.retryTimeshift(this, timeshiftUrl, true)) {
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
            showOsd(getString(R.string.toast_echec_de_la_connexion_apres_5_tentatives), true)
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
        programDate: ProgramDate?
    ): Pair<ArrayList<EPGEntity>, Boolean> {
        val normalizedEpg = arrayListOf<EPGEntity>()

        // A null channel gives an empty list flagged true; successful loads are flagged false.
        val entityNonNull = entity ?: return Pair(normalizedEpg, true)

        // Channels without an EPG id use their own id as the key of placeholder entries.
        val epgKey = if (entityNonNull.tvgId.isNullOrEmpty()) {
            entityNonNull.id.toString()
        } else entityNonNull.tvgId

        // Program times are parsed as "yyyyMMddHHmmss Z"; the explicit offset decides the instant,
        // UTC only covers parsing defaults.
        val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault())
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")

        val formatter = IptvUtils.getTvTimeFormatter(this@VideoPlayerActivity_TV)
        val resolvedProgramDate = programDate ?: ProgramDate.now(formatter)

        // bornes de la journée
        val dayStart = resolvedProgramDate.atStartOfDay(formatter).toInstant().toEpochMilli()
        val dayEnd = resolvedProgramDate.plusDays(1L).atStartOfDay(formatter).toInstant().toEpochMilli()

        try {

            // The channel's programmes that overlap [startMillis, endMillis).
            val rawEpg = runBlocking<List<EPGEntity>>(Dispatchers.IO) {
                AppDatabase.getInstance(this@VideoPlayerActivity_TV)!!.getEpgDao()
                    .getProgramsForChannel(getActivePlaylistId(), epgKey ?: "")
                    .filter { p ->
                        val start = runCatching { simpleDateFormat.parse(p.start)?.time }.getOrNull()
                        val stop = runCatching { simpleDateFormat.parse(p.stop)?.time }.getOrNull()
                        start != null && stop != null && stop > startMillis && start < endMillis
                    }
            }


            // The gap filling below compares each program only with the next one, so it relies on
            // this list being ordered by start time.
            val cleanedEpg = cleanAndSortEpg(rawEpg, simpleDateFormat)

            // No program at all still yields one placeholder spanning the whole day, so the list
            // is never empty for a known channel.
            if (cleanedEpg.isEmpty()) {
                normalizedEpg += buildPlaceholderEpgList(dayStart, dayEnd, epgKey)
                return Pair(normalizedEpg, false)
            }

            // -------------------------
            // Construction timeline
            // -------------------------

            val firstStart = simpleDateFormat.parse(cleanedEpg.first().start)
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
                cursor = simpleDateFormat.parse(program.stop)?.time ?: cursor

                if (i < cleanedEpg.size - 1) {
                    val nextStart = simpleDateFormat.parse(cleanedEpg[i + 1].start)?.time
                    if (nextStart != null && cursor < nextStart) {
                        normalizedEpg += buildPlaceholderEpgList(cursor, nextStart, epgKey)
                    }
                }
            }

            // Pads the rest of the day after the last program's end.
            if (cursor < dayEnd) {
                normalizedEpg += buildPlaceholderEpgList(cursor, dayEnd, epgKey)
            }

            return Pair(normalizedEpg, false)

        } catch (e: Exception) {
            Log.e(
                TAG,
                "buildNavigatorEpgData: unable to load navigator EPG for channel ${entityNonNull.displayName}",
                e
            )
            normalizedEpg.clear()
            normalizedEpg += buildPlaceholderEpgList(dayStart, dayEnd, epgKey)
            return Pair(normalizedEpg, true)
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
            val storedGroupId = ChannelCache.getCurrentGroupId()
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
            // currentSnapshot is shared by all instances, so reads and writes lock on the class
            // object.
            synchronized(VideoPlayerActivity_TV::class.java) {
                currentSnapshot = snapshot
            }
            return
        }
        // No usable URL clears the saved session instead of keeping a stale one.
        synchronized(VideoPlayerActivity_TV::class.java) {
            currentSnapshot = null
        }
    }

    fun recordWatchHistory() {
        val channel = currentChannel2 ?: return
        val epgId = channel.tvgId
        if (epgId.isNullOrEmpty()) return

        // Watch time is measured from lastPlaybackTime; below the threshold, or without an EPG id
        // or database, nothing is recorded.
        val watchDuration = System.currentTimeMillis() - lastPlaybackTime
        if (watchDuration < getHistoryWatchThreshold()) {
            Log.d(
                TAG,
                String.format(
                    "La chaîne '%s' n'a pas été ajoutée à l'historique : durée de visionnage (%d ms) inférieure au minimum requis (%d ms).",
                    getChannelName(channel),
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
                    getChannelName(channel),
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
                    getChannelName(channel),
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
            hideConnectionStatus()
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
            hideControllerRunnable?.let { uiHandler?.removeCallbacks(it) }
            channelList.startAnimation(channelListFadeOutAnimation)
            playerView?.useController = false
        }
    }

    fun hideProgramInfo() {
        val progInfo = controlBar ?: return

        if (controllerLocked) {
            Log.d(TAG, getString(R.string.log_masquage_des_informations_du_programme))
            hideControllerRunnable?.let { uiHandler?.removeCallbacks(it) }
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
        val config = buildBufferConfig()
        applyBufferConfig(config)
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
            resetWatchdogTimes()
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

    @JvmField var imageView: ImageView? = null

    @JvmField var linearLayout: LinearLayout? = null

    @JvmField var panelView: View? = null

    @JvmField var currentVideoUrl: String? = null

    @JvmField var passthroughRequested: Boolean = false

    @JvmField var passthroughAllowed: Boolean = false

    @JvmField var channelRecyclerView2: RecyclerView? = null

    @JvmField var firstReadyHandled: Boolean = false

    @JvmField var panelController: Any? = null

    @JvmField var firstFrameHandled: Boolean = false

    @JvmField var groupSelector: Any? = null

    @JvmField var playerDialog: Any? = null

    @JvmField var uiTask: TvUiTask? = null

    @JvmField var zapController: Any? = null

    @JvmField var selectedEpgDay: ProgramDate? = null

    @JvmField var topMetadataOverlayEnabled: Boolean = false

    @JvmField var historyPanel: View? = null

    @JvmField var historyShowAnimation: Animation? = null

    @JvmField var historyHideAnimation: Animation? = null

    @JvmField var slideAnimation: Animation? = null

    @JvmField var historyAdapter: ChannelHistoryAdapter? = null

    @JvmField var historyEmptyMessage: TextView? = null

    @JvmField var historyStore: DatabaseHolder? = null

    @JvmField var controlsView: View? = null

    @JvmField var titleText: TextView? = null

    @JvmField var infoOverlayInfoOverlay: Any? = null

    @JvmField var previewLoadingView: PreviewDotsLoadingView? = null

    @JvmField var subtitleText: TextView? = null

    @JvmField var hdrCheckDone: Boolean = false

    @JvmField var hdrSwitchDone: Boolean = false

    @JvmField val playbackStats: Any? = null

    @JvmField val playerRegistry: Any? = null

    @JvmField var isLiveSource: Boolean = false

    /**
     * Long.MIN_VALUE + 1 is the value media3 uses for an unset time. The live window stays unset
     * until a live timeline supplies real bounds.
     */
    @JvmField var liveWindowStartMs: Long = -9223372036854775807L

    @JvmField var liveWindowEndMs: Long = -9223372036854775807L

    @JvmField var displayHandler: Handler? = Handler(Looper.getMainLooper())

    @JvmField var channelCacheLoading: Boolean = false

    @JvmField var previewVisible: Boolean = false

    @JvmField val previewHandler = Handler(Looper.getMainLooper())

    @JvmField var errorCount: Int = 0

    @JvmField var errorShown: Boolean = false

    @JvmField val overlayHandler = Handler(Looper.getMainLooper())

    @JvmField val overlayHideTask = DelayedRunnable(this, 4)

    @JvmField var savedAudioOffset: Long = 0L

    @JvmField var pendingAudioOffset: Long = 0L

    @JvmField var audioOffsetPending: Boolean = false

    @JvmField val audioOffsetHandler = Handler(Looper.getMainLooper())

    @JvmField val audioOffsetCommitTask = DelayedRunnable(this, 6)

    @JvmField val playerEventCallback = PlayerEventCallback(this, 1)

    @JvmField var channelPanelVisible: Boolean = false

    @JvmField val itemCache = BoundedCache(500)

    /**
     * Backed by a ConcurrentHashMap, so it can be read and changed from several threads. It holds
     * EPG keys whose prefetch is already queued.
     */
    @JvmField val pendingEpgKeys: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    @JvmField val historyHandler = Handler(Looper.getMainLooper())

    @JvmField var channelLoadJob: Any? = null

    @JvmField var cachedGroupName: String? = null

    @JvmField var cachedGroupId: Long = -1L

    @JvmField var cachedChannelIndex: Int = -1

    /**
     * LinkedHashSet keeps the insertion order of the keys.
     */
    @JvmField val recentChannelKeys = LinkedHashSet<Any>()

    fun saveDisplayMode(mode: FramerateSpec) {
        val key = buildManualFramerateKey() ?: return
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putString(
                key,
                "${mode.width}x${mode.height}@" + String.format(Locale.US, "%.3f", mode.frameRate)
            ).apply()
    }

    fun hidePreviewLoading() {
        val view: View? = previewLoadingView
        if (view != null) {
            view.visibility = View.GONE
        }
    }

    fun setAudioOffset(offset: Long) {
        // While passthrough is active the offset is left unchanged, and only a message is shown.
        if (passthroughActive) {
            i_2.t(this, R.string.audio_passthrough_offset_unavailable, this, 0)
            return
        }
        pendingAudioOffset = clampOffset(offset)
        audioOffsetPending = true
        showAudioOffsetOverlay()
        // The offset is committed one second after the last change.
        val handler = audioOffsetHandler
        val task = audioOffsetCommitTask
        // Removing the pending commit before posting again is what makes the delay count from the
        // last change. Without it, every press would commit on its own.
        handler.removeCallbacks(task)
        handler.postDelayed(task, 1000L)
    }

    /** Puts the player's group and channel into the zapping cache before its channels load. */
    fun injectGroupIntoCache(groupId: Long, channelId: String?) {
        ChannelCache.setCurrentGroupId(groupId)
        ChannelCache.setCurrentChannelId(channelId)
    }

    /** The zapping list is ready: its channel (null if none) becomes current when none is set yet. */
    fun applyInitialChannel(channel: ChaineTVEntity?) {
        if (channel != null && currentChannel == null) {
            setCurrentChannel(channel)
        }
    }

    fun initializeChannelCache(channelIndex: Int, groupId: Long, allChannels: Boolean) {
        val userId = SessionManager2.getInstance(this).getUserId()
        val playlistId = SessionManager2.getInstance(this).getPlaylistId()
        // The all-channels path does not check the ids for -1; only the group path requires all
        // three.
        if (allChannels) {
            runOnBackgroundExecutor(d_2(this, userId, playlistId, channelIndex))
            return
        }
        // -1 marks a missing id. If any of the three is missing, the cache state is reset and
        // playback continues with no initial channel.
        if (groupId != -1L && userId != -1L && playlistId != -1L) {
            runOnBackgroundExecutor(ChannelCacheLoadTask(this, groupId, playlistId, userId, channelIndex))
        } else {
            Log.e(
                "VideoPlayerActivity_TV",
                "initializeChannelCache: Informations manquantes (groupeId, userId ou playlistId) pour initialiser le cache."
            )
            channelCacheLoading = false
            ChannelCache.clear()
            cachedGroupId = -1L
            cachedGroupName = null
            cachedChannelIndex = -1
            applyInitialChannel(null)
        }
    }

    fun schedulePostStartUi() {
        val handler = uiHandler
        if (handler != null) {
            handler.postDelayed(TvUiTask(this, 22), 350L)
        } else {
            refreshPlayerUi()
        }
    }

    fun resetTimeshift() {
        liveWindowStartMs = -9223372036854775807L
        liveWindowEndMs = -9223372036854775807L
        clearTimeshiftUi()
        updatePositionText(-9223372036854775807L)
        setTimeshiftActive(false)
    }

    fun initializePlayer() {
        try {
            // The resolved URL is preferred and the raw extra is the fallback. If both are null or
            // empty, the screen shows a toast and closes.
            val stringExtra: String? = if (intent != null) {
                intent.getStringExtra("videoUrl")
            } else {
                null
            }
            var url = adjustLiveUrl(stringExtra)
            if (url == null || url.isEmpty()) {
                url = stringExtra
            }
            if (url == null || url.isEmpty()) {
                Log.e("VideoPlayerActivity_TV", "initializePlayer: aucune URL de lecture disponible")
                Toast.makeText(
                    this,
                    getString(R.string.toast_erreur_url_de_la_video_manquante),
                    Toast.LENGTH_SHORT
                ).show()
                finish()
                return
            }
            // Timeshift state is cleared before a new player exists, so nothing from the previous
            // stream is carried over.
            resetTimeshift()
            val controller = mediaSourceFactory
            if (controller != null) {
                controller.lastLabel = ""
                updateInfoText()
            }
            hdrMode = (ObjectHolder.getInstance(this).primary as SharedPreferences).getInt("hdr_mode_tv", 0)
            // The HDR flags are reset so that applyHdrMode and the later checks run again for this
            // stream.
            hdrSwitchDone = false
            hdrCheckDone = false
            applyHdrMode(null, false)
            val isLive = isLiveUrl(url)
            val profile: BufferConfig = buildBufferConfig()
            // These flags are reset before the new player is built, so the first-ready and
            // first-frame handling fire once for this stream.
            firstReadyHandled = false
            firstFrameHandled = false
            if (player != null) {
                releasePlayer2()
            }
            getPlaybackHelper().reset()
            DisplayHelper.apply(this)
            val appContext: Context = if (applicationContext != null) {
                applicationContext
            } else {
                this
            }
            audioOffsetProcessor = AudioOffsetProcessor()
            // The saved offset is applied before buildAudioSink() is called below.
            savedAudioOffset = (ObjectHolder.getInstance(this).primary as SharedPreferences).getLong("audio_offset_tv", 0L)
            val offset = savedAudioOffset
            audioOffsetProcessor!!.setAudioOffset(offset)
            updateAudioOffsetLabel()
            val available = FfmpegLibrary.isAvailable()
            logPlayerContext("initializePlayer")
            if (available) {
                Log.i(
                    "VideoPlayerActivity_TV",
                    "Extension FFmpeg d\u00e9tect\u00e9e : les renderers logiciels sont privil\u00e9gi\u00e9s pour tous les formats pris en charge."
                )
            } else {
                Log.w(
                    "VideoPlayerActivity_TV",
                    "Extension FFmpeg absente : impossibilit\u00e9 de forcer le d\u00e9codage logiciel MPEG-2."
                )
            }
            val renderersFactory = RenderersFactoryProvider.create(appContext, buildAudioSink())
            trackSelector = DefaultTrackSelector(appContext)
            val builder = trackSelector!!.buildUponParameters()
            applyVideoSizeLimits(builder)
            // Tunneling is off unless the preference enables it. Exceeding renderer capabilities
            // lets a track still be chosen when none is reported as supported. Adaptation is
            // limited to seamless switches between tracks of the same MIME type.
            builder.setTunnelingEnabled(
                (ObjectHolder.getInstance(this).primary as SharedPreferences).getBoolean("audio_tunneling_enabled", false)
            )
                .setExceedRendererCapabilitiesIfNecessary(true).setAllowVideoNonSeamlessAdaptiveness(false)
                .setAllowVideoMixedMimeTypeAdaptiveness(false)
            trackSelector!!.setParameters(builder.build())
            val control: DefaultLoadControl = getPlaybackHelper().createLoadControl(HlsUrlDetector.isHlsUrl(url), profile)
            val selector = trackSelector!!
            val loadManager: PlaybackSessionController = getPlaybackHelper()
            // The provider and its factories are built once and reused on later calls. The retry
            // policy is set only when the media source factory is first created.
            if (dataSourceProvider == null) {
                dataSourceProvider = DataSourceProvider(this)
            }
            val provider = dataSourceProvider!!
            if (provider.mediaSourceFactory == null) {
                if (provider.defaultFactory == null) {
                    val context = provider.context
                    val httpFactory: DefaultHttpDataSource.Factory = provider.getHttpDataSourceFactory()
                    provider.defaultFactory = DefaultDataSource.Factory(context, httpFactory)
                }
                val dataSourceFactory = provider.defaultFactory
                val factory = DefaultMediaSourceFactory(dataSourceFactory!!)
                provider.mediaSourceFactory = factory
                if (provider.loadErrorPolicy == null) {
                    provider.loadErrorPolicy = LoadRetryPolicy()
                }
                factory.setLoadErrorHandlingPolicy(provider.loadErrorPolicy!!)
            }
            val mediaSourceFactory = provider.mediaSourceFactory
            val view = playerView
            val context = loadManager.context
            // Int.MIN_VALUE is media3's "off" frame-rate strategy, so the player itself never asks
            // the surface for a frame-rate change.
            val newPlayer = ExoPlayer.Builder(context, renderersFactory).setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(selector)
                .setLoadControl(control).setVideoChangeFrameRateStrategy(Int.MIN_VALUE).build()
            if (view != null) {
                view.setPlayer(newPlayer)
                view.setUseController(true)
                // A timeout of 0 means the controls do not hide on their own. With auto-show off,
                // they appear only on request.
                view.setControllerShowTimeoutMs(0)
                view.setControllerAutoShow(false)
                view.setControllerHideOnTouch(true)
            }
            player = newPlayer
            getPlaybackHelper().attach(newPlayer, this)
            val bufferManager = getPlaybackHelper()
            bufferManager.bufferConfig = profile
            isLiveSource = isLive
            val framerate = getTimeshiftController()
            val currentPlayer = player
            if (currentPlayer != null && framerate != null) {
                // If the framerate listener fails to attach, the error is only logged and playback
                // still starts.
                try {
                    framerate.attachToPlayer(currentPlayer)
                    Log.d("VideoPlayerActivity_TV", "Listener auto-framerate ajout\u00e9 au player")
                } catch (e: Exception) {
                    Log.e("VideoPlayerActivity_TV", "Erreur lors de l'ajout du listener auto-framerate", e)
                }
            }
            registerAnalytics()
            // A null source throws here, and the catch below hands it to handleInitError.
            val source: BaseMediaSource = createMediaSource2(url, isLive, HlsUrlDetector.isHlsUrl(url), profile)
                ?: throw IllegalStateException("Impossible de construire la MediaSource pour " + url)
            // The intent is updated with the URL actually played, so a later read of the extra
            // sees the resolved one.
            intent.putExtra("videoUrl", url)
            currentUrl = url
            getPlaybackHelper().updateTimeshiftUrl(url)
            // Listeners are attached before setMediaSource and prepare(), so the events those
            // calls cause reach them.
            attachPlayerListeners()
            player!!.setMediaSource(source)
            applyTrackPreferences()
            player!!.prepare()
            player!!.play()
            schedulePostStartUi()
            startProgressUpdates()
            currentChannel?.let { updateChannelInfoOverlay(it) }
            updatePositionText(player!!.currentPosition)
            setTimeshiftActive(false)
        } catch (e: Exception) {
            handleInitError(e)
        }
    }

    /** Prefetches the EPG of the channels around the selected one (two before, two after). */
    fun prefetchEpgAround(channels: List<*>?, selectedIndex: Int, groupId: Long, playlistId: Long) {
        if (channelPanelVisible && channels != null && !channels.isEmpty() && playlistId != -1L) {
            val size = channels.size
            var index: Int = if (selectedIndex == -1) {
                0
            } else {
                Math.max(0, Math.min(selectedIndex, size - 1))
            }
            var position = Math.max(0, index - 2)
            index += 3
            val end = Math.min(size, index)
            val day = ProgramDate.now(TimeZoneGuard.systemZone(this))
            // -1 and -999 both end up as -999.
            val effectiveGroupId = if (groupId != -999L && groupId != -1L) groupId else -999L
            while (position < end) {
                val entity = channels[position] as ChaineTVEntity?
                if (entity != null && playlistId != -1L) {
                    val key = buildEpgCacheKey(entity, playlistId)
                    // A key enters pendingEpgKeys only on a cache miss. add() returns false for a
                    // key that is already queued, so each channel is fetched once.
                    if (key != null && getCachedEpg(System.currentTimeMillis(), key) == null && pendingEpgKeys.add(key)) {
                        runOnBackgroundExecutor(EpgPrefetchTask(this, entity, effectiveGroupId, playlistId, day, key))
                    }
                }
                position++
            }
        }
    }

    fun applyAutoFramerateMode() {
        try {
            val mode = ObjectHolder.getInstance(this).getAutoFramerateMode()
            val state = channelProvider
            if (state != null) {
                // Only mode 1 enables auto-framerate. If reading the preference fails, the current
                // state is kept.
                state.autoFrameRateEnabled = mode == 1
            }
        } catch (e: Exception) {
            Log.w(
                "VideoPlayerActivity_TV",
                "Impossible d'appliquer le mode auto-framerate depuis les pr\u00e9f\u00e9rences", e
            )
        }
    }

    fun scrollChannelListToSelection(requestFocus: Boolean) {
        // For any day other than today, scrolling is handed to PanelTask and requestFocus is not
        // used.
        if (selectedDate!! != ProgramDate.now(TimeZoneGuard.systemZone(this))) {
            val list = epgRecyclerView
            if (list != null) {
                val adapter = epgAdapter2
                if (adapter != null && adapter.itemCount > 0) {
                    list.post(PanelTask(this, 29))
                }
            }
            return
        }
        val list = epgRecyclerView
        if (list != null) {
            val adapter = epgAdapter2
            if (adapter != null && adapter.itemCount != 0) {
                try {
                    val selected = epgAdapter2!!.selectedPosition
                    val layoutManager = list.layoutManager as LinearLayoutManager? ?: return
                    // -1 means no selection: the list scrolls to the top and, if asked, focuses
                    // the first item after 150 ms.
                    if (selected != -1) {
                        layoutManager.scrollToPositionWithOffset(selected, 0)
                        if (requestFocus) {
                            list.postDelayed(ChannelPositionTask(this, selected, 2), 150L)
                        }
                    } else {
                        layoutManager.scrollToPositionWithOffset(0, 0)
                        if (requestFocus && epgAdapter2!!.itemCount > 0) {
                            list.postDelayed(TvUiTask(this, 0), 150L)
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    fun isLiveStream(): Boolean {
        val window = timelineWindow
        // When no URL is stored, the URI of the current media item is used for the final URL
        // check.
        var url = currentUrl
        if (TextUtils.isEmpty(url)) {
            val current: Player? = player
            if (current != null && current.currentMediaItem != null
                && current.currentMediaItem!!.localConfiguration != null
                && current.currentMediaItem!!.localConfiguration!!.uri != null
            ) {
                url = current.currentMediaItem!!.localConfiguration!!.uri.toString()
            }
        }
        val r: Player? = player
        val currentMediaItem: MediaItem? = r?.currentMediaItem
        if (currentMediaItem != null && currentMediaItem.liveConfiguration != null) {
            return true
        }
        val r1: Player? = player
        if (r1 != null) {
            try {
                val currentTimeline = r1.currentTimeline
                if (currentTimeline != null && !currentTimeline.isEmpty()) {
                    val currentMediaItemIndex = r1.currentMediaItemIndex
                    currentTimeline.getWindow(
                        if (currentMediaItemIndex == -1) {
                            Math.max(0, currentTimeline.windowCount - 1)
                        } else {
                            currentMediaItemIndex
                        }, window
                    )
                    // With a non-empty timeline the method always returns within these checks. The
                    // duration and URL checks run only with an empty timeline or no player.
                    if (window.isLive()) {
                        return true
                    }
                    val isDynamic = window.isDynamic
                    if (isDynamic) {
                        return true
                    }
                    if (!isDynamic) {
                        return false
                    }
                }
                val duration = r1.duration
                // Only a known, finite, positive duration counts as on-demand. The unset marker
                // and Long.MAX_VALUE fall through to the URL check.
                if (duration != -9223372036854775807L && duration != Long.MAX_VALUE && duration > 0L) {
                    return false
                }
            } catch (e: Exception) {
            }
        }
        if (!TextUtils.isEmpty(url)) {
            return isLiveUrl(url!!)
        }
        return false
    }

    fun selectBestVideoTrack(tracks: Tracks, hdr: Boolean): VideoTrackChoice? {
        var best: VideoTrackChoice? = null
        for (group in tracks.groups) {
            // 2 is media3's video track type.
            if (group.type != 2) {
                continue
            }
            val indices = ArrayList<Int>()
            var format: Format? = null
            for (i in 0 until group.length) {
                if (group.isTrackSupported(i)) {
                    val trackFormat = group.getTrackFormat(i)
                    getTimeshiftController()
                    // A track counts as HDR when hdrTypeOf gives a non-empty label. When
                    // mediaSourceFactory is null every track counts as SDR, so hdr = true finds
                    // nothing.
                    if (hdr == !TextUtils.isEmpty(
                            if (mediaSourceFactory != null) AutoFramerateController.getHdrLabel(trackFormat) else ""
                        )
                    ) {
                        // Every matching track is kept in indices, not only the best one.
                        indices.add(i)
                        if (format == null || isBetterFormat(trackFormat, format)) {
                            format = trackFormat
                        }
                    }
                }
            }
            if (!indices.isEmpty() && format != null) {
                val candidate = VideoTrackChoice(group, ImmutableList.copyOf(indices), format)
                // A group replaces the current best only if its top format is strictly better. On
                // a tie, the earlier group wins.
                if (best != null && !isBetterFormat(format, best.format)) {
                    continue
                }
                best = candidate
            }
        }
        return best
    }

    fun createPlaceholderProgram(
        entity: ChaineTVEntity?,
        now: Long,
        format: SimpleDateFormat,
        playlistId: Long
    ): EPGEntity? {
        if (entity == null) {
            return null
        }
        // The start is clamped at 0.
        val start = Math.max(0L, now - PLACEHOLDER_BEFORE_MS)
        var end = now + PLACEHOLDER_AFTER_MS
        // If the window is empty or reversed, five minutes from the start are used.
        if (end <= start) {
            end = TimeUnit.MINUTES.toMillis(5L) + start
        }
        val program = EPGEntity()
        program.playlistId = playlistId
        val epgId = entity.tvgId
        // The EPG id is preferred. When it is null or empty, the numeric entity id is used as
        // text.
        program.channel = if (epgId == null || epgId.isEmpty()) entity.id.toString() else epgId
        program.title = getString(R.string.btn_programme_indisponible)
        val string: String? = getString(R.string.text_information_non_disponible)
        program.desc = string ?: ""
        program.start = format.format(Date(start))
        program.stop = format.format(Date(end))
        program.isEmpty = true
        // Duration in whole minutes, truncated; 90 000 ms gives 1.
        program.durationMinutes = ((end - start) / 60000L).toInt()
        return program
    }

    fun isPassthroughSupported(format: Format): Boolean {
        // Both flags must be set. An unknown MIME type, missing capabilities or an exception all
        // give false.
        if (passthroughRequested && passthroughAllowed) {
            // MIME type to the matching audio encoding constant.
            val encoding = when (format.sampleMimeType) {
                "audio/eac3-joc" -> 18
                "audio/dts-hd", "audio/vnd.dts.hd" -> 8
                "audio/vnd.dts", "audio/dts" -> 7
                "audio/truehd", "audio/true-hd" -> 14
                "audio/ac3" -> 5
                "audio/ac4" -> 17
                "audio/eac3" -> 6
                else -> -1
            }
            if (encoding != -1) {
                val capabilities = audioCapabilities
                if (capabilities != null) {
                    try {
                        return capabilities.supportsEncoding(encoding)
                    } catch (e: Exception) {
                        return false
                    }
                }
            }
        }
        return false
    }

    fun setTopMetadataOverlayEnabled(enabled: Boolean) {
        // The field is set before refreshing visibility, so the refresh sees the new value. The
        // preference is written afterwards.
        topMetadataOverlayEnabled = enabled
        refreshTopOverlayVisibility()
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putBoolean("pref_top_metadata_overlay_enabled", enabled)
            .apply()
        updateOverlayMenu()
        if (enabled && currentChannel != null) {
            runOnUiThread(TvUiTask(this, 6))
        } else if (!enabled) {
            // Turning the overlay off restores the default display mode, except when displayHandler
            // is null.
            if (displayHandler != null) {
                resetAutoFramerate()
            }
        }
    }

    fun loadAndFillEpg(entity: ChaineTVEntity?, forceRefresh: Boolean) {
        val playlistId = getActivePlaylistId()
        // The checks run in this order, and each early exit posts its own PanelTask to the UI
        // thread. Only a complete request reaches the EPG executor.
        if (!channelPanelVisible) {
            Log.w("VideoPlayerActivity_TV", "loadAndFillEpg: Chargement annul\u00e9 (panneau non visible).")
            runOnUiThread(PanelTask(this, 0))
            return
        }
        if (playlistId == -1L) {
            runOnUiThread(PanelTask(this, 1))
            return
        }
        if (entity == null) {
            runOnUiThread(PanelTask(this, 2))
            return
        }
        runOnBackgroundExecutor(EpgLoadTask(this, entity, playlistId, forceRefresh))
    }

    fun initChannelHistoryPanel() {
        val panel = historyPanel
        // Without historyPanel this does nothing. With it, historyShowAnimation and
        // historyHideAnimation must already be set.
        if (panel != null) {
            historyStore = DatabaseHolder.getInstance(this)
            historyRecyclerView = panel.findViewById<View>(R.id.historyRecyclerView) as RecyclerView
            historyEmptyMessage = panel.findViewById<View>(R.id.historyEmptyMessage) as TextView
            val loadingIndicator = panel.findViewById<View>(R.id.historyLoadingIndicator) as ProgressBar
            historyRecyclerView!!.layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            val adapter = ChannelHistoryAdapter(this)
            historyAdapter = adapter
            historyRecyclerView!!.adapter = adapter
            // The same listener type handles both clicks and item actions.
            historyAdapter!!.setOnChannelHistoryItemClickListener(EpgPopupHelper(this))
            historyAdapter!!.itemActionListener = EpgPopupHelper(this)
            historyShowAnimation!!.setAnimationListener(TvAnimationListener(this, 5))
            historyHideAnimation!!.setAnimationListener(TvAnimationListener(this, 6))
            historyRecyclerView!!.setOnKeyListener(ListKeyListener(this, 1))
        }
    }

    @JvmField var clockTextView: TextView? = null

    @JvmField var liveButton: LinearLayout? = null

    @JvmField var audioOffsetButton: View? = null

    @JvmField var categoryScroller: KeyRepeatScroller? = null

    @JvmField var channelScroller: KeyRepeatScroller? = null

    @JvmField var epgScroller: KeyRepeatScroller? = null

    @JvmField var categoryLayoutManager: StickyFocusLinearLayoutManager? = null

    @JvmField var categoryProgressBar: ProgressBar? = null

    @JvmField var channelProgressBar: ProgressBar? = null

    @JvmField var analyticsListener: AnalyticsEventListener? = null

    @JvmField var playbackHelper: PlaybackSessionController? = null

    @JvmField var errorTextView: TextView? = null

    lateinit var programGuideAdapter: ProgramGuideAdapter2

    @JvmField var currentChannelEntity: ChaineTVEntity? = null

    @JvmField val currentTimeline = Timeline.Window()

    @JvmField var handler: Handler? = Handler(Looper.getMainLooper())

    /**
     * Holds at most 32 entries.
     */
    @JvmField val channelCache = LruCache<String, Any>(32)

    /**
     * Bound to the main looper, like handler and mainHandler.
     */
    @JvmField var backgroundHandler: Handler? = Handler(Looper.getMainLooper())

    @JvmField var currentRetryCount = 0

    @JvmField var lastUpdateTime: Long = 0L

    fun buildBufferConfig(): BufferConfig {
        // Defaults 280/14000/26000/600 apply when the keys are absent, and are clamped the same
        // way.
        val settingsPrefs = getPlaybackHelper().context.getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
        var playbackMs = settingsPrefs.getInt("buffer_playback_ms", 280)
        var minMs = settingsPrefs.getInt("buffer_min_ms", 14000)
        var maxMs = settingsPrefs.getInt("buffer_max_ms", 26000)
        var rebufferMs = settingsPrefs.getInt("buffer_rebuffer_ms", 600)

        // Each value is clamped to a fixed range. A stored min of 5000 becomes 7000.
        playbackMs = Math.max(100, Math.min(playbackMs, 1500))
        minMs = Math.max(7000, Math.min(minMs, 120000))
        // max is forced to at least min + 4000. With min 14000 and a stored max of 10000, max
        // becomes 18000. The upper cap of 180000 applies first, so a min of 120000 still yields
        // max 124000.
        maxMs = Math.max(minMs + 4000, Math.min(maxMs, 180000))
        rebufferMs = Math.max(250, Math.min(rebufferMs, 5000))

        return BufferConfig(playbackMs, minMs, maxMs, rebufferMs)
    }

    fun setupNavigatorViews() {
        // All four views must exist, or none of the panels is configured.
        if (overlayView == null || channelListView == null || channelsRecyclerView == null || epgRecyclerView == null) {
            return
        }

        channelListView!!.layoutManager = StickyFocusLinearLayoutManager().apply {
            setEdgeCount(4)
            setAnchorRatio(0.5f)
        }.also { categoryLayoutManager = it }
        channelListView!!.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        channelListView!!.overScrollMode = View.OVER_SCROLL_NEVER
        channelListView!!.isFocusable = true
        channelListView!!.isFocusableInTouchMode = true

        groupAdapter = GroupNavigatorAdapter(this, DiffCallback(4), this)
        channelListView!!.adapter = groupAdapter
        channelListView!!.setHasFixedSize(true)
        channelListView!!.setItemViewCacheSize(20)
        // The old scroller's pending repeats are cancelled before it is replaced, so they cannot
        // keep scrolling after the swap.
        if (categoryScroller != null) {
            categoryScroller!!.stopRepeat()
        }
        categoryScroller = KeyRepeatScroller(this, channelListView!!)
        // The indices 0, 1 and 2 tell the shared focus and key listeners which of the three panels
        // fired.
        channelListView!!.onFocusChangeListener = PanelFocusListener(this, 0)
        channelListView!!.setOnKeyListener(KeyListener2(this, 4))

        channelsRecyclerView!!.layoutManager = StickyFocusLinearLayoutManager().apply {
            setEdgeCount(4)
            setAnchorRatio(0.5f)
        }.also { stickyLayoutManager = it }
        channelsRecyclerView!!.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        channelsRecyclerView!!.overScrollMode = View.OVER_SCROLL_NEVER
        channelsRecyclerView!!.isFocusable = true
        channelsRecyclerView!!.isFocusableInTouchMode = true

        channelAdapter3 = ChannelNavigatorAdapter(this, DiffCallback(1), this)
        channelsRecyclerView!!.adapter = channelAdapter3
        channelsRecyclerView!!.setHasFixedSize(true)
        channelsRecyclerView!!.setItemViewCacheSize(30)
        if (channelScroller != null) {
            channelScroller!!.stopRepeat()
        }
        channelScroller = KeyRepeatScroller(this, channelsRecyclerView!!)
        channelsRecyclerView!!.onFocusChangeListener = PanelFocusListener(this, 1)
        channelsRecyclerView!!.setOnKeyListener(KeyListener2(this, 5))

        epgRecyclerView!!.layoutManager = StickyFocusLinearLayoutManager().apply {
            setEdgeCount(4)
            setAnchorRatio(0.5f)
        }.also { channelLayoutManager = it }
        epgRecyclerView!!.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        epgRecyclerView!!.overScrollMode = View.OVER_SCROLL_NEVER
        epgRecyclerView!!.isFocusable = true
        epgRecyclerView!!.isFocusableInTouchMode = true

        epgAdapter2 = EpgAdapter(this, DiffCallback(5), this)
        epgRecyclerView!!.adapter = epgAdapter2
        epgRecyclerView!!.setHasFixedSize(true)
        epgRecyclerView!!.setItemViewCacheSize(40)
        if (epgScroller != null) {
            epgScroller!!.stopRepeat()
        }
        epgScroller = KeyRepeatScroller(this, epgRecyclerView!!)
        epgRecyclerView!!.onFocusChangeListener = PanelFocusListener(this, 2)
        epgRecyclerView!!.setOnKeyListener(KeyListener2(this, 6))

        if (channelFadeAnimation != null) {
            channelFadeAnimation!!.setAnimationListener(TvAnimationListener(this, 7))
        }
    }

    fun ensureAudioTrack() {
        if (player == null || trackSelector == null) {
            return
        }
        try {
            val tracks = player!!.getCurrentTracks()
            // Track groups can be empty just after a source is prepared. The method reposts itself
            // every 200 ms and keeps doing so until groups appear or player or trackSelector is
            // null.
            if (tracks == null || tracks.groups.isEmpty()) {
                Log.d(
                    "VideoPlayerActivity_TV",
                    "ensureFunctionalAudioTrack: no track groups yet; will retry"
                )
                if (mainHandler != null) {
                    mainHandler!!.postDelayed(PlayerActionTask2(this, 16), 200)
                }
                return
            }

            val trackGroups = tracks.groups
            var hasSelectedAudio = false
            var currentSelectedFormat: Format? = null

            for (group in trackGroups) {
                if (group.type == C.TRACK_TYPE_AUDIO) {
                    for (i in 0 until group.length) {
                        if (group.isTrackSelected(i)) {
                            hasSelectedAudio = true
                            currentSelectedFormat = group.getTrackFormat(i)
                            break
                        }
                    }
                    if (hasSelectedAudio) break
                }
            }

            val wantsPassthrough = audioFlagEnabled && audioPassthroughAllowed
            val currentIsPassthrough = currentSelectedFormat != null && isPassthroughFormat(currentSelectedFormat)
            // Nothing changes when audio is already selected, unless passthrough is wanted and the
            // selected format is not a passthrough one.
            if (hasSelectedAudio) {
                if (!wantsPassthrough || currentIsPassthrough) {
                    return
                }
            }

            var bestGroup: Tracks.Group? = null
            var bestTrackIndex = -1
            var bestPassthroughGroup: Tracks.Group? = null
            val preferredCodecs = HashMap<String, Int>()

            if (wantsPassthrough) {
                preferredCodecs["audio/eac3-joc"] = 1
                preferredCodecs["audio/eac3"] = 2
                preferredCodecs["audio/ac3"] = 3
                preferredCodecs["audio/dts-hd"] = 4
                preferredCodecs["audio/vnd.dts.hd"] = 4
                preferredCodecs["audio/dts"] = 5
                preferredCodecs["audio/vnd.dts"] = 5
                preferredCodecs["audio/ac4"] = 6
                preferredCodecs["audio/mp4a-latm"] = 15
                preferredCodecs["audio/aac"] = 15
                preferredCodecs["audio/opus"] = 16
                preferredCodecs["audio/vorbis"] = 17
                preferredCodecs["audio/flac"] = 18
            } else {
                preferredCodecs["audio/mp4a-latm"] = 1
                preferredCodecs["audio/aac"] = 1
                preferredCodecs["audio/ac3"] = 2
                preferredCodecs["audio/eac3"] = 3
                preferredCodecs["audio/dts"] = 4
                preferredCodecs["audio/vnd.dts"] = 4
                preferredCodecs["audio/dts-hd"] = 4
                preferredCodecs["audio/vnd.dts.hd"] = 4
                preferredCodecs["audio/opus"] = 5
                preferredCodecs["audio/vorbis"] = 6
                preferredCodecs["audio/flac"] = 7
            }

            var bestScore = Integer.MAX_VALUE
            var needExceedsAfter = false
            var bestPassthroughScore = Integer.MAX_VALUE

            for (group in trackGroups) {
                if (group.type == C.TRACK_TYPE_AUDIO) {
                    for (i in 0 until group.length) {
                        val support = group.getTrackSupport(i)
                        val supported = support == C.FORMAT_HANDLED
                        val exceeds = support == C.FORMAT_EXCEEDS_CAPABILITIES
                        val passthroughSupported = support == C.FORMAT_UNSUPPORTED_SUBTYPE
                        val format = group.getTrackFormat(i)
                        val mime = format.sampleMimeType?.lowercase(Locale.ROOT) ?: ""

                        Log.d(
                            "VideoPlayerActivity_TV",
                            "ensureFunctionalAudioTrack: candidate support=$support, mime=$mime, lang=${format.language}"
                        )

                        // An MPEG audio MIME hands control to disablePassthroughForMpeg; when that
                        // returns true the whole selection is abandoned, even if a playable track
                        // was already scored.
                        if (!TextUtils.isEmpty(mime) && MPEG_AUDIO_MIME_TYPES.contains(mime.lowercase(Locale.ROOT))) {
                            if (disablePassthroughForMpeg("ensureFunctionalAudioTrack")) {
                                return
                            }
                        }

                        if (exceeds || supported) {
                            if (TextUtils.isEmpty(mime) || mime.startsWith("application/")) {
                                continue
                            }
                            val passthroughCandidate = wantsPassthrough && isPassthroughFormat(format)
                            // Lower score wins. With passthrough wanted, a handled E-AC3 track
                            // scores 2 - 20 = -18 and beats handled AAC at 15. A MIME missing from
                            // the table scores 100. Ties keep the earlier track because the
                            // comparison is strict.
                            var score = preferredCodecs.getOrDefault(mime, 100)
                            if (passthroughCandidate) {
                                score -= 20
                            }
                            // A track that only exceeds capabilities gets +5, so it loses to a
                            // handled track of the same codec. AC3 at 2 that exceeds scores 7,
                            // which still beats Opus at 5 handled only when Opus is absent.
                            if (!supported) {
                                score += 5
                            }
                            if (score < bestScore) {
                                bestScore = score
                                bestGroup = group
                                bestTrackIndex = i
                                needExceedsAfter = exceeds && !supported
                            }
                        } else if (passthroughSupported && audioPassthroughAllowed) {
                            var score = preferredCodecs.getOrDefault(mime, 100)
                            score += 10
                            if (score < bestPassthroughScore) {
                                bestPassthroughScore = score
                                bestPassthroughGroup = group
                            }
                        }
                    }
                }
            }

            if (bestGroup != null && bestTrackIndex >= 0) {
                // Audio overrides are cleared first so only this one remains, and audio is
                // re-enabled in case an earlier selection disabled it.
                val override = TrackSelectionOverride(bestGroup.getMediaTrackGroup(), Collections.singletonList(bestTrackIndex))
                val params = player!!.getTrackSelectionParameters()
                    .buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                    .setOverrideForType(override)
                    .build()
                player!!.setTrackSelectionParameters(params)
                Log.d(
                    "VideoPlayerActivity_TV",
                    "ensureFunctionalAudioTrack: forcing audio track index=" + bestTrackIndex + ", exceeds=" + needExceedsAfter
                )
                // The forced track can only be decoded by downmixing, so passthrough is switched
                // off in the stored setting and in both local flags before restarting. Otherwise
                // the restart would ask for passthrough again.
                if (needExceedsAfter) {
                    if (passthroughActive) {
                        Log.d(
                            "VideoPlayerActivity_TV",
                            "ensureFunctionalAudioTrack: disabling passthrough for downmix"
                        )
                        ObjectHolder.getInstance(this).setAudioPassthroughEnabled(false)
                        audioFlagEnabled = false
                        passthroughActive = false
                        restartPlayerForPassthrough()
                    }
                }
                return
            }

            // isChannelSwitching is set before the restart so later calls cannot trigger another
            // passthrough restart while it stays true. Nothing here clears it.
            if (bestPassthroughGroup != null && audioPassthroughAllowed && audioFlagEnabled && !isChannelSwitching) {
                isChannelSwitching = true
                Log.d(
                    "VideoPlayerActivity_TV",
                    "ensureFunctionalAudioTrack: enabling passthrough fallback"
                )
                passthroughActive = true
                restartPlayerForPassthrough()
                return
            }

            Log.w(
                "VideoPlayerActivity_TV",
                "ensureFunctionalAudioTrack: no suitable audio track found (groups=" + trackGroups.size + ")"
            )
        } catch (e: Exception) {
            Log.w("VideoPlayerActivity_TV", "ensureFunctionalAudioTrack failed", e)
        }
    }

    fun loadChannelsForGroup(groupId: Long) {
        // Loading only proceeds while isChannelChanging is true. Otherwise the category spinner is
        // hidden and the adapter is left as it was.
        if (!this.isChannelChanging || this.channelsRecyclerView == null || this.channelAdapter3 == null) {
            Log.w("VideoPlayerActivity_TV", "loadChannelsForGroup: Chargement annulé (panneau non visible ou vues/adapter null).")
            if (this.categoryProgressBar != null) {
                this.categoryProgressBar!!.setVisibility(View.GONE)
            }
            return
        }
        // Both -1 and -999 mean the favorites list. The channel cache is reset only for real
        // groups, and any failure of that reset is ignored.
        if (groupId != -1L && groupId != -999L) {
            this.isFromFavorites = false
            this.forceNextSwitchFromFavorites = false
            try {
                ChannelCache.clear()
            } catch (e: Exception) {
            }
        } else {
            this.isFromFavorites = true
            this.forceNextSwitchFromFavorites = true
        }
        if (this.categoryProgressBar != null) {
            this.categoryProgressBar!!.setVisibility(View.VISIBLE)
        }
        val activePlaylistId = this.getActivePlaylistId()
        val currentUserId = SessionManager2.getInstance(this).getUserId()
        val startRequestTime = SystemClock.uptimeMillis()
        var cacheKey: String? = null
        if (currentUserId != -1L && activePlaylistId != -1L) {
            // Favorites share one key, e.g. user 7, playlist 3, group -1 gives "7:3:-999". When
            // either id is -1 the key stays null, and that case falls through to the error branch
            // below.
            val effectiveGroupId = if (groupId == -1L || groupId == -999L) -999L else groupId
            cacheKey = "$currentUserId:$activePlaylistId:$effectiveGroupId"
        }
        if (activePlaylistId != -1L && currentUserId != -1L) {
            val cacheNow = SystemClock.uptimeMillis()
            var cacheEntry: NavigatorCacheEntry? = null
            if (cacheKey != null) {
                val local2 = this.channelCache
                // Reads and evictions lock the cache object itself. Any other code touching
                // channelCache must hold the same lock.
                synchronized(local2) {
                    val cached =
                        this.channelCache.get(cacheKey) as NavigatorCacheEntry?
                    if (cached != null) {
                        // Cached navigator entries stay valid for 45 s
                        if (cacheNow - cached.createdAtMs <= 45000L) {
                            cacheEntry = cached
                        } else {
                            this.channelCache.remove(cacheKey)
                        }
                    }
                }
            }
            // On a miss the list and the recent ids are cleared before the background load, so
            // stale channels are not shown while it runs.
            if (cacheEntry == null) {
                if (Log.isLoggable("VideoPlayerActivity_TV", Log.VERBOSE)) {
                    Log.v("VideoPlayerActivity_TV", "[NavigatorCache] miss for groupId=$groupId")
                }
                this.channelAdapter3!!.submitList(null)
                this.recentChannelIds.clear()
                val channelTask = ChannelLoadTask2(this, groupId, currentUserId, activePlaylistId, startRequestTime, cacheKey)
                this.runOnNavigatorExecutor(channelTask)
                return
            }
            Log.d("VideoPlayerActivity_TV", "[NavigatorCache] hit for groupId=" + groupId + " (" + cacheEntry!!.channels.size + " chaînes)")
            // The cached list is copied so the adapter never holds the cache's own list.
            val cachedChannelsCopy = ArrayList(cacheEntry!!.channels)
            val index = this.findCurrentChannelIndex(cachedChannelsCopy)
            // channelIndex falls back to 0 when the current channel is not in the list, and to -1
            // when the list is empty. ChannelLoadedTask still receives the raw index, which can be
            // -1.
            val channelIndex = if (index != -1) index else if (!cachedChannelsCopy.isEmpty()) 0 else -1
            val effectiveGroupId = if (groupId != -999L && groupId != -1L) groupId else -999L
            val displayedGroupName = cacheEntry!!.groupName
            val showNoFavorites = cacheEntry!!.showNoFavorites
            val showEgpWarning = cacheEntry!!.epgTimestamp
            val cachedChannelsCopy2 = ArrayList(cachedChannelsCopy)
            this.populateChannelAdapter(cachedChannelsCopy2, channelIndex, effectiveGroupId, activePlaylistId)
            this.runOnUiThread(ChannelLoadedTask(this, displayedGroupName, showNoFavorites, showEgpWarning, cachedChannelsCopy2, index, groupId, startRequestTime))
            return
        }
        Log.e("VideoPlayerActivity_TV", "loadChannelsForGroup: Invalid Playlist ID ($activePlaylistId) or User ID ($currentUserId).")
        if (this.categoryProgressBar != null) {
            this.runOnUiThread(TvUiTask(this, 23))
        }
    }

    fun setupCustomControls() {
        if (this.errorTextView != null) {
            this.errorTextView!!.setVisibility(View.VISIBLE)
        }
        if (this.clockTextView != null) {
            this.clockTextView!!.setVisibility(View.VISIBLE)
        }
        if (this.channelNameView != null) {
            this.channelNameView!!.setVisibility(View.VISIBLE)
        }
        this.updateInfoText()
        val audioOffsetBtn = this.playerView!!.findViewById<View>(R.id.btnAudioOffset)
        this.audioOffsetButton = audioOffsetBtn
        if (audioOffsetBtn != null) {
            audioOffsetBtn.setOnClickListener(PlayerClickListener(this, 1))
            this.audioOffsetButton!!.onFocusChangeListener = FocusStyleListener(2)
            this.updatePassthroughControls()
        }
        val qualityBtn = this.playerView!!.findViewById<View>(R.id.btnQuality)
        if (qualityBtn != null) {
            // The quality button starts hidden; updateQualityButtonVisibility decides it per
            // channel, here or on the next channel switch.
            qualityBtn.visibility = View.GONE
            qualityBtn.setOnClickListener(PlayerClickListener(this, 5))
            qualityBtn.setOnFocusChangeListener(FocusStyleListener(3))
            Log.d("VideoPlayerActivity_TV", "setupCustomControls: btnQuality trouvé. Visibilité initiale=GONE")
            if (this.currentChannelEntity != null) {
                Log.d("VideoPlayerActivity_TV", "setupCustomControls: appel updateQualityButtonVisibility sur chaîne courante: " + this.currentChannelEntity!!.nom)
                this.updateQualityButtonVisibility(this.currentChannelEntity!!)
            } else {
                Log.d("VideoPlayerActivity_TV", "setupCustomControls: currentChannelEntity est null au setup - le bouton sera évalué lors du switch de chaîne.")
            }
        }
        this.liveButton = playerView!!.findViewById<LinearLayout>(R.id.btn_live)
        if (this.liveButton != null) {
            this.liveButton!!.setOnClickListener(PlayerClickListener(this, 6))
            this.liveButton!!.onFocusChangeListener = FocusStyleListener(4)
        }
        val btnHistory2 = this.playerView!!.findViewById<View>(R.id.btnHistory)
        if (btnHistory2 != null) {
            btnHistory2.setOnClickListener(PlayerClickListener(this, 7))
            btnHistory2.onFocusChangeListener = FocusStyleListener(5)
        } else {
            Log.e("VideoPlayerActivity_TV", "setupCustomControls: btnHistory non trouvé dans le layout playerView !")
        }
        val btnFavorites2 = this.playerView!!.findViewById<View>(R.id.btnFavorites)
        if (btnFavorites2 != null) {
            btnFavorites2.setOnClickListener(PlayerClickListener(this, 8))
            btnFavorites2.onFocusChangeListener = FocusStyleListener(6)
        } else {
            Log.e("VideoPlayerActivity_TV", "setupCustomControls: btnFavorites non trouvé dans le layout playerView !")
        }
        val btnEPG2 = this.playerView!!.findViewById<View>(R.id.btnEPG)
        if (btnEPG2 != null) {
            btnEPG2.setOnClickListener(PlayerClickListener(this, 2))
            btnEPG2.setOnFocusChangeListener(FocusAnimationListener(26))
        } else {
            Log.e("VideoPlayerActivity_TV", "setupCustomControls: btnEPG non trouvé dans le layout playerView !")
        }
        val imageView = this.playerView!!.findViewById<ImageView>(R.id.btn_restart_program)
        if (imageView != null) {
            imageView.setOnClickListener(PlayerClickListener(this, 3))
            imageView.setOnFocusChangeListener(FocusAnimationListener(27))
        }
        val exoRew2 = this.playerView!!.findViewById<View>(R.id.exo_rew)
        val exoPlayPause2 = this.playerView!!.findViewById<View>(R.id.exo_play_pause)
        val exoFfwd2 = this.playerView!!.findViewById<View>(R.id.exo_ffwd)
        if (exoRew2 != null) {
            exoRew2.setOnFocusChangeListener(FocusAnimationListener(28))
        }
        if (exoPlayPause2 != null) {
            exoPlayPause2.setOnFocusChangeListener(FocusAnimationListener(29))
        }
        if (exoFfwd2 != null) {
            exoFfwd2.onFocusChangeListener = FocusStyleListener(0)
        }
        val settingsButton = this.playerView!!.findViewById<View>(R.id.btnSettings)
        if (settingsButton != null) {
            settingsButton.setOnClickListener(PlayerClickListener(this, 4))
            settingsButton.setOnFocusChangeListener(FocusStyleListener(1))
        }
        if (this.playerView != null) {
            // The built-in controller and buffering spinner are turned off, so only the custom
            // buttons wired above are shown.
            this.playerView!!.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            this.playerView!!.setControllerAutoShow(false)
            this.playerView!!.setUseController(false)
            this.playerView!!.setControllerVisibilityListener(ControlVisibilityListener(this, 1))
        }
    }

    fun applyBufferConfig(bufferConfig: BufferConfig) {
        if (this.player == null) {
            return
        }
        val controller = this.getPlaybackHelper()
        // Skips only when a config was already applied and is equal. That relies on
        // BufferConfig.equals comparing all four values.
        if (controller.resumed && controller.bufferConfig != null && controller.bufferConfig!!.equals(bufferConfig)) {
            return
        }
        controller.resumed = true
        controller.bufferConfig = bufferConfig
    }

    fun loadInitialChannelsAndEpg(database: AppDatabase, groupId: Long) {
        // The current channel id is captured now, before the background task runs; it is -1 when
        // no channel is set.
        val currentChannelId = if (this.currentChannelEntity != null) this.currentChannelEntity!!.id.toLong() else -1L
        if (groupId != -1L && groupId != -999L) {
            this.isFromFavorites = false
            this.forceNextSwitchFromFavorites = false
        } else {
            this.isFromFavorites = true
            this.forceNextSwitchFromFavorites = true
        }
        val activePlaylistId = this.getActivePlaylistId()
        val currentUserId = SessionManager2.getInstance(this).getUserId()
        // Both ids must be known; otherwise no load is started and only the UI task runs.
        if (activePlaylistId != -1L && currentUserId != -1L) {
            this.runOnNavigatorExecutor(ChannelLoadTask2(this, groupId, database, currentUserId, activePlaylistId, currentChannelId))
        } else {
            Log.e("VideoPlayerActivity_TV", "loadInitialChannelsAndEpg: Invalid Playlist ID ($activePlaylistId) or User ID ($currentUserId).")
            this.runOnUiThread(TvUiTask(this, 7))
        }
    }

    fun attachPlayerListeners() {
        if (player == null) {
            return
        }
        getPlaybackHelper()
        val exoPlayer = player
        val eventHandler: AnalyticsEventListener?
        if (exoPlayer != null) {
            exoPlayer.addListener(PlayerEventListener(exoPlayer, this))
            eventHandler = AnalyticsEventListener(this)
            exoPlayer.addAnalyticsListener(eventHandler)
        } else {
            eventHandler = null
        }
        analyticsListener = eventHandler
        // The previous SurfaceFlowLogger is removed first, so repeated calls leave exactly one
        // attached.
        if (player != null) {
            if (analyticsListener2 != null) {
                player!!.removeAnalyticsListener(analyticsListener2!!)
            }
            analyticsListener2 = SurfaceFlowLogger(this)
            player!!.addAnalyticsListener(analyticsListener2!!)
        }
    }

    override fun getPlayer(): ExoPlayer? {
        return player
    }

    @JvmField var iconImageView: ImageView? = null

    @JvmField var epgProgressBar: ProgressBar? = null

    // --- UI State ---
    @JvmField var controlsLocked = false

    @JvmField var channelGridView: RecyclerView? = null

    @JvmField var channelAdapter4: DaySelectorAdapter? = null

    // ───────────────── Playback & playlist state ─────────────────
    @JvmField var playbackWatchdog: PlaybackWatchdog? = null

    @JvmField var channelSwitchRunnable: DelayedRunnable? = null

    @JvmField var categoryListView: RecyclerView? = null

    @JvmField var channelAdapter5: ProgramGuideAdapter2? = null

    @JvmField var launchedFromEpg = false

    /**
     * -1 marks that no search channel or group is selected.
     */
    @JvmField var searchChannelId: Int = -1

    @JvmField var searchGroupId: Long = -1L

    @JvmField var hasPlayedOnce = false

    @JvmField var isProgramListVisible = false

    @JvmField var isChannelLocked = false

    @JvmField var pendingAudioOffsetValue = 0L

    @JvmField var delayHandler3 = Handler(Looper.getMainLooper())

    @JvmField var liveHandler = Handler(Looper.getMainLooper())

    @JvmField var recoveryAttempts = 0

    @JvmField var isRestarting = false

    /**
     * Shows all three progress bars, passes null to each adapter and empties recentChannelIds
     * before the reload task is queued, so stale entries are not shown beside the new load.
     */
    fun resetPanels() {
        epgProgressBar?.visibility = View.VISIBLE
        categoryProgressBar?.visibility = View.VISIBLE
        channelProgressBar?.visibility = View.VISIBLE
        groupAdapter?.submitList(null)
        channelAdapter3?.submitList(null)
        recentChannelIds.clear()
        epgAdapter2?.submitList(null)
        runOnNavigatorExecutor(TvUiTask(this, 17))
    }

    /**
     * channelListView2 is stored even when the layout is missing; in that case nothing else is set
     * up.
     */
    fun setupProgramListLayout() {
        val programListLayout = findViewById<View>(R.id.programListLayout)
        channelListView2 = programListLayout
        if (programListLayout == null) return
        // Setup Day Selector RecyclerView
        channelGridView = programListLayout.findViewById(R.id.daySelectorRecyclerView)
        val daySelector = channelGridView
        // A missing day selector is only logged, while the program RecyclerView is force-unwrapped
        // below and throws if absent.
        if (daySelector == null) {
            Log.e("VideoPlayerActivity_TV", "Day Selector RecyclerView (daySelectorRecyclerView) not found!")
        } else {
            val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            daySelector.layoutManager = layoutManager
            // The day selector and the program adapter start from the same date, taken from
            // selectedDate.
            channelAdapter4 = DaySelectorAdapter(this, toLocalDate(selectedDate), this)
            daySelector.adapter = channelAdapter4
            daySelector.setOnKeyListener(KeyListener2(this, 2))
        }
        // Setup Program List RecyclerView (Vertical)
        categoryListView = programListLayout.findViewById(R.id.programRecyclerView)
        // Init new views
        subtitleTextView = programListLayout.findViewById(R.id.noProgramsMessage)
        loadingProgress = programListLayout.findViewById(R.id.programLoadingIndicator)
        channelNameView = programListLayout.findViewById(R.id.programChannelName)
        iconImageView = programListLayout.findViewById(R.id.programChannelLogo)
        val layoutManager2 = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        categoryListView!!.layoutManager = layoutManager2
        // The program adapter receives whatever currentChannel holds at setup time, which may be
        // null.
        channelAdapter5 = ProgramGuideAdapter2(this, toLocalDate(selectedDate), currentChannel)
        categoryListView!!.adapter = channelAdapter5
        // Click listener pour afficher la description de l'émission sélectionnée
        channelAdapter5?.setOnProgramClickListener(EpgPopupHelper(this))
        // Arrow keys navigation for program list
        categoryListView!!.setOnKeyListener(KeyListener2(this, layoutManager2))
    }

    /**
     * Posts to the player view's queue; when playerView is null no refresh is scheduled.
     */
    override fun refresh() {
        playerView?.post(TvUiTask(this, 21))
    }

    fun showAdvancedOptionsDialog() {
        try {
            // Any previous dialog is dismissed first, so at most one options dialog is open;
            // dialogHelper is replaced below.
            dialogHelper?.dismiss()
            isReturningFromBackground = false
            controlsLocked = false
            val builder = AlertDialog.Builder(this, R.style.CustomDialogTheme)
            val layout = layoutInflater.inflate(R.layout.dialog_player_advanced_options, null)
            // These switches are non-null types, so a layout missing one throws on first use; the
            // catch below then only logs it, and no dialog is shown.
            val switchAudioTunneling = layout.findViewById<Switch>(R.id.switch_audio_tunneling)!!
            val switchStreamFormat = layout.findViewById<Switch>(R.id.switch_stream_format)!!
            val switchDecoderReuse = layout.findViewById<Switch>(R.id.switch_decoder_reuse)!!
            val switchSoftAudio = layout.findViewById<Switch>(R.id.switch_audio_software)!!
            val switchSoftVideo = layout.findViewById<Switch>(R.id.switch_video_software)!!
            val switchHevc = layout.findViewById<Switch>(R.id.switch_disable_hevc_hw)!!
            val switchStrictIdr = layout.findViewById<Switch>(R.id.switch_strict_idr)!!
            val switchSurfaceWorkaround = layout.findViewById<Switch>(R.id.switch_surface_workaround)!!
            val switchNativeRes = layout.findViewById<Switch>(R.id.switch_native_resolution)!!
            val containerTunneling = layout.findViewById<View>(R.id.container_tunneling)
            val containerStreamFormat = layout.findViewById<View>(R.id.container_stream_format)
            val containerDecoderReuse = layout.findViewById<View>(R.id.container_decoder_reuse)
            val containerSoftAudio = layout.findViewById<View>(R.id.container_audio_software)
            val containerSoftVideo = layout.findViewById<View>(R.id.container_video_software)
            val containerHevc = layout.findViewById<View>(R.id.container_disable_hevc_hw)
            val containerStrictIdr = layout.findViewById<View>(R.id.container_strict_idr)
            val containerSurfaceWorkaround = layout.findViewById<View>(R.id.container_surface_workaround)
            val containerNativeRes = layout.findViewById<View>(R.id.container_native_resolution)
            val containerDiagnostics = layout.findViewById<View>(R.id.container_diagnostics)
            val containerHdrMode = layout.findViewById<View>(R.id.container_hdr_mode)
            val btnClose = layout.findViewById<Button>(R.id.btn_close)
            val tvTunnelingState = layout.findViewById<TextView>(R.id.text_tunneling_state)
            val tvStreamFormatState = layout.findViewById<TextView>(R.id.text_stream_format_state)
            val tvDecoderReuseState = layout.findViewById<TextView>(R.id.text_decoder_reuse_state)
            val tvSoftAudioState = layout.findViewById<TextView>(R.id.text_audio_software_state)
            val tvSoftVideoState = layout.findViewById<TextView>(R.id.text_video_software_state)
            val tvHevcState = layout.findViewById<TextView>(R.id.text_disable_hevc_hw_state)
            val tvStrictIdrState = layout.findViewById<TextView>(R.id.text_strict_idr_state)
            val tvSurfaceWorkaroundState = layout.findViewById<TextView>(R.id.text_surface_workaround_state)
            val tvNativeResState = layout.findViewById<TextView>(R.id.text_native_resolution_state)
            val tvDiagnosticsState = layout.findViewById<TextView>(R.id.text_diagnostics_state)
            val tvHdrModeState = layout.findViewById<TextView>(R.id.text_hdr_mode_state)
            val objectHolder = ObjectHolder.getInstance(this)
            val appPrefs = objectHolder.primary as SharedPreferences
            // Each option's state lives in a one-element array that is handed to its listener, so
            // the listener and this dialog share one mutable value after this method returns.
            val isTunnelingOn = booleanArrayOf(appPrefs.getBoolean("audio_tunneling_enabled", false))
            // Any delivery format other than "hls", including null, shows as TS.
            val isStreamFormatHls = booleanArrayOf(IptvUtils.getStreamDeliveryFormat(this) == "hls")
            // The key stores "disabled", so a checked switch and the active label mean decoder
            // reuse is off.
            val isDecoderReuseOn = booleanArrayOf(appPrefs.getBoolean("decoder_reuse_disabled", false))
            val isSoftAudioOn = booleanArrayOf(appPrefs.getBoolean("prefer_software_audio_decoders", false))
            val isSoftVideoOn = booleanArrayOf(appPrefs.getBoolean("prefer_software_video_decoders", false))
            val isHevcOn = booleanArrayOf(appPrefs.getBoolean("disable_hevc_hardware_decoders", false))
            val isStrictIdrOn = booleanArrayOf(appPrefs.getBoolean("strict_idr_start_enabled", false))
            // The surface workaround row counts as on when either the saved preference or this
            // flag is true, so the switch can show checked while the stored preference is still
            // false.
            val overlayForcesSurface = hasVisibleOverlay || DeviceQuirks.needsSurfaceSwitchWorkaround(this)
            val isSurfaceWorkaroundOn = booleanArrayOf(
                appPrefs.getBoolean("force_surface_workaround", false) || overlayForcesSurface
            )
            val isNativeResOn = booleanArrayOf(appPrefs.getBoolean(
                "native_resolution_enabled",
                false
            ))
            // HDR mode is an int choice rather than a switch, so its row cycles the value through
            // the click listener instead of toggling a switch.
            val hdrModeSelection = intArrayOf(appPrefs.getInt("hdr_mode_tv", 0))
            switchAudioTunneling.isChecked = isTunnelingOn.get(0)
            switchStreamFormat.isChecked = isStreamFormatHls.get(0)
            switchDecoderReuse.isChecked = isDecoderReuseOn.get(0)
            switchSoftAudio.isChecked = isSoftAudioOn.get(0)
            switchSoftVideo.isChecked = isSoftVideoOn.get(0)
            switchHevc.isChecked = isHevcOn.get(0)
            switchStrictIdr.isChecked = isStrictIdrOn.get(0)
            switchSurfaceWorkaround.isChecked = isSurfaceWorkaroundOn.get(0)
            switchNativeRes.isChecked = isNativeResOn.get(0)
            // The auto-resolution views are optional; the switch is nullable and its row is wired
            // only when both the row and the switch exist.
            val switchAutoRes =
                layout.findViewById<Switch>(R.id.switch_auto_resolution)
            val containerAutoRes =
                layout.findViewById<View>(R.id.container_auto_resolution)
            val tvAutoResState =
                layout.findViewById<TextView>(R.id.text_auto_resolution_state)
            // Read from ObjectHolder rather than straight from appPrefs like the other options.
            val isAutoResOn = booleanArrayOf(ObjectHolder.getInstance(this).isAutoResolutionEnabled())
            switchAutoRes?.isChecked = isAutoResOn.get(0)
            tvTunnelingState?.text = getString(
                if (isTunnelingOn[0]) R.string.advanced_option_state_active
                else R.string.advanced_option_state_inactive
            )
            tvStreamFormatState?.text = getString(
                if (isStreamFormatHls[0]) R.string.advanced_option_state_hls
                else R.string.advanced_option_state_ts
            )
            tvDecoderReuseState?.text = getString(
                if (isDecoderReuseOn[0]) R.string.advanced_option_state_active
                else R.string.advanced_option_state_inactive
            )
            tvSoftAudioState?.text = getString(
                if (isSoftAudioOn[0]) R.string.advanced_option_state_active
                else R.string.advanced_option_state_inactive
            )
            tvSoftVideoState?.text = getString(
                if (isSoftVideoOn[0]) R.string.advanced_option_state_active
                else R.string.advanced_option_state_inactive
            )
            tvHevcState?.text = getString(
                if (isHevcOn[0]) R.string.advanced_option_state_active
                else R.string.advanced_option_state_inactive
            )
            tvStrictIdrState?.text = getString(
                if (isStrictIdrOn[0]) R.string.advanced_option_state_active
                else R.string.advanced_option_state_inactive
            )
            // The label ORs overlayForcesSurface again, so it reads active whenever the flag
            // holds, whatever the array says.
            tvSurfaceWorkaroundState?.text = getString(
                if (isSurfaceWorkaroundOn[0] || overlayForcesSurface) R.string.advanced_option_state_active
                else R.string.advanced_option_state_inactive
            )
            tvNativeResState?.text = getString(
                if (isNativeResOn[0]) R.string.advanced_option_state_active
                else R.string.advanced_option_state_inactive
            )
            tvAutoResState?.text = getString(
                if (isAutoResOn[0]) R.string.advanced_option_state_active
                else R.string.advanced_option_state_inactive
            )
            tvHdrModeState?.text = getHdrModeLabel(hdrModeSelection[0])
            switchAudioTunneling.setOnCheckedChangeListener(
                AdvancedOptionsListener3(
                    this,
                    isTunnelingOn,
                    tvTunnelingState,
                    0
                )
            )
            switchStreamFormat.setOnCheckedChangeListener(
                AdvancedOptionsListener3(
                    this,
                    isStreamFormatHls,
                    tvStreamFormatState,
                    3
                )
            )
            switchDecoderReuse.setOnCheckedChangeListener(
                AdvancedOptionsListener(
                    this,
                    isDecoderReuseOn,
                    tvDecoderReuseState,
                    objectHolder,
                    0
                )
            )
            containerHdrMode?.setOnClickListener(ActionClickListener2(5, this, hdrModeSelection, objectHolder, tvHdrModeState))
            containerHdrMode?.setOnFocusChangeListener(FocusAnimationListener(25))
            switchSoftAudio.setOnCheckedChangeListener(
                AdvancedOptionsListener(
                    this,
                    isSoftAudioOn,
                    tvSoftAudioState,
                    objectHolder,
                    1
                )
            )
            switchSoftVideo.setOnCheckedChangeListener(
                AdvancedOptionsListener(
                    this,
                    isSoftVideoOn,
                    tvSoftVideoState,
                    objectHolder,
                    2
                )
            )
            switchHevc.setOnCheckedChangeListener(
                AdvancedOptionsListener(
                    this,
                    isHevcOn,
                    tvHevcState,
                    objectHolder,
                    3
                )
            )
            switchStrictIdr.setOnCheckedChangeListener(
                AdvancedOptionsListener(
                    this,
                    isStrictIdrOn,
                    tvStrictIdrState,
                    objectHolder,
                    4
                )
            )
            switchSurfaceWorkaround.setOnCheckedChangeListener(
                AdvancedOptionsListener2(
                    this,
                    isSurfaceWorkaroundOn,
                    tvSurfaceWorkaroundState,
                    overlayForcesSurface,
                    objectHolder
                )
            )
            switchNativeRes.setOnCheckedChangeListener(
                AdvancedOptionsListener3(
                    this,
                    isNativeResOn,
                    tvNativeResState,
                    1
                )
            )
            switchAutoRes?.setOnCheckedChangeListener(
                AdvancedOptionsListener3(
                    this,
                    isAutoResOn,
                    tvAutoResState,
                    2
                )
            )
            // Clicking a row toggles its switch, which in turn fires that switch's change listener
            // above.
            containerTunneling?.setOnClickListener(SwitchToggleClickListener(switchAudioTunneling, 0))
            containerTunneling?.setOnFocusChangeListener(FocusAnimationListener(11))
            containerStreamFormat?.setOnClickListener(SwitchToggleClickListener(switchStreamFormat, 1))
            containerStreamFormat?.setOnFocusChangeListener(FocusAnimationListener(12))
            containerDecoderReuse?.setOnClickListener(SwitchToggleClickListener(switchDecoderReuse, 2))
            containerDecoderReuse?.setOnFocusChangeListener(FocusAnimationListener(13))
            containerSoftAudio?.setOnClickListener(SwitchToggleClickListener(switchSoftAudio, 3))
            containerSoftAudio?.setOnFocusChangeListener(FocusAnimationListener(16))
            containerSoftVideo?.setOnClickListener(SwitchToggleClickListener(switchSoftVideo, 4))
            containerSoftVideo?.setOnFocusChangeListener(FocusAnimationListener(17))
            containerHevc?.setOnClickListener(SwitchToggleClickListener(switchHevc, 5))
            containerHevc?.setOnFocusChangeListener(FocusAnimationListener(18))
            containerStrictIdr?.setOnClickListener(SwitchToggleClickListener(switchStrictIdr, 6))
            containerStrictIdr?.setOnFocusChangeListener(FocusAnimationListener(19))
            containerSurfaceWorkaround?.setOnClickListener(SwitchToggleClickListener(switchSurfaceWorkaround, 7))
            containerSurfaceWorkaround?.setOnFocusChangeListener(FocusAnimationListener(20))
            containerNativeRes?.setOnClickListener(SwitchToggleClickListener(switchNativeRes, 8))
            containerNativeRes?.setOnFocusChangeListener(FocusAnimationListener(21))
            if (containerAutoRes != null && switchAutoRes != null) {
                containerAutoRes.setOnClickListener(SwitchToggleClickListener(switchAutoRes, 9))
                containerAutoRes.setOnFocusChangeListener(FocusAnimationListener(22))
            }
            containerDiagnostics?.setOnClickListener(PlayerClickListener(this, 0))
            containerDiagnostics?.setOnFocusChangeListener(FocusAnimationListener(23))
            tvDiagnosticsState?.text = getString(R.string.advanced_option_state_view)
            val dialog = builder.setView(
                layout
            ).create()
            // Stored before show() so the next call to this method can dismiss it.
            dialogHelper = dialog
            btnClose?.setOnClickListener(ActionClickListener3(this, dialog, 11))
            btnClose?.setOnFocusChangeListener(FocusAnimationListener(24))
            dialog.setOnDismissListener(
                DialogDismissListener2(
                    this,
                    dialog,
                    2
                )
            )
            dialog.setOnShowListener(
                DialogShowListener2(
                    containerTunneling,
                    switchAudioTunneling,
                    3
                )
            )
            dialog.show()
        } catch (e: Exception) {
            Log.e("VideoPlayerActivity_TV", "Erreur lors de l'affichage des options avancées du lecteur", e)
        }
    }

    fun loadProgramsForChannel(channel: ChaineTVEntity?, selectedDate: ProgramDate?) {
        // Si channel est null, on affiche un message clair et sûr
        if (channel == null) {
            Log.w("VideoPlayerActivity_TV", "loadProgramsForChannel requested with null channel for date $selectedDate")
            subtitleTextView?.let { stv ->
                stv.text = getString(R.string.text_erreur_interne_chaine_invalide)
                stv.visibility = View.VISIBLE
            }
            categoryListView?.visibility = View.GONE
            loadingProgress?.visibility = View.GONE
            // Clear any stale entries in the program adapter for safety
            channelAdapter5?.updateSchedule(ArrayList<EpgProgram>(), null)
            return
        }
        // S'assurer qu'on ne manipule pas un adapteur null
        if (channelAdapter5 == null) {
            Log.e("VideoPlayerActivity_TV", "loadProgramsForChannel: programListAdapter is null! Cannot proceed for channel " + channel.displayName + " on date " + selectedDate)
            subtitleTextView?.let { stv ->
                stv.text = getString(R.string.text_erreur_interne_adaptateur_manquant)
                stv.visibility = View.VISIBLE
            }
            categoryListView?.visibility = View.GONE
            loadingProgress?.visibility = View.GONE
            return
        }
        // Mémorise la chaîne demandée.
        currentChannel = channel
        // Failures in bindChannelInfo are swallowed so the name, logo and loading state below are
        // still updated.
        try { bindChannelInfo(channel) } catch (e: Exception) {}
        channelNameView?.let { cn -> cn.text = getChannelName(channel) }
        iconImageView?.let { iv ->
            if (channel.logoUrl != null) {
                Glide.with(iv)
                    .load(channel.logoUrl)
                    .error(R.drawable.ic_channels).into(iv)
            } else {
                iv.setImageResource(R.drawable.ic_channels)
            }
        }
        // Only the loading indicator stays visible while the background load runs; the message and
        // list stay hidden.
        loadingProgress?.visibility = View.VISIBLE
        subtitleTextView?.visibility = View.GONE
        categoryListView?.visibility = View.GONE

        // The date is forced non-null here, while only a null channel is handled above; a null
        // date throws after currentChannel and the header have already been updated.
        val isToday = selectedDate!!.equals(ProgramDate.now(TimeZoneGuard.systemZone(this)))

        runOnBackgroundExecutor(androidx.fragment.app.h_2(
            this, channel, selectedDate, isToday
        ))
    }

    /**
     * While a channel change is in progress, any pending switch runnable is removed before a new
     * one is posted, so at most one is queued; it fires 60 000 ms (60 s) later.
     */
    override fun attach() {
        if (isChannelChanging) {
            channelSwitchRunnable?.let { liveHandler.removeCallbacks(it) }
            channelSwitchRunnable = DelayedRunnable(this, 3)
            liveHandler.postDelayed(channelSwitchRunnable!!, 60_000L)
        }
    }

    /**
     * Hides the controller and overlays, cancels pending UI and channel-switch callbacks, and
     * resets activeTab to 0.
     */
    override fun detach() {
        hideAllOverlays()
        playerView?.let { pv ->
            pv.hideController()
            pv.setUseController(false)
            pv.clearFocus()
        }
        controlsOverlay?.let { co ->
            co.clearAnimation()
            co.visibility = View.GONE
        }
        hideControllerRunnable?.let { uiHandler?.removeCallbacks(it) }
        channelSwitchRunnable?.let { liveHandler.removeCallbacks(it); channelSwitchRunnable = null }
        currentFocus?.clearFocus()
        // The channel-change overlay is hidden only if a change was in progress; the flag is
        // cleared so a later attach() does not reschedule the switch runnable.
        if (isChannelChanging) {
            isChannelChanging = false
            overlayView?.let { ov ->
                ov.clearAnimation()
                ov.visibility = View.GONE
            }
        }
        channelGridView?.clearFocus()
        channelListView?.clearFocus()
        channelsRecyclerView?.clearFocus()
        epgRecyclerView?.clearFocus()
        activeTab = 0
    }

    /**
     * Pending callbacks are removed before releasePlayer() so none of them runs against a released
     * player.
     */
    fun exitApp() {
        isChannelLocked = false
        isEpgVisible = true
        longPressRunnable?.let { delayHandler.removeCallbacks(it) }
        Log.i("VideoPlayerActivity_TV", "[BackPress] Appui long détecté sans panneau visible, fermeture de l'application.")
        pendingRunnable?.let { hideHandler.removeCallbacks(it) }
        releasePlayer2()
        // finishAffinity() closes every activity in the task, then finishAndRemoveTask() drops the
        // task; any failure is only logged.
        try {
            finishAffinity()
            finishAndRemoveTask()
        } catch (e: Exception) {
            Log.w("VideoPlayerActivity_TV", "finishAffinity/finishAndRemoveTask a échoué pendant la fermeture par appui long", e)
        }
    }

    fun showAudioOffsetDialog() {
        // With passthrough active no offset can be applied, so a message is shown and the dialog
        // never opens.
        if (passthroughActive) {
            i_2.t(
                this,
                R.string.audio_passthrough_offset_unavailable,
                this,
                1
            )
            return
        }
        val db = AlertDialog.Builder(this)
        db.setTitle(getString(R.string.dialog_decalage_audio))
        val layout = layoutInflater.inflate(R.layout.dialog_audio_offset, null)
        val tvValue = layout.findViewById<TextView>(R.id.textAudioOffsetValue)
        val btnDec = layout.findViewById<Button>(R.id.btnDecrease)!!
        val btnReset = layout.findViewById<Button>(R.id.btnReset)!!
        val btnInc = layout.findViewById<Button>(R.id.btnIncrease)!!
        val btnApply = layout.findViewById<Button>(R.id.btnApply)!!
        // After initialization the dialog starts from pendingAudioOffsetValue instead of audioOffsetMs;
        // both pass through clampSeekOffset.
        val currentOffset = clampOffset(if (initialized) pendingAudioOffsetValue else audioOffsetMs)
        setOffsetText(tvValue!!, currentOffset)
        // A single shared value edited by the three buttons and the key listener, then read by
        // Apply.
        val offsets = longArrayOf(currentOffset)
        btnDec.setOnClickListener(SeekClickListener(this, offsets, tvValue, 0))
        btnInc.setOnClickListener(SeekClickListener(this, offsets, tvValue, 1))
        btnReset.setOnClickListener(SeekClickListener(this, offsets, tvValue, 2))
        // Navigation au focus entre les boutons
        btnDec.nextFocusRightId = R.id.btnReset
        btnReset.nextFocusLeftId = R.id.btnDecrease
        btnReset.nextFocusRightId = R.id.btnIncrease
        btnInc.nextFocusLeftId = R.id.btnReset
        btnInc.nextFocusRightId = R.id.btnApply
        btnApply.nextFocusLeftId = R.id.btnIncrease
        // Focus de départ sur RESET
        btnReset.requestFocus()
        db.setView(layout)
        val dialog = db.create()
        btnApply.setOnClickListener(MultiActionClickListener(this, offsets, dialog, 10))
        dialog.setOnKeyListener(AudioOffsetKeyListener(this, offsets, dialog))
        dialog.show()
    }

    fun showChannelNavigator() {
        IptvUtils.showIntegratedPremiumOverlay(
            this,
            getString(R.string.premium_channel_navigator),
            ChannelBrowserCallbacks(this)
        )
    }

    @JvmField var scheduledExecutor: ScheduledExecutorService? = null

    @JvmField var surfaceFlowLogger: SurfaceFlowLogger? = null

    @JvmField var longPressRunnable: TvUiTask? = null

    @JvmField var lastChannelName: String? = null

    @JvmField var statsTextView: TextView? = null

    @JvmField var controllerCountdown: Dialog? = null

    /**
     * This value is Long.MIN_VALUE + 1, the same value as Media3's C.TIME_UNSET.
     */
    @JvmField var pendingTimeOffset: Long = -9223372036854775807L

    // downTime du BACK dont le KeyUp doit être avalé, -1 sinon
    @JvmField var isSwitching: Long = -1L

    @JvmField val catchupHandler = Handler(Looper.getMainLooper())

    /**
     * -1 means no key currently has a long press armed.
     */
    @JvmField var pendingChannelKeyCode = -1

    // Passe à true quand l'action de long press a été exécutée
    @JvmField var controlsHidden = false

    @JvmField var groupSession: ViewActionTask? = null

    /**
     * Keys are routed by the first matching state: modal or popup, BACK, remote bindings, history,
     * navigator, info panel, program panel, audio track, visible controller, and finally the
     * global channel and D-pad handling. Whatever is not consumed goes to the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        var result = true
        // An open modal or popup receives every key through the default dispatch, before any
        // player handling.
        if (IptvUtils.isPremiumDialogShowing()) {
            return super.dispatchKeyEvent(event)
        }
        if (IptvUtils.hasPremiumOverlay()) {
            return super.dispatchKeyEvent(event)
        }
        var handled = false
        // Key code 4 is KEYCODE_BACK. Action 0 is ACTION_DOWN and 1 is ACTION_UP; the same raw
        // values are used throughout.
        val isBackKey = event.keyCode == 4

        // 1.1 Interception des événements de KeyUp suivants un long press
        if (isBackKey) {
            val downTime = event.downTime
            // isSwitching holds the downTime of a BACK press already used by a long press. Only
            // events with that same downTime are swallowed, and a fresh BACK KeyDown clears the
            // mark.
            val consumedDownTime = this.isSwitching
            if (consumedDownTime != -1L) {
                if (downTime == consumedDownTime) {
                    // Si c'est le KeyUp qui correspond au KeyDown interrompu par le long press, on l'avale.
                    if (event.action == 1) {
                        this.isSwitching = -1L
                    }
                    return true
                }
                // Un nouveau KeyDown réinitialise l'état d'interruption.
                if (event.action == 0 && event.repeatCount == 0) {
                    this.isSwitching = -1L
                }
            }
        }

        // 1. Gestion de la touche BACK avec basculement d'état (Menu vs Plein Écran)
        if (isBackKey) {
            // On the first BACK KeyDown a long-press timer is armed, but only when no panel is
            // open. The later auto-repeats, while still locked and with no panel open, call
            // onLongPressStart. isEpgVisible then marks that the held BACK was used, so its KeyUp
            // is consumed instead of closing anything.
            if (event.action == 0) {
                if (event.repeatCount == 0) {
                    val overlayVisible = hasVisibleOverlay()
                    // On verrouille uniquement si aucun panneau n'est déjà ouvert
                    isChannelLocked = !overlayVisible
                    isEpgVisible = false
                    if (!overlayVisible) {
                        if (longPressRunnable == null) {
                            longPressRunnable = TvUiTask(this, 10)
                        }
                        delayHandler.removeCallbacks(this.longPressRunnable!!)
                        delayHandler.postDelayed(longPressRunnable!!, ViewConfiguration.getLongPressTimeout().toLong())
                    } else {
                        longPressRunnable?.let { delayHandler.removeCallbacks(it) }
                    }
                    return true
                }
                if (isChannelLocked && !hasVisibleOverlay()) {
                    onLongPressStart()
                    isEpgVisible = true
                }
                return true
            }
            if (event.action == 1) {
                if (isEpgVisible) {
                    isEpgVisible = false
                    longPressRunnable?.let { delayHandler.removeCallbacks(it) }
                    return true
                }

                // BACK SIMPLE : Nettoyage et fermeture du panneau ouvert
                longPressRunnable?.let { delayHandler.removeCallbacks(it) }

                // BACK closes one layer per press, in this priority: countdown dialog, history,
                // navigator, info panel, then the channel list. With nothing open, the activity's
                // own back handling runs.
                val active = controllerCountdown

                if (active != null && active.isShowing) {
                    active.dismiss()
                } else if (controlsLocked) {
                    hideProgressOverlay()
                    playerView?.setUseController(false)
                } else if (isChannelChanging) {
                    resetPlaybackState()
                } else if (controllerLocked) {
                    hideProgramInfo()
                    playerView?.setUseController(false)
                } else {
                    if (!inEpgMode) {
                        onBackPressed()
                        return true
                    }
                    hideChannelList()
                    playerView?.setUseController(false)
                }
                return true
            }
        }

        val isAnyControllerVisible = playerView?.isControllerFullyVisible == true

        val isProgramPanelFocused =
            inEpgMode &&
                    (channelGridView?.hasFocus() == true || categoryListView?.hasFocus() == true || channelListView?.findFocus() != null)
        val isNavigatorVisible = isChannelChanging

        // --- Gestion de la touche KeyDown ---
        if (event.action == 0) {
            android.util.Log.d(
                "VideoPlayerActivity_TV",
                "dispatchKeyEvent: KeyDown Event Received - KeyCode=${event.keyCode}, RepeatCount=${event.repeatCount}"
            )

            // Remote bindings are consulted only on the first press. A binding that reports itself
            // unhandled lets the key continue through the state checks below.
            if (event.repeatCount == 0) { // Seulement la première pression
                val command = KeyCode.fromCode(event.keyCode)?.let { KeyBindings.keyMapFor(this)[it] }
                if (command != null && handleRemoteAction(command)) {
                    return true
                }
            }
            Log.d(
                "VideoPlayerActivity_TV",
                StringBuilder("dispatchKeyEvent: Current State - isHistoryVisible=").append(
                    controlsLocked
                ).append(", isNavigatorVisible=").append(isNavigatorVisible).append(
                    ", isInfoVisible="
                ).append(controllerLocked).append(", isProgramListVisible=").append(inEpgMode).append(
                    ", isProgramPanelFocused="
                ).append(isProgramPanelFocused).append(", controlsVisible=").append(
                    isAnyControllerVisible
                ).append(", activeNavColumn=").append(this.activeTab).toString()
            )

            if (this.controlsLocked) {
                val keyCode1 = event.keyCode
                // While history is shown, only BACK and UP close it; every other key goes to the
                // default dispatch.
                if (keyCode1 != 4 && keyCode1 != 19) {
                    return super.dispatchKeyEvent(event)
                }
                hideProgressOverlay()
                playerView?.setUseController(false)
                return true
            }

            // Navigateur de chaînes isolé
            if (isNavigatorVisible) {
                val keyCode1 = event.keyCode
                // Inside the navigator, UP/DOWN leave the run block and return false, so the move
                // is left to default focus handling. LEFT/RIGHT step activeTab within 0..2 and
                // stop at the ends.
                if (keyCode1 != 4) { // 4=BACK
                    run keyCode@{
                        if (keyCode1 != 66) { // 66=ENTER
                            when (keyCode1) {
                                19, 20 -> return@keyCode // 19=UP, 20=DOWN

                                21 -> { // 21=LEFT
                                    if (this.activeTab == 1) {
                                        this.activeTab = 0; selectTab(0, false)
                                        return result
                                    }
                                    if (activeTab == 2) {
                                        activeTab = 1; selectTab(1, false)
                                    }
                                    return result
                                }

                                22 -> { // 22=RIGHT
                                    if (activeTab == 0) {
                                        activeTab = 1; selectTab(1, true)
                                        return result
                                    }
                                    if (activeTab == 1) {
                                        activeTab = 2; selectTab(2, true)
                                    }
                                    return result
                                }

                                23 -> {
                                }

                                else -> return super.dispatchKeyEvent(event) // autres touches
                            }
                        }
                        // Held CENTER/ENTER repeats are consumed without selecting again.
                        if (event.action == 0 && event.repeatCount > 0) {
                            return result
                        }
                        if (event.action == 0) {
                            selectFocusedItem()
                            return result
                        }
                    }
                    result = false
                } else {
                    resetPlaybackState()
                }
                return result
            }

            // Gestion des commandes si le panneau d'information est exclusivement visible
            if (this.controllerLocked) {
                val keyCode3 = event.keyCode
                // In the info panel, BACK, LEFT and RIGHT all close it; other keys use the default
                // dispatch.
                if (keyCode3 != 4 && keyCode3 != 21) {
                    if (keyCode3 != 22) {
                        result = super.dispatchKeyEvent(event)
                    } else {
                        hideProgramInfo()
                        playerView?.setUseController(false)
                    }
                } else {
                    hideProgramInfo()
                    playerView?.setUseController(false)
                }
                return result
            }

            // --- 2. GESTION DES COMMANDES DU PANNEAU DE PROGRAMME (LISTE PROGRAMME + DATE) ---
            if (isProgramPanelFocused) {
                if (event.keyCode != 4) {
                    if (event.action == 0) {
                        // Navigation dans la liste des dates (LEFT/RIGHT)
                        if (event.keyCode == 21 || event.keyCode == 22) {
                            val adapter = this.channelAdapter4
                            if (adapter != null) {
                                val currentSelectedLocalDate: LocalDate? = toLocalDate(this.selectedDate)
                                val currentDates = adapter.currentList
                                val mCurrentIndex: Int = adapter.indexOfDate(currentSelectedLocalDate)

                                // If the selected date is not in the day list, the key is consumed
                                // and nothing changes.
                                if (mCurrentIndex == -1) {
                                    Log.w(
                                        "VideoPlayerActivity_TV",
                                        "dispatchKeyEvent: Date actuelle ($currentSelectedLocalDate) non trouvée dans daySelectorAdapter!"
                                    )
                                    return true
                                }

                                // Clamped at both ends. With 7 dates and index 6, RIGHT keeps 6,
                                // and the key then only moves focus back to the program list.
                                val newIndex = if (event.keyCode == 22 && mCurrentIndex < currentDates.size - 1) {
                                    mCurrentIndex + 1
                                } else if (event.keyCode == 21 && mCurrentIndex > 0) {
                                    mCurrentIndex - 1
                                } else {
                                    mCurrentIndex
                                }

                                if (newIndex != mCurrentIndex) {
                                    val newLocalDateToSelect = currentDates[newIndex]
                                    adapter.setSelectedDate(newLocalDateToSelect)
                                    // selectedDate is rebuilt from the LocalDate fields and
                                    // becomes null if the list entry is null.
                                    this.selectedDate = newLocalDateToSelect?.let {
                                        ProgramDate.of(it.year, it.monthValue, it.dayOfMonth)
                                    }

                                    channelGridView?.smoothScrollToPosition(newIndex)
                                    this.currentChannel?.let {
                                        loadProgramsForChannel(it, this.selectedDate)
                                    }

                                    val categoryList = categoryListView
                                    if (categoryList != null) {
                                        categoryList.requestFocus()
                                        // Focus is requested first and the task is posted 200 ms
                                        // later, so it runs after the list has had time to take
                                        // focus.
                                        categoryList.postDelayed(ViewActionTask(this, newLocalDateToSelect, 24), 200L)
                                    }
                                    return true
                                }
                            }
                            categoryListView?.requestFocus()
                            return true
                        }
                        // Clic sur l'élément focalisé de la liste des programmes (CENTER/ENTER)
                        if (event.keyCode == 23 || event.keyCode == 66) {
                            val programList = this.categoryListView
                            if (programList != null) {
                                val focusedChild = programList.focusedChild
                                if (focusedChild != null) {
                                    focusedChild.performClick()
                                    return true
                                }
                                Log.w(
                                    "VideoPlayerActivity_TV",
                                    "dispatchKeyEvent (ProgramPanelFocused): No focused child in programRecyclerView."
                                )
                            } else {
                                Log.w(
                                    "VideoPlayerActivity_TV",
                                    "dispatchKeyEvent (ProgramPanelFocused): programRecyclerView is null."
                                )
                            }
                        }
                    }
                    // Returning false here, not calling super, leaves focus movement inside the
                    // RecyclerView to the default handling.
                    return false // Permet la navigation par défaut dans le RecyclerView
                }
                hideChannelList()
                playerView?.setUseController(false)
                return true
            }

            val controller = this.controllerCountdown
            if (controller != null && controller.isShowing) {
                if (event.action == 0 && event.keyCode == 4) {
                    this.controllerCountdown?.dismiss()
                    return true
                }
            }

            // When passthrough is active the offset cannot be applied, so only a message is shown.
            if (event.repeatCount == 0 && event.keyCode == KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK) {
                if (passthroughActive) {
                    i_2.t(this, R.string.audio_passthrough_offset_unavailable, this, 0)
                } else {
                    showControls()
                    showAudioOffsetDialog()
                }
                return true
            }

            if (isAnyControllerVisible && !isProgramPanelFocused) {
                scheduleAutoHide()
                val focused = currentFocus
                val focusedId = focused?.id ?: -1

                android.util.Log.d(
                    "VideoPlayerActivity_TV",
                    "Focus sur contrôle: ID=${if (focused != null) focused.id else "null"}, Class: ${focused?.javaClass?.simpleName ?: "null"}"
                )

                val keyCode1 = event.keyCode
                if (keyCode1 != 4) {
                    // DOWN on the seek bar stays a normal key. Anywhere else on the controller it
                    // hides the controller and opens channel history only after the premium check.
                    if (keyCode1 != 20 || focusedId == R.id.exo_progress) {
                        result = super.dispatchKeyEvent(event)
                    } else {
                        // Bas : cache le contrôleur puis vérifie le statut Premium avant d'afficher l'historique.
                        playerView?.hideController()
                        playerView?.setUseController(false)
                        IptvUtils.showIntegratedPremiumOverlay(
                            this,
                            getString(R.string.premium_channel_history),
                            PremiumAccessListener(this, 1)
                        )
                    }
                } else {
                    playerView?.hideController()
                    playerView?.setUseController(false)
                    // The pending auto-hide is removed so it cannot act on a controller that is
                    // already closed.
                    this.hideControllerRunnable?.let { uiHandler?.removeCallbacks(it) }
                    overlayView?.visibility = View.GONE
                }
                return result
            }
        }

        // --- GESTION GLOBALE (aucun panneau ni contrôleur visible) ---
        val isInfoVisible = this.controllerLocked
        val isHistoryVisible = this.controlsLocked
        run keyResolved@{
            if (!isProgramPanelFocused && !isAnyControllerVisible && !isInfoVisible && !isHistoryVisible && !isNavigatorVisible) {
                val controller = this.controllerCountdown
                if (controller == null || !controller.isShowing) {
                    val isKeyDown = event.action == 0
                    // Détection du maintien (repeat ou long press)
                    val isRepeat = isKeyDown && (event.repeatCount > 0 || event.isLongPress)
                    val keyCode = event.keyCode
                    run consumed@{
                        // Capture les touches D-PAD et CHANNEL UP/DOWN
                        if (keyCode == 19 || keyCode == 20 || keyCode == 21 || keyCode == 22 || keyCode == 166 || keyCode == 167) {
                            // The true form gives the long-press binding and the false form the
                            // tap binding. When a long-press binding exists, the tap binding is
                            // held back until KeyUp so that one press never runs both.
                            val action = KeyAction.fromCode(keyCode, true)
                            val action6 = action?.let { KeyBindings.actionMapFor(this)[it] }
                            val downAction = KeyAction.fromCode(keyCode, false)
                            val command2 = downAction?.let { KeyBindings.actionMapFor(this)[it] }

                            // Only the first KeyDown arms the timer. With no long-press binding,
                            // the tap binding runs at once on KeyDown and the event is resolved
                            // through its result.
                            if (isKeyDown && event.repeatCount == 0) {
                                // Premier appui : on programme l'action de long press
                                if (action6 != null) {
                                    cancelPendingSeek()
                                    pendingChannelKeyCode = keyCode
                                    controlsHidden = false
                                    val task = ViewActionTask(this, action6, 26)
                                    groupSession = task
                                    controlsHandler.postDelayed(
                                        task,
                                        ViewConfiguration.getLongPressTimeout().toLong()
                                    )
                                    return@consumed
                                }
                                if (command2 != null) {
                                    handled = handleRemoteAction(command2)
                                    return@keyResolved
                                }
                            }
                            // Auto-repeats of the armed key are swallowed so the long-press timer
                            // alone decides.
                            if (isKeyDown && keyCode == pendingChannelKeyCode) {
                                return@consumed
                            }
                            // controlsHidden must be read before cancelPendingSeek, since the
                            // long-press outcome is only known from the state left by the task.
                            if (event.action == 1 && keyCode == pendingChannelKeyCode) {
                                // 1. Vérifier si le Long Press a été la commande exécutée
                                val sessionAction = controlsHidden
                                // 2. Arrêter le Long Press et nettoyer l'état
                                cancelPendingSeek()
                                if (sessionAction) {
                                    // L'action longue a été déclenchée. On avale l'événement Up.
                                    return@consumed
                                }
                                // Sinon, exécuter l'action "simple tap" (KeyUp)
                                val tapHandled = if (command2 != null) handleRemoteAction(command2) else false
                                if (!tapHandled) {
                                    // Unbound defaults: UP/CHANNEL_UP go to the next channel,
                                    // DOWN/CHANNEL_DOWN to the previous one, LEFT opens program
                                    // info and RIGHT opens the programs list.
                                    when (keyCode) {
                                        166 -> switchToNextChannel()
                                        167 -> switchToPreviousChannel()
                                        19 -> switchToNextChannel()
                                        20 -> switchToPreviousChannel()
                                        21 -> showProgramInfoPremiumDialog()
                                        22 -> showProgramsPremiumDialog()
                                        else -> return@keyResolved
                                    }
                                    return@consumed
                                }
                                handled = tapHandled
                                return@keyResolved
                            }
                            // Without an armed long press the KeyDown has already acted; its KeyUp
                            // is consumed so that one press zaps once.
                            if (!isKeyDown) {
                                return@consumed
                            }
                        }

                        // --- GESTION STANDARDISÉE DE ENTER & CHANGEMENT DE CHAÎNE ---
                        val requestedAction = KeyAction.fromCode(event.keyCode, isRepeat)
                        val resolvedCommand = requestedAction?.let { KeyBindings.actionMapFor(this)[it] }

                        // Falls through to the default key table unless a bound command already
                        // ran on this KeyDown. A first ENTER_PRIMARY press is never dispatched
                        // here, so it always reaches the tap counter below. A non-repeat D-pad
                        // action with no bound command skips the defaults but is still consumed.
                        if ((!isKeyDown || resolvedCommand == null || !isRepeat && requestedAction == KeyAction.ENTER_PRIMARY || !handleRemoteAction(resolvedCommand)) &&
                            (isRepeat || requestedAction == null || resolvedCommand != null ||
                                    requestedAction != KeyAction.DPAD_UP && requestedAction != KeyAction.DPAD_DOWN &&
                                    requestedAction != KeyAction.DPAD_LEFT && requestedAction != KeyAction.DPAD_RIGHT)
                        ) {
                            val keyCode2 = event.keyCode
                            if (keyCode2 != 4) {
                                if (keyCode2 != 66) {
                                    when (keyCode2) {
                                        166 -> {
                                            switchToNextChannel()
                                            return@consumed
                                        }

                                        167 -> {
                                            switchToPreviousChannel()
                                            return@consumed
                                        }

                                        19 -> {
                                            switchToNextChannel()
                                            return@consumed
                                        }

                                        20 -> {
                                            switchToPreviousChannel()
                                            return@consumed
                                        }

                                        21 -> {
                                            showProgramInfoPremiumDialog()
                                            return@consumed
                                        }

                                        22 -> {
                                            showProgramsPremiumDialog()
                                            return@consumed
                                        }

                                        23 -> {
                                        }

                                        else -> return@keyResolved
                                    }
                                }
                                // ENTER / CENTER : comptage des appuis rapprochés (double-clic)
                                if (event.action == 0) {
                                    val currentTime = System.currentTimeMillis()
                                    val tapCount = this.retryCount
                                    // tapCount != 0 means a series is still counting. The series
                                    // only grows while the tap stays within 500 ms of its first
                                    // tap.
                                    if (tapCount != 0 && currentTime - lastEpgRefreshMs <= 500L) {
                                        this.retryCount = tapCount + 1
                                    } else {
                                        val previousTask = this.pendingChannel
                                        val handler = this.catchupHandler
                                        if (previousTask != null) {
                                            handler.removeCallbacks(previousTask)
                                        }
                                        this.lastEpgRefreshMs = currentTime
                                        this.retryCount = 1
                                        val task = TvUiTask(this, 16)
                                        this.pendingChannel = task
                                        handler.postDelayed(task, 500L)
                                    }
                                } else if (event.action == 1) {
                                    // ENTER/CENTER KeyUp is not consumed and goes to the default
                                    // dispatch.
                                    return@keyResolved
                                }
                            } else {
                                onBackPressed()
                            }
                        }
                    }
                    handled = true
                } else {
                    // Any open dialog or panel cancels a pending long press or seek, so it cannot
                    // fire behind it.
                    cancelPendingSeek()
                }
            } else {
                cancelPendingSeek()
            }
        }

        if (handled) return true

        // Appel à super uniquement si l'événement n'a pas été consommé
        return super.dispatchKeyEvent(event)
    }

    fun hideConnectionStatus() {
        val view = connectionStatusView ?: return
        if (view.visibility != View.VISIBLE) {
            return
        }

        // The running animation is cancelled first, so an earlier fade and its end action do not
        // overlap this 160 ms fade.
        view.animate()
            .cancel()
        view.animate()
            .alpha(0f)
            .setDuration(160L)
            .withEndAction(TvUiTask(this, 18))
            .start()
    }

    /**
     * Runs at most once while isFullscreen stays true. It returns false when passthrough is
     * already off, and true only when it turned passthrough off and restarted the player.
     */
    fun disablePassthroughForMpeg(codecLabel: String): Boolean {
        if (!passthroughActive || isFullscreen) {
            return false
        }
        // Auto-disable for MPEG layers
        isFullscreen = true
        val holder = ObjectHolder.getInstance(this@VideoPlayerActivity_TV)
        // The disabled setting is stored before the restart, so the player comes back without
        // passthrough.
        holder.setAudioPassthroughEnabled(false)
        audioFlagEnabled = false
        passthroughActive = false
        Log.i("VideoPlayerActivity_TV", "Audio passthrough disabled for MPEG Layer tracks ($codecLabel)")
        restartPlayerForPassthrough()
        return true
    }

    /**
     * The video controller is closed first, so the channel overlay is the only UI shown.
     */
    fun showChannelOverlay(channel: ChaineTVEntity) {
        // Ferme le contrôleur vidéo s'il est encore ouvert
        val player = playerView
        if (player != null) {
            player.hideController()
            player.useController = false
        }

        hideAllOverlays()

        val overlay: View? = overlayView
        if (overlay != null) {
            val titleView: TextView? = errorTextView
            if (titleView != null) {
                val formattedTitle = getChannelName(channel)
                titleView.text = formattedTitle
                titleView.visibility = View.VISIBLE
            }

            updateClock()
            val clock: TextView? = clockText
            if (clock != null) {
                clock.visibility = View.VISIBLE
            }

            this.runOnBackgroundExecutor(ChannelSwitchTask(this, channel, 3))

            // Any running animation is cleared before the view is made visible, so an earlier fade
            // cannot hide it again.
            overlay.clearAnimation()

            overlay.visibility = View.VISIBLE

            revealOverlay()
        }

        // scheduleAutoHide runs even when overlayView is null.
        scheduleAutoHide()
    }

    /**
     * This blocks the calling thread until the IO work finishes. A null channel, a playlist id of
     * -1 or a loading exception all give an empty or partial list, never null.
     */
    fun fetchProgramsForChannel(channel: ChaineTVEntity?, date: ProgramDate?): ArrayList<EpgProgram> {
        val programs = ArrayList<EpgProgram>()

        if (channel == null) {
            Log.w("VideoPlayerActivity_TV", "fetchProgramsForChannel called with null channel for date $date")
            return programs
        }

        val playlistId = getActivePlaylistId()
        if (playlistId == -1L) return programs

        try {
            val startMillis = resolveStartPosition(channel)
            // The programmes of the chosen day (in the guide's zone) for the channel.
            val zone = IptvUtils.getTvTimeFormatter(this)
            val dayStart = date!!.atStartOfDay(zone).toInstant().toEpochMilli()
            val dayEnd = date.plusDays(1L).atStartOfDay(zone).toInstant().toEpochMilli()
            val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault())
            val epgProgramsResult: List<EpgProgram>? = runBlocking(Dispatchers.IO) {
                AppDatabase.getInstance(this@VideoPlayerActivity_TV)!!.getEpgDao()
                    .getProgramsForChannel(playlistId, channel.tvgId ?: channel.id.toString())
                    .mapNotNull { p ->
                        val start = runCatching { format.parse(p.start)?.time }.getOrNull() ?: return@mapNotNull null
                        val stop = runCatching { format.parse(p.stop)?.time }.getOrNull() ?: return@mapNotNull null
                        if (stop <= dayStart || start >= dayEnd) null
                        else EpgProgram(p.id.toString(), p.title, p.desc, start, stop, false)
                    }
            }
            if (epgProgramsResult != null) {
                programs.addAll(epgProgramsResult)
            }
        } catch (e: Exception) {
            Log.e("VideoPlayerActivity_TV", "fetchProgramsForChannel: unable to load programs via shared provider", e)
        }

        val now = System.currentTimeMillis()
        var foundCurrent = false

        // 1. Première passe : ne garder qu'une seule émission marquée isCurrent
        for (program in programs) {
            if (program.isCurrent) {
                if (!foundCurrent) {
                    foundCurrent = true
                } else {
                    program.isCurrent = false
                }
            }
        }

        // 2. Si rien n'est marqué current mais qu'on est aujourd'hui, trouver la plus proche de 'now'
        if (!foundCurrent && programs.isNotEmpty()) {
            val today = ProgramDate.now(TimeZoneGuard.systemZone(this))
            if (date == today) {
                var closestProgram: EpgProgram? = null
                var minDiff = Long.MAX_VALUE
                for (program in programs) {
                    val startDiff = abs(program.startMs - now)
                    val endDiff = abs(program.endMs - now)
                    val currentProgramDiff = min(startDiff, endDiff)
                    if (currentProgramDiff < minDiff) {
                        minDiff = currentProgramDiff
                        closestProgram = program
                    }
                }
                if (closestProgram != null) {
                    closestProgram.isCurrent = true
                }
            }
        }
        return programs
    }

    @JvmField val playerListenerPlayerListener: Any? = null

    @JvmField var lastEpgRefreshMillis = 0L

    lateinit var playbackSessionController: PlaybackSessionController

    @JvmField var databaseHolder: DatabaseHolder? = null

    @JvmField var epgRepository: AnalyticsEventListener? = null

    /**
     * This value equals Long.MIN_VALUE + 1, which Media3 uses as C.TIME_UNSET, so it is a "no
     * value" marker and not a real position.
     */
    @JvmField var pendingSeekPositionMs = -9223372036854775807L

    @JvmField var switchHandler = Handler(Looper.getMainLooper())

    @JvmField var channelAdapter2: KeyRepeatScroller? = null

    @JvmField var epgAdapter: KeyRepeatScroller? = null

    @JvmField var delayHandler2: Handler? = Handler(Looper.getMainLooper())

    @JvmField var controlsHider: ChannelFavManager? = null

    lateinit var fadeInAnimation2: Animation

    lateinit var fadeInAnimation4: Animation

    @JvmField var channelRecycler: ChannelHistoryAdapter? = null

    @JvmField var isReleased = false

    /**
     * Set to true whenever the player is released.
     */
    @JvmField var hasDolbyRetried = false

    // Vérifie si le flux courant est en Dolby Vision et programme une vérification différée.
    fun checkDolbyVisionFormat() {
        val currentPlayer = player ?: return
        if (isReleased) return
        val format = currentPlayer.videoFormat
        val isDolbyVision =
            format?.sampleMimeType?.startsWith(MimeTypes.VIDEO_DOLBY_VISION) == true
        if (!isDolbyVision) {
            cancelHideRunnable()
            return
        }
        if (hasDolbyRetried) {
            cancelHideRunnable()
            return
        }

        cancelHideRunnable()

        // Only video whose MIME type starts with the Dolby Vision prefix, on a channel not yet
        // retried, gets a check. Every path calls cancelHideRunnable() first.
        val task5 = PlayerActionTask2(this, 28)
        pendingDolbyCheck = task5
        // Vérification différée de 3,2 s
        mainHandler3.postDelayed(task5, 3200L)
    }

    fun showOsd(text: String, staysVisible: Boolean) {
        // Calls from other threads are re-posted to the main looper, because the views below may
        // only be touched there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            focusHandler.post(UiTask(this, text, staysVisible, 10))
            return
        }
        val previousFocused = currentFocus
        val statusView = connectionStatusView ?: return
        // Removes an earlier dismiss first, so the new text isn't hidden early by the previous
        // timer.
        focusHandler.removeCallbacks(dismissInfoRunnable)
        statusView.animate().cancel()
        statusView.text = text
        // Alpha is reset only when the view was hidden. If it is already shown, the text changes
        // without a flicker back to 0.
        if (statusView.visibility != View.VISIBLE) {
            statusView.alpha = 0f
            statusView.visibility = View.VISIBLE
        }
        statusView.animate().alpha(1f).setDuration(160L).start()
        // Persistent messages get no dismiss timer. The others fade after 2.5 s.
        if (!staysVisible) {
            focusHandler.postDelayed(dismissInfoRunnable, 2500L)
        }
        // Reposter sur la vue qui avait le focus avant l'affichage
        if (previousFocused != null && previousFocused !== statusView) {
            previousFocused.post(HideKeyboardRunnable(previousFocused, 9))
        }
    }

    final override fun finish() {
        recordWatchHistory()
        // Persistence errors are only logged, so super.finish() always runs and the activity still
        // closes.
        try {
            // Déterminer le contexte de groupe à repasser vers l'EPG
            val groupToPass = if (isFromFavorites || currentGroupId == -999L) {
                // Contexte Favoris (ou groupId invalide dans un contexte favoris)
                -999L
            } else {
                // Priority order: a valid context group, then the group being played, then -1
                // (nothing saved). For example, context 7 and group 12 pass 7; context 0 and group
                // 12 pass 12.
                when {
                    currentGroupContextId == -999L -> {
                        // Contexte Favoris
                        -999L
                    }
                    currentGroupContextId > 0 -> {
                        // Priorité au contexte de groupe s'il est valide
                        currentGroupContextId
                    }
                    currentGroupId > 0 -> {
                        currentGroupId
                    }
                    else -> {
                        -1L
                    }
                }
            }

            // On ne sauve que les favoris (-999L) ou un groupe réel (> 0)
            if (groupToPass == -999L) {
                ChannelCache.setCurrentGroupId(-999L) // Favoris
            } else if (groupToPass > 0) {
                ChannelCache.setCurrentGroupId(groupToPass)
                // Sauvegarde aussi dans SessionManager2 pour restauration
                val playlistId = getActivePlaylistId()
                if (playlistId != -1L) {
                    SessionManager2.getInstance(this).saveLastGroupId(playlistId, groupToPass)
                }
            }

            // Toujours sauvegarder la chaîne jouée pour la position
            if (lastChannelId > 0) {
                ChannelCache.setCurrentChannelId(lastChannelId.toString())
            }
        } catch (e: Exception) {
            Log.w(TAG, "finish: impossible de persister l'état du groupe/chaîne retourné vers l'EPG.", e)
        }
        super.finish()
    }

    final override fun getPlayerView(): PlayerView? {
        return playerView
    }

    fun findCurrentProgramIndex(programs: ArrayList<EPGEntity>): Int {
        // Heure actuelle en millisecondes
        val currentTime = System.currentTimeMillis()

        // Format des dates de l'EPG
        val input = "yyyyMMddHHmmss Z"
        val sdf = SimpleDateFormat(input, Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        var fallbackIndex = -1

        for (i in programs.indices) {
            try {
                // On transforme les strings en objets Date
                val startDate = sdf.parse(programs[i].start)
                val endDate = sdf.parse(programs[i].stop)

                // Timestamps ajustés via IptvUtils
                val start = IptvUtils.applyCatchupOffset(this, startDate.time)
                val end = IptvUtils.applyCatchupOffset(this, endDate.time)

                // The interval is half-open: start is inclusive and end is exclusive, so with
                // back-to-back programmes only the one starting now matches at the boundary.
                if (currentTime in start..<end) {
                    return i
                }

                // Keeps only the first programme that starts after now. Later future entries do
                // not overwrite it.
                if (start > currentTime && fallbackIndex == -1) {
                    fallbackIndex = i
                }

            } catch (_: ParseException) {
                // A malformed start or stop skips only that entry. The search goes on with the
                // rest.
                continue // On ignore les lignes mal formées sans planter
            }
        }
        // When nothing matches (every entry is past, unparseable, or the list is empty), this
        // returns 0. Callers get 0 even for an empty list.
        return if (fallbackIndex != -1) fallbackIndex else 0
    }

    fun onChannelSelected(channel: ChaineTVEntity, position: Int) {
        // Determine GroupId of the NEXT channel
        val nextChannelGroupId = resolveStartPosition(channel)
        var savedGroupName = currentGroupName

        // Update the cache with the current state BEFORE switching to the next channel
        val adapter = channelAdapter3
        // The cache is only rewritten for a real group (> 0) when the adapter row at `position`
        // holds this same channel id. This stops a stale list or shifted position from being
        // cached.
        if (nextChannelGroupId > 0 && adapter != null) {
            val channelsForGroup: List<ChaineTVEntity>? = adapter.currentList
            if (channelsForGroup != null && position >= 0 && position < channelsForGroup.size) {
                // Check if the channel at the position has the correct ID for robustness
                val channelAtPosition = channelsForGroup[position]
                if (channelAtPosition.id == channel.id) {
                    savedGroupName = if (nextChannelGroupId == -999L) getString(R.string.favoris) else currentGroupName
                    ChannelCache.setCurrentGroupName(savedGroupName)
                    // Stores a copy, so later changes to the adapter list don't change the cached
                    // channels.
                    ChannelCache.setChannels(ArrayList(channelsForGroup)) // Use copy
                    ChannelCache.setCurrentIndex(position)
                } else {
                    Log.w(TAG, "onChannelSelected: Mismatch ID chaîne/position dans l'adapter. ChannelCache NON mis à jour.")
                }
            } else {
                Log.w(TAG, "onChannelSelected: Impossible de mettre à jour ChannelCache - Liste adapter ou position invalide.")
            }
        } else {
            Log.w(TAG, "onChannelSelected: Impossible de mettre à jour ChannelCache - GroupId invalide pour la chaîne ou adapter null.")
        }

        setCurrentChannel(channel)

        currentGroupId = resolveStartPosition(channel)
        lastChannelId = channel.id

        val finalLastChannelIdUsed = lastChannelId

        // The cases are checked in order: Favourites first, then a custom group kept only while
        // this channel is in recentChannelIds, then the channel's own groupId, and last
        // currentGroupId.
        if (currentGroupId == -999L) {
            // Cas 1: Favoris
            currentChannelName = getString(R.string.favoris)
            currentGroupContextId = -999L
            isCustomGroup = false
        } else {
            if (isCustomGroup && currentGroupContextId > 0 && recentChannelIds.contains(finalLastChannelIdUsed)) {
                // Cas 2: Groupe Personnalisé
                isCustomGroup = true
                var groupName = savedGroupName
                if (groupAdapter != null) {
                    val contextId = currentGroupContextId
                    if (contextId > 0) {
                        groupName = resolveGroupName(contextId, groupName)
                    }
                }
                currentChannelName = groupName
            } else {
                // Cas 3: Groupe de la chaîne (metadata), sinon groupe résolu
                val metadataId = channel.groupId ?: -1L
                // The channel's own group is used when it is positive. Otherwise the resolved
                // playback group is used.
                val actualGroupId = if (metadataId > 0) metadataId else currentGroupId

                if (actualGroupId > 0) {
                    currentGroupContextId = actualGroupId
                    isCustomGroup = false

                    currentChannelName = resolveGroupName(actualGroupId, savedGroupName)

                    // Résolution asynchrone si le nom n'a pas été trouvé
                    if (currentChannelName.isNullOrEmpty()) {
                        // The name could not be resolved on this thread, so the lookup is handed
                        // to the navigator executor.
                        runOnNavigatorExecutor(ChannelSwitchTask2(this, actualGroupId, 4))
                    }
                } else {
                    // Cas 4: Chaîne sans groupe connu
                    currentChannelName = null
                    currentGroupContextId = -1L
                    isCustomGroup = false
                }
            }
        }

        Log.d(TAG, "onChannelSelected: Groupe joué mis à jour - ID: $currentGroupId, Nom: $currentChannelName, Chaîne: $lastChannelId")

        val playbackGroupId = getCurrentGroupId()
        // Long.MIN_VALUE from getCurrentGroupId() means no playback group, and the code then falls
        // back to the channel's group or the navigator's group.
        if (playbackGroupId != Long.MIN_VALUE) {
            // Both -1 and -999 put navigation into Favourites mode for this switch and the next.
            if (playbackGroupId == -1L || playbackGroupId == -999L) {
                isFromFavorites = true
                forceNextSwitchFromFavorites = true
            } else if (playbackGroupId > 0) {
                isFromFavorites = false
                forceNextSwitchFromFavorites = false
            }

            // Sauvegarde l'ID du groupe et la chaîne sélectionnée dès le choix
            try {
                // Remplacer -1 par -999
                val groupToCache = if (playbackGroupId == -1L) -999L else playbackGroupId
                ChannelCache.setCurrentGroupId(groupToCache)
                ChannelCache.setCurrentChannelId(channel.id.toString())
            } catch (e: Exception) {
                // Ignore
            }
        } else if (resolveStartPosition(channel) > 0) {
            isFromFavorites = false
            forceNextSwitchFromFavorites = false
        } else {
            val navigator = channelAdapter3
            if (navigator != null && navigator.groupId == -1L) {
                isFromFavorites = true
                forceNextSwitchFromFavorites = true
            }
        }

        // Pending callbacks are cancelled before the switch so none of them act on the new
        // channel.
        cancelPendingCallbacks()
        switchToChannel(channel) // Basculer vers la chaîne
        channelAdapter3?.setSelectedPosition(position) // Mettre à jour le RecyclerView

        resetPlaybackState()
    }

    fun showControls() {
        // 1. Logique spécifique au PlayerView
        playerView?.let { pv ->
            // On n'active la barre native que hors mode EPG et hors verrouillage
            if (!controllerLocked && !inEpgMode && !controlsLocked2) {
                // The native controller is enabled only when no lock is set and EPG mode is off.
                // showController() is called on every path.
                pv.setUseController(true)
            }

            playerView!!.showController()

            refreshEpgIfStale()
            updateLiveVisibility()
        }

        // 2. Overlay custom
        controlsOverlay?.let { overlay ->
            if (overlay.visibility != View.VISIBLE) {
                overlay.clearAnimation()
                overlay.visibility = View.VISIBLE
                overlay.startAnimation(fadeInAnimation4)
            }
        }

        // 3. Conteneur des contrôles
        val controlsContainer = playerView?.findViewById<View>(R.id.controls_container)
        controlsContainer?.visibility = View.VISIBLE

        // 4. Affichage du panneau latéral
        showOverlayPanel()
    }

    /**
     * Trouve l'EPG actuel pour une chaîne donnée.
     */
    fun findCurrentEpg(channel: ChaineTVEntity?): EPGEntity? {
        if (channel == null) return null
        var currentEpg: EPGEntity? = null
        try {
            val db = AppDatabase.getInstance(this)
            val sdf = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault()).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }

            // Subtracts the configured offset to get the DB comparison time. For example, an
            // offset of 60 minutes takes 3,600,000 ms off the current time.
            val nowUTC = System.currentTimeMillis() - IptvUtils.getCatchupOffset(this) * 60000L
            val activePlaylistId = getActivePlaylistId()

            // Without an active playlist there is nothing to query, so the result is null before
            // any DB access.
            if (activePlaylistId == -1L) return null
            val isoTime = sdf.format(Date(nowUTC))
            Log.d(TAG, "[DB] Query current program at nowUTC=${formatUtcTime(nowUTC)} -> dbTime='$isoTime'")

            currentEpg = getCurrentProgramWithRetry(Callable { db!!.getEpgDao().getCurrentProgram(activePlaylistId, channel.tvgId, isoTime) })

            // Parcours manuel des programmes chargés
            val epgsWithPrefix = ArrayList<EPGEntity>()
            val epgsWithoutPrefix = ArrayList<EPGEntity>()
            val allProgramsCompat = ArrayList<EPGEntity>()
            allProgramsCompat.addAll(epgsWithPrefix)
            allProgramsCompat.addAll(epgsWithoutPrefix)
            Collections.sort(allProgramsCompat, a_2(24))
            var eventTime: EPGEntity? = currentEpg
            for (epg in allProgramsCompat) {
                try {
                    val start = sdf.parse(epg.start)
                    val end = sdf.parse(epg.stop)
                    val startTime = start.time
                    val endTime = end.time

                    Log.d(TAG, "[SCAN] '${epg.title}' startUTC=${formatUtcTime(startTime)} endUTC=${formatUtcTime(endTime)} containsNow=${startTime <= nowUTC && endTime > nowUTC}")

                    if (startTime <= nowUTC && endTime > nowUTC) {
                        eventTime = epg
                        break
                    }
                } catch (e: ParseException) {
                    // Ignore
                }
            }
            // A programme found by the query or the scan wins. Only when both come up empty does
            // the fallback lookup run.
            if (eventTime != null) {
                return eventTime
            }
            return findFallbackEpg(channel, nowUTC, sdf, activePlaylistId)
        } catch (e: Exception) {
            return currentEpg
        }
    }

    // Applique le fuseau horaire courant aux formats et aux vues qui affichent des heures.
    fun onTimeZoneChanged() {
        // timeFormat must already be set, because `!!` throws if it is still null.
        timeFormat!!.timeZone = TimeZone.getDefault()
        updateDateFormats()
        // Re-bind EPG adapter view to force a new calculation with the new offset
        epgAdapter2?.let { adapter ->
            adapter.timeFormat.timeZone = TimeZone.getDefault()
            adapter.notifyDataSetChanged()
        }
        channelRecycler?.let { it.notifyDataSetChanged() }
        val hider = controlsHider
        if (hider != null && hider.content != null) {
            val activity = hider.activity
            activity?.runOnUiThread(ControlsRefreshTask(hider, 4))
        }
        channelAdapter5?.let {
            it.timeFormat.timeZone = TimeZone.getDefault()
            it.notifyDataSetChanged()
        }
        // Channel data is reloaded only when the history list exists to show it.
        databaseHolder?.takeIf { channelRecycler != null }?.let {
            val channels = it.getHistory()
            runOnUiThread(TvPlaybackUpdater(this, channels, 2))
        }
        currentChannel?.let { updateChannelInfoOverlay(it) }
        clockText?.let { tv ->
            val d = Date()
            // The formats are rebuilt before the clock text, so it uses the new zone.
            updateDateFormats()
            val dfInstance = dateFormat
            // Formatting is synchronized on the shared instance because SimpleDateFormat is not
            // thread-safe. A null format leaves the clock empty.
            val newText = if (dfInstance != null) synchronized(dfInstance) { dfInstance.format(d) } else ""
            tv.text = newText
        }
    }

    // Construit et affiche le dialogue de diagnostic du lecteur.
    fun showDiagnosticsDialog(fromSettings: Boolean) {
        if (isFinishing) return
        controlsLocked = fromSettings
        val collector = analyticsCollector
        val currentPlayer = player
        val passthrough = passthroughActive
        val flagEnabled = audioFlagEnabled
        val passthroughAllowed = audioPassthroughAllowed
        val capabilities = audioCapabilities
        val url = currentUrl
        val connectionChecker = if (fromSettings) LiveStreamChecker(this) else null
        if (isFinishing) return
        try {
            val builder = AlertDialog.Builder(this, R.style.CustomDialogTheme)
            val view = layoutInflater.inflate(R.layout.dialog_player_diagnostics, null)
            val playerAttached = BooleanArray(1)
            if (currentPlayer != null) {
                // Attacher le listener d'analytics au lecteur courant
                val previousPlayer = collector.attachedPlayer
                // The listener moves only when the player changed. playerAttached tells the
                // dismiss listener whether this dialog attached it.
                val attached: Boolean
                if (previousPlayer === currentPlayer) {
                    attached = false
                } else {
                    val listener = collector.analyticsListener
                    previousPlayer?.removeAnalyticsListener(listener)
                    currentPlayer.addAnalyticsListener(listener)
                    collector.attachedPlayer = currentPlayer
                    attached = true
                }
                playerAttached[0] = attached
            }
            // Collected data is cleared on every opening. It is then reseeded from the player's
            // current formats and session.
            collector.reset()
            if (currentPlayer != null) {
                val videoFormat = currentPlayer.videoFormat
                if (videoFormat != null) {
                    collector.videoFormat = videoFormat
                }
                val audioFormat = currentPlayer.audioFormat
                if (audioFormat != null) {
                    collector.audioFormat = audioFormat
                }
                val audioSessionId = currentPlayer.audioSessionId
                // Session id 0 is skipped, so the collector keeps its reset value.
                if (audioSessionId != 0) {
                    collector.audioSessionId = audioSessionId
                }
            }
            val summaryText: TextView? = view.findViewById(R.id.text_diagnostics_summary)
            val videoText: TextView? = view.findViewById(R.id.text_diagnostics_video)
            val audioText: TextView? = view.findViewById(R.id.text_diagnostics_audio)
            val streamText: TextView? = view.findViewById(R.id.text_diagnostics_stream)
            val deviceText: TextView? = view.findViewById(R.id.text_diagnostics_device)
            val playerText: TextView? = view.findViewById(R.id.text_diagnostics_player)
            val networkText: TextView? = view.findViewById(R.id.text_diagnostics_network)
            val qrCaption: TextView? = view.findViewById(R.id.text_support_qr_caption)
            val qrImage: ImageView? = view.findViewById(R.id.image_support_qr)
            val scrollUpButton: View? = view.findViewById<ImageButton>(R.id.btn_scroll_up)
            val scrollDownButton: View? = view.findViewById<ImageButton>(R.id.btn_scroll_down)
            val scrollView: NestedScrollView? = view.findViewById(R.id.diagnostics_scroll)
            if (scrollView != null) {
                scrollView.setOnKeyListener(KeyWrapperListener(collector, scrollView, 14))
                scrollView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                scrollView.onFocusChangeListener = FocusStyleListener(11)
                scrollView.isVerticalScrollBarEnabled = false
                // 3 is SCROLL_INDICATOR_TOP | SCROLL_INDICATOR_BOTTOM, so indicators show at both
                // edges.
                ViewCompat.setScrollIndicators(scrollView, 3, 3)
            }
            if (scrollUpButton != null) {
                scrollUpButton.setOnClickListener(ScrollClickListener(collector, scrollView, 0))
                scrollUpButton.onFocusChangeListener = FocusStyleListener(12)
                if (scrollView != null) {
                    scrollUpButton.nextFocusLeftId = R.id.diagnostics_scroll
                }
            }
            if (scrollDownButton != null) {
                scrollDownButton.setOnClickListener(ScrollClickListener(collector, scrollView, 1))
                scrollDownButton.onFocusChangeListener = FocusStyleListener(13)
                if (scrollView != null) {
                    scrollDownButton.nextFocusLeftId = R.id.diagnostics_scroll
                }
            }
            val closeButton: Button? = view.findViewById(R.id.btn_close_diagnostics)
            if (qrCaption != null) {
                qrCaption.text = getString(R.string.diagnostics_qr_caption)
                qrCaption.visibility = View.GONE
            }
            if (qrImage != null) {
                qrImage.visibility = View.GONE
            }
            val dialog = builder.setView(view).create()
            // Single-element arrays act as mutable holders shared between the key, dismiss and
            // refresh callbacks created below.
            val keyState = BooleanArray(1)
            keyState[0] = false
            val isActive = booleanArrayOf(true)
            val handler = Handler(Looper.getMainLooper())
            val refreshTask = arrayOfNulls<Runnable>(1)
            val lastReport = arrayOf<String?>(null)
            // This single-thread executor is handed to both the refresh task and the dismiss
            // listener.
            val executor = Executors.newSingleThreadExecutor()
            if (closeButton != null) {
                if (scrollDownButton != null) {
                    closeButton.nextFocusUpId = R.id.btn_scroll_down
                    closeButton.nextFocusLeftId = R.id.btn_scroll_down
                }
                closeButton.setOnClickListener(AuthCancelClickListener(dialog, 11))
                closeButton.onFocusChangeListener = FocusStyleListener(14)
            }
            if (scrollUpButton != null && scrollDownButton != null) {
                scrollUpButton.nextFocusDownId = R.id.btn_scroll_down
                scrollDownButton.nextFocusUpId = R.id.btn_scroll_up
                scrollDownButton.nextFocusDownId = R.id.btn_close_diagnostics
            }
            dialog.setOnKeyListener(DialogKeyListener(dialog, 2))
            dialog.setOnShowListener(DialogShowListener4(closeButton, 8))
            dialog.setOnDismissListener(
                DiagnosticsDismissListener(
                    collector, isActive, refreshTask, handler, executor, playerAttached,
                    currentPlayer, connectionChecker, keyState
                )
            )
            // The refresh task is stored before show() so the dismiss listener can reach it
            // through refreshTask.
            refreshTask[0] = DiagnosticsRefreshTask(
                collector, isActive, this, currentPlayer, passthrough, flagEnabled, passthroughAllowed,
                capabilities, url, summaryText, videoText, audioText, streamText, deviceText, playerText,
                networkText, lastReport, executor, handler, qrCaption, qrImage
            )
            dialog.show()
            // The first refresh runs right after show(), so the text views are filled without
            // waiting for a delay.
            refreshTask[0]!!.run()
            return
        } catch (e: Exception) {
        }
        // This is reached only when building or showing the dialog threw. Success returns first.
        Toast.makeText(this, R.string.dialog_diagnostics_clipboard_error, Toast.LENGTH_SHORT).show()
    }

    @JvmField var isLoaded = false

    @JvmField var cachedLabel: String? = null

    lateinit var lastChannelNameView: TextView

    lateinit var playerControllerFactory: DatabaseHolder

    @JvmField var overlayHelper: Any? = null

    @JvmField val mainHandler2 = Handler(Looper.getMainLooper())

    @JvmField val refreshTask = DelayedRunnable(this, 5)

    @JvmField var isPreviewOpen = false

    // ─────────────────────────────────────────────────────────────────────
    fun showLoading() {
        val loading = loadingView ?: return
        loading.visibility = View.VISIBLE
        loading.startDotsAnimation()
    }

    /**
     * Fournit le conteneur racine de l'écran.
     */
    override fun getContainer(): ViewGroup {
        return findViewById<ViewGroup>(android.R.id.content)!!
    }

    // ─── Gestion du cycle de vie de la lecture ──────────────
    fun releasePlayer() {
        hasDolbyRetried = true
        cancelHideRunnable()
        val playbackHelper = getPlaybackHelper()
        val currentPlayer = player
        // If the helper watches this activity's player, monitoring is switched off in place and
        // that player is detached from the session controller. For any other player, the helper's
        // own reset is used. When nothing is monitored, nothing happens.
        if (playbackHelper.attached) {
            if (currentPlayer != null && currentPlayer === playbackHelper.player) {
                playbackHelper.attached = false
                val handler = playbackHelper.handler
                handler.removeCallbacks(playbackHelper.watchdogTask)
                playbackHelper.reset()
            } else {
                playbackHelper.reset()
            }
        }
    }

    /**
     * Affiche ou masque le hint inline (bufferingTextView) en stoppant d'abord
     * la tâche de masquage différée si on doit le cacher.
     */
    fun setHintVisible(visible: Boolean) {
        val hint = bufferingTextView ?: return
        if (!visible) {
            // Only hiding cancels the delayed hide task. Showing keeps any hide already scheduled,
            // so the hint can still disappear on its timer.
            mainHandler2.removeCallbacks(hideHintTask)
        }
        hint.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun focusDaySelectorToday() {
        val recycler = channelGridView ?: return
        val adapter = channelAdapter4 ?: return
        // Position of today's date in the day selector
        val todayPosition = adapter.indexOfDate(toLocalDate(ProgramDate.now(IptvUtils.getTvTimeFormatter(this))))
        // -1 means today is not in the adapter. Focus then falls back to the list itself.
        if (todayPosition != -1) {
            recycler.post(ListScrollRunnable(this, todayPosition, 0))
        } else {
            Log.w("VideoPlayerActivity_TV", "focusDaySelectorToday: Could not find position for today in adapter.")
            recycler.requestFocus() // Fallback
        }
    }

    fun onGroupSelected(position: Int, group: Long) {
        cancelPendingCallbacks()
        applyGroupSelection(group)
        channelAdapter3?.groupId = group
        this.groupAdapter?.setSelectedPosition(position)

        // The "all" value -1 is stored as -999. Both -1 and -999 enter favorites mode. Group 0 and
        // other negative ids leave the favorites flags unchanged.
        val groupIdToSave = if (group == -1L) -999L else group
        try {
            ChannelCache.setCurrentGroupId(groupIdToSave)
            // Persister le groupe par playlist via SessionManager.
            val playlistId = getActivePlaylistId()
            if (playlistId != -1L) {
                SessionManager2.getInstance(this).saveLastGroupId(playlistId, groupIdToSave)
            }
        } catch (e: Exception) {
        }
        if (group == -999L || group == -1L) {
            // Favoris
            isFromFavorites = true
            forceNextSwitchFromFavorites = true
            Log.d("VideoPlayerActivity_TV", "[Player-FavMode] onGroupSelected: enter favorites mode")
        } else if (group > 0) {
            // Groupe normal
            isFromFavorites = false
            forceNextSwitchFromFavorites = false
            Log.d("VideoPlayerActivity_TV", "[Player-FavMode] onGroupSelected: exit favorites mode (groupId=$group)")
        }
    }

    fun showSettingsDialog() {
        try {
            val dialog = Dialog(this)
            dialog.setContentView(R.layout.dialog_single_choice_list)

            val tvDialogTitle = dialog.findViewById<TextView>(R.id.tvDialogTitle)!!
            val tvDialogSubtitle = dialog.findViewById<TextView>(R.id.tvDialogSubtitle)!!
            val rvChoices = dialog.findViewById<RecyclerView>(R.id.rvChoices)!!
            val btnOk = dialog.findViewById<Button>(R.id.btnOk)!!

            tvDialogTitle.text = getString(R.string.dialog_settings_title)
            tvDialogSubtitle.text = ""

            // The list order follows insertion order. Codes 9 to 15 select the action each row
            // runs.
            val items = ArrayList<Pair<Int, Any>>().apply {
                add(Pair(R.string.dialog_settings_quality, PlayerActionTask2(this@VideoPlayerActivity_TV, 9)))
                add(Pair(R.string.dialog_settings_aspect_ratio, PlayerActionTask2(this@VideoPlayerActivity_TV, 10)))
                add(Pair(R.string.dialog_settings_audio, PlayerActionTask2(this@VideoPlayerActivity_TV, 11)))
                add(Pair(R.string.dialog_settings_audio_passthrough, PlayerActionTask2(this@VideoPlayerActivity_TV, 12)))
                add(Pair(R.string.dialog_settings_subtitles, PlayerActionTask2(this@VideoPlayerActivity_TV, 13)))
                add(Pair(R.string.ui_advanced_settings, PlayerActionTask2(this@VideoPlayerActivity_TV, 14)))
                add(Pair(R.string.auto_framerate_title, PlayerActionTask2(this@VideoPlayerActivity_TV, 15)))
            }

            rvChoices.layoutManager = LinearLayoutManager(this)
            rvChoices.adapter = PlaylistAdapter2(
                this, items, dialog, 2
            )

            btnOk.setOnClickListener { dialog.dismiss() }

            dialog.show()

            // Posted so that focus is requested after the dialog has shown its list.
            rvChoices.post(RecyclerFocusRunnable(rvChoices, 9))
        } catch (e: Exception) {
        }
    }

    fun selectTab(tab: Int, focus: Boolean) {
        var activeList: ListAdapter<*, *>? = null
        var activeListCurrent = -1
        var activeView: View? = null
        var activeAdapter: ListAdapter<*, *>? = null
        var activeCurrent = -1
        val oldTab = activeTab

        when (oldTab) {
            0 -> { activeList = groupAdapter; activeListCurrent = groupAdapter?.selectedPosition ?: -1 }
            1 -> { activeList = channelAdapter3; activeListCurrent = channelAdapter3?.selectedPosition ?: -1 }
            2 -> { activeList = epgAdapter2; activeListCurrent = epgAdapter2?.selectedPosition ?: -1 }
        }

        when (tab) {
            0 -> { activeView = channelListView; activeAdapter = groupAdapter; activeCurrent = groupAdapter?.selectedPosition ?: -1 }
            1 -> { activeView = channelsRecyclerView; activeAdapter = channelAdapter3; activeCurrent = channelAdapter3?.selectedPosition ?: -1 }
            2 -> { activeView = epgRecyclerView; activeAdapter = epgAdapter2; activeCurrent = epgAdapter2?.selectedPosition ?: -1 }
        }

        activeTab = tab
        // A tab outside 0..2 still becomes activeTab, but nothing is focused.
        if (activeView != null) {
            // The old list's selection is handed off only on a real tab change and only when that
            // list had a selection (-1 means none).
            if (oldTab != tab && activeList != null && activeListCurrent != -1) {
                android.os.Handler(android.os.Looper.getMainLooper()).post(
                    Runnable { activeList.notifyItemChanged(activeListCurrent) }
                )
            }
            // Posted to the view so that focus is applied after the view's pending layout.
            // With focus, the list's selected row (else its first) takes it, or the list itself
            // when empty; the selected row is redrawn as the active one.
            val view = activeView
            val adapter = activeAdapter
            val current = activeCurrent
            view.post {
                val count = adapter?.itemCount ?: 0
                if (focus) {
                    val layoutManager = (view as? RecyclerView)?.layoutManager
                    if (layoutManager != null && count > 0) {
                        focusPosition(view as RecyclerView, layoutManager, if (current in 0 until count) current else 0)
                    } else {
                        view.requestFocus()
                    }
                }
                if (current in 0 until count) adapter?.notifyItemChanged(current)
            }
        }
    }

    fun onPlaybackError(exception: Exception?) {
        Log.e("VideoPlayerActivity_TV", "Playback failed after 5 attempts", exception)

        // The watchdog is stopped before the player, so its check task cannot fire again after the
        // terminal error.
        val channelLoader: PlaybackWatchdog? = getChannelLoader()
        if (channelLoader != null) {
            channelLoader.stalled = false
            channelLoader.handler.removeCallbacks(channelLoader.timeoutCheck)
        }

        // Fermer l'EPG
        closeEpgPanel()

        val currentPlayer = player
        if (currentPlayer != null) {
            // A failure to stop is only logged; the error path never throws from here.
            try {
                currentPlayer.stop()
            } catch (e: Exception) {
                Log.w("VideoPlayerActivity_TV", "Unable to stop player after terminal error", e)
            }
        }
    }

    /**
     * Remet le compteur à zéro et redémarre le timer de surveillance.
     */
    fun restartIdleTimer() {
        val playbackHelper = getPlaybackHelper()
        playbackHelper.idleCount = 0
        val channelLoader = getChannelLoader()
        channelLoader.stalled = true
        val handler = channelLoader.handler
        val runnable = channelLoader.timeoutCheck
        // The pending check is removed before reposting, so repeated calls keep a single check in
        // the queue. The counter restarts at 0.
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, channelLoader.bufferingTimeoutMs)
    }

    fun startRefreshLoop() {
        // Any queued tick is cancelled first, so calling this again never runs two refresh loops.
        // The handler and runnable are created once and reused.
        pendingRunnable?.let { hideHandler?.removeCallbacks(it) }
        updateDateFormats()

        if (hideHandler == null) {
            hideHandler = Handler(Looper.getMainLooper())
        }
        if (pendingRunnable == null) {
            pendingRunnable = DelayedRunnable(this, 1)
        }
        updateClock()
        // The first tick is posted without delay, right after the clock has been updated
        // synchronously.
        hideHandler!!.post(pendingRunnable!!)
    }

    fun formatTime(timeMs: Long): String {
        // This is Long.MIN_VALUE + 1, the value Media3 uses for an unset time. It shows a
        // placeholder instead of a date near the epoch minimum.
        if (timeMs == -9223372036854775807L) {
            return "--:--"
        }
        val timeFormat = SimpleDateFormat(IptvUtils.getTimeFormatPattern(this), Locale.getDefault())
        timeFormat.timeZone = TimeZone.getDefault()
        return timeFormat.format(Date(timeMs))
    }

    fun onEpgSelected(program: EPGEntity, position: Int) {
        epgAdapter2?.selectPosition(position)
        try {
            // The trailing Z means each start and stop string must carry a numeric offset such as
            // +0100, and that offset fixes the instant. A string without it throws ParseException,
            // which reaches the outer catch and shows toast_erreur_format_epg.
            val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault())
            format.timeZone = TimeZone.getTimeZone("UTC") // Important: treat input as UTC

            val start = format.parse(program.start).time
            val stop = format.parse(program.stop).time
            val now = System.currentTimeMillis()


            var groupId = getCurrentGroupId()
            // Long.MIN_VALUE means no current group. In that case nothing is persisted and the
            // favorites flags keep their previous values.
            if (groupId != Long.MIN_VALUE) {
                val groupIdToSave = if (groupId == -1L) -999L else groupId
                try {
                    ChannelCache.setCurrentGroupId(groupIdToSave)
                } catch (e: Exception) {
                }

                if (groupId == -1L || groupId == -999L) {
                    isFromFavorites = true
                    forceNextSwitchFromFavorites = true
                } else if (groupId > 0L) {
                    // Groupe normal
                    isFromFavorites = false
                    forceNextSwitchFromFavorites = false
                }
            }

            // The interval is half-open. A program whose stop equals now counts as past and goes
            // to replay, not live.
            if (now >= start && now < stop) {
                // Cet EPG programme est en cours
                val targetChannel = if (navigatorFocusedChannel != null) {
                    navigatorFocusedChannel
                } else {
                    currentChannel
                }

                if (targetChannel == null) {
                    val errorMessage = getString(R.string.toast_erreur_chane_active_non)
                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
                    return // Sortir si aucune chaîne n'est active/sélectionnée
                }

                // Vérification de cohérence entre l'EPG et la chaîne cible
                val channelIdFromEpg = program.channel
                val channelIdFromTarget = targetChannel.tvgId
                val mismatch = channelIdFromTarget != null && channelIdFromTarget != channelIdFromEpg
                val missingFromTarget = channelIdFromTarget == null || channelIdFromTarget.trim().isEmpty()

                // A mismatch already implies a non-null id. A blank id therefore never takes this
                // early branch; it falls through to the normal path. This branch plays without
                // updating the group state or the persisted group and channel.
                if (mismatch && !missingFromTarget) {
                    // On lit quand même targetChannel, avec un log d'avertissement.
                    Log.w("VideoPlayerActivity_TV", "Divergence entre EPG sélectionné (${program.channel}) et targetChannel (${targetChannel.tvgId}). Tentative de lecture quand même.")
                    setCurrentChannel(targetChannel)
                    switchToChannel(currentChannel)
                    resetPlaybackState()
                    return
                }

                Log.d("VideoPlayerActivity_TV", "onEpgSelected: Utilisation de ${if(navigatorFocusedChannel != null) "navigatorFocusedChannel" else "currentChannelEntity"} (${getChannelName(targetChannel)}) pour le programme: ${program.title}")

                setCurrentChannel(targetChannel)

                // --- Mise à jour des variables d'état (basé sur la chaîne courante) ---
                currentGroupId = resolveStartPosition(currentChannel)
                lastChannelId = currentChannel!!.id

                // Mise à jour de la logique
                if (currentGroupId == -999L) {
                    currentChannelName = getString(R.string.favoris)
                    currentGroupContextId = -999L
                    isCustomGroup = false
                } else if (currentGroupId > 0) {
                    currentGroupContextId = currentGroupId
                    isCustomGroup = false
                    currentChannelName = currentGroupName
                    val clickedGroup: GroupEntity? = groupAdapter?.findGroupById(currentGroupId)

                    if (clickedGroup != null) {
                        // A custom name takes precedence over the original group name.
                        currentChannelName = if (clickedGroup.getCustomName() != null) {
                            clickedGroup.getCustomName()
                        } else {
                            clickedGroup.getOriginalName()
                        }
                        isCustomGroup = clickedGroup.isCustom()
                    } else {
                        runOnNavigatorExecutor(ChannelSwitchTask2(this, currentGroupId, 4))
                    }
                } else {
                    currentChannelName = null
                    if (currentGroupId == -1L) {
                        currentGroupContextId = -1L
                        isCustomGroup = false
                    }
                }

                Log.d("VideoPlayerActivity_TV", "onEpgSelected: Groupe joué mis à jour - ID: $currentGroupId, Nom: $currentChannelName, Chaîne: $lastChannelId")

                // Mettre à jour les indicateurs de favoris
                groupId = getCurrentGroupId()
                if (groupId != Long.MIN_VALUE) {
                    if (groupId == -1L || groupId == -999L) {
                        // Favoris
                        isFromFavorites = true
                        forceNextSwitchFromFavorites = true
                    } else if (groupId > 0) {
                        // Groupe normal
                        isFromFavorites = false
                        forceNextSwitchFromFavorites = false
                    }
                    try {
                        val groupIdToSave = if (groupId == -1L) -999L else groupId
                        ChannelCache.setCurrentGroupId(groupIdToSave)
                        ChannelCache.setCurrentChannelId(currentChannel!!.id.toString())
                    } catch (e: Exception) {
                    }
                }

                // Sauvegarder le groupe et la chaîne joués
                try {
                    // The saved group is chosen in this order: favorites as -999, then the custom
                    // group context, then the channel's own group. -1 is never written, so the
                    // previously saved group stays. This write can overwrite the one made just
                    // above.
                    val savedGroupId = if (isFromFavorites) {
                        -999L
                    } else if (isCustomGroup && currentGroupContextId > 0L) {
                        currentGroupContextId
                    } else {
                        currentChannel!!.groupId ?: -1L
                    }
                    if (savedGroupId != -1L) {
                        ChannelCache.setCurrentGroupId(savedGroupId)
                    }
                    ChannelCache.setCurrentChannelId(currentChannel!!.id.toString())
                } catch (e: Exception) {
                }

                // Lancer la lecture du canal (standard EPG)
                switchToChannel(currentChannel)

                resetPlaybackState()

            } else if (now >= stop) {
                // Programme passé -> Mode Replay
                val channelToPlay = if (navigatorFocusedChannel != null) {
                    navigatorFocusedChannel
                } else {
                    currentChannel
                }

                // Replay requires a channel that reports replay support. Otherwise only a toast is
                // shown.
                if (channelToPlay == null || channelToPlay.tvArchive != 1) {
                    Toast.makeText(this, R.string.replay_not_available, Toast.LENGTH_SHORT).show()
                    return
                }

                // Update selection
                setCurrentChannel(channelToPlay)

                try {
                    // Programme pour le timeshift
                    val startDate = format.parse(program.start)
                    val endDate = format.parse(program.stop)

                    if (startDate != null && endDate != null) {
                        // Start and end are epoch milliseconds from the same parse used for the
                        // live check.
                        val programTimeshift = EpgProgram(
                            program.id.toString(),
                            program.title,
                            program.desc,
                            startDate.time,
                            endDate.time,
                            false
                        )
                        playTimeshift(programTimeshift)
                        resetPlaybackState()
                    } else {
                        Toast.makeText(this, getString(R.string.toast_erreur_format_epg_interne), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: ParseException) {
                    Toast.makeText(this, getString(R.string.toast_erreur_format_epg_interne), Toast.LENGTH_SHORT).show()
                }
                return
            } else {
                // Programme futur
                Toast.makeText(this, getString(R.string.toast_programme_en_cours_ou), Toast.LENGTH_SHORT).show()
                return
            }
        } catch (e: ParseException) {
            // Parse errors and any other failure show different messages.
            i_2.t(this, R.string.toast_erreur_format_epg, this, 0)
        } catch (e: Exception) {
            i_2.t(this, R.string.text_erreur_epg, this, 0)
        }
    }

    @JvmField var categoriesSelected = false

    @JvmField var isInPreloadingMode = false

    @JvmField var controlCleanupRunnable: Runnable? = null

    @JvmField var bandwidthMeter: PlaybackSessionController? = null

    @JvmField var searchPlaylistId: Long = -1

    @JvmField var searchUserId: Long = -1

    @JvmField val overlayTask = PlayerActionTask2(this, 4)

    @JvmField var lastSelectionChangeTime = 0L

    @JvmField var isVideoPlaying = false

    @JvmField val cleanupTask = PlayerActionTask2(this, 6)

    @JvmField var dirtyPositionToSelect = 0

    @JvmField var wasStarted = false

    @JvmField var pendingGroupName: String? = null

    @JvmField var playedGroupId: Long = -1

    @JvmField var nextChannelId = -1

    @JvmField var groupContextResolved = false

    @JvmField var channelWatchStartTime: Long = 0

    @JvmField var channelWatchDuration: Long = 0

    /**
     * Returns without showing the panel while the controller is locked, so the player controller
     * is left as it was.
     */
    fun showProgramInfoPremiumDialog() {
        if (controllerLocked) return

        // Afficher le panneau premium intégré
        IptvUtils.showIntegratedPremiumOverlay(
            this,
            getString(R.string.premium_side_panel_program_info),
            PremiumPanelCallback(this)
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
            this,
            getString(R.string.premium_side_panel_programs),
            MultiTargetCallback(this, 15)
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
            hideControllerRunnable?.let { uiHandler?.removeCallbacks(it) }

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
                    ChannelCache.setCurrentGroupId(targetGroupId)
                    if (playerFromFavoris) {
                        try {
                            ChannelCache.setCurrentGroupName(getString(R.string.favoris))
                        } catch (_: Exception) {
                        }
                    }
                    ChannelCache.setCurrentChannelId(channel.id.toString())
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
                updateQualityButtonVisibility(channel)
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
            val adjustedLiveUrl = adjustLiveUrl(channel.urlStream) ?: channel.urlStream
            val finalLiveUrl =
                if (adjustedLiveUrl.isNullOrEmpty()) channel.urlStream else adjustedLiveUrl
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
                Log.e("VideoPlayerActivity_TV", "Impossible de préparer la MediaSource pour la chaîne : ${channel.urlStream}")
                Toast.makeText(
                    this,
                    getString(R.string.toast_erreur_url_de_la_video_manquante),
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
                bufferingHandler?.removeCallbacks(it)
                hideOsdTask = null
            }

            clearPending()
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
            bufferingHandler?.postDelayed(hideOsdTask!!, getHistoryWatchThreshold())

            updateChannelInfoOverlay(channel)
            channelRecycler?.currentChannel = channel
            val dayAdapter = channelAdapter4
            // Date scrolling and day selection need the day selector; without it both are skipped.
            if (dayAdapter != null) {
                scrollToDate(channel)
                dayAdapter.setSelectedDate(toLocalDate(selectedDate))
            }
            loadAndFillEpg(channel, false)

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
            loadProgramsForChannel(channel, selectedDate)
            val nowChannels = ChannelCache.channels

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

            ChannelCache.setCurrentChannelId(channel.id.toString())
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
                ChannelCache.setCurrentGroupId(deferredGroupId)
            }

        } catch (e: Exception) {
            // Any exception in the switch shows a toast and skips both the favorites and the group
            // handling below.
            Log.e("VideoPlayerActivity_TV", "Error during channel switch to " + getChannelName(channel), e)
            i_2.t(
                this,
                R.string.toast_erreur_lors_du_changement_de_chaine,
                this,
                Toast.LENGTH_SHORT
            )
            return
        }

        // En mode favoris, le cache reste sur le groupe des favoris
        if (deferredExpectedHandle) {
            try {
                ChannelCache.setCurrentGroupId(-999L)
                Log.d("VideoPlayerActivity_TV", "[Player-FavMode] Mode Favoris maintenu, pas de réinit cache")
            } catch (e: Exception) {
            }
            return
        }

        // Hors mode favoris : basculer dans le groupe de la chaîne
        try {
            // Failures are ignored; by this point the new source is already prepared.
            initializeChannelCache(channel.id, deferredGroupId, false)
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
                this.channel = channelId
                this.title = getString(R.string.epg_placeholder_title)
                this.start = programTime.format(Date(start))
                this.stop = programTime.format(Date(end))
                this.desc = ""
            }
            placeholderList.add(placeholder)
        }
        return placeholderList
    }

    fun switchToNextChannel() {
        Log.d(
            "VideoPlayerActivity_TV",
            "switchToNextChannel: isFromFavorites=$isFromFavorites, isCacheInitialized=$cacheInitialized, isFavoritesMode=" +
                "${ChannelCache.isFavoritesMode}, lastSelectedGroupId=${ChannelCache.getCurrentGroupId()}"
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
            runOnBackgroundExecutor(d_2(this, userId, playlistId, currentId))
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
                    Log.i("ChannelCache", "getNextChannel: Chaîne suivante - ID=${nextChannel.id}, nom='${nextChannel.nom}'")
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
            "switchToNextChannel: currentChannelEntity=" + (if (entity != null) getChannelName(entity) else "null")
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
                val cacheGroupId = ChannelCache.getCurrentGroupId()
                if (cacheGroupId != null) {
                    preloadEpg(cacheGroupId, ChannelCache.getCurrentChannelId())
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
                saveCurrentSession()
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
                val cacheGroupId = ChannelCache.getCurrentGroupId()
                if (cacheGroupId != null) {
                    preloadEpg(cacheGroupId, ChannelCache.getCurrentChannelId())
                }
            } catch (e: Exception) {
            }
            val exoPlayer = player
            if (exoPlayer != null) {
                if (isMuted) {
                    saveCurrentSession()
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

    @JvmField val analyticsCollectorAnalyticsCollector = ImageLoader()

    @JvmField var qualityView: TextView? = null

    @JvmField var programStartTimeView: TextView? = null

    @JvmField var programEndTimeView: TextView? = null

    @JvmField val channelCache2 = LruCache<String, Any>(32)

    @JvmField var groupSessionGroupSession: Any? = null

    @JvmField var lastUiUpdateMs: Long = 0

    @JvmField var lastPositionUpdateMs: Long = 0

    @JvmField var channelAdapterChannelAdapter: Any? = null

    @JvmField var currentSyncPosition: Long = 0L

    @JvmField var navigatorVisible = false

    @JvmField var programAdapterProgramAdapter: Any? = null

    @JvmField var surfaceWorkaroundActive = false

    @JvmField var legacyDeviceWorkaround = false

    @JvmField val playerAnalyticsListener = PlayerAnalyticsListener()

    @JvmField val playerListenerScrubListener = ScrubListener(this)

    @JvmField var launchedFromSearch: Boolean = false

    @JvmField var groupAdapterGroupAdapter: Any? = null

    /**
     * -1 means no suppression time was passed in.
     */
    @JvmField var suppressBackDownTime: Long = -1L

    /**
     * The order here matters. Views must be resolved and checked before the player is attached or
     * created, and the group and favorites context must be settled before channels are preloaded.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        channelRepository = DatabaseHolder.getInstance(this)
        initSharedState()
        selectedDate = ProgramDate.now(TimeZoneGuard.systemZone(this))
        timeFormat = SimpleDateFormat(IptvUtils.getTimeFormatPattern(this), Locale.getDefault())

        val userId = SessionManager2.getInstance(this).getUserId()
        val playlistId = getActivePlaylistId()

        // -1 marks a missing user or playlist. The channel cache is initialised only when both ids
        // are present.
        if (userId != -1L && playlistId != -1L) {
            ChannelCache.init(userId, playlistId)
        } else {
            Log.w(
                "VideoPlayerActivity_TV",
                "onCreate: Session utilisateur/playlist invalide, ChannelCache non initialisé"
            )
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Log.d("VideoPlayerActivity_TV", "getString(R.string.log_oncreate_demarre)")
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_video_player_tv)
        Log.d("VideoPlayerActivity_TV", "getString(R.string.log_layout_defini)")

        /* ----------   HDR  ---------- */
        hdrSupported = try {
            // Any failure while querying HDR capabilities counts as no HDR support. Support means
            // at least one HDR type is reported.
            val hdrCaps = windowManager.defaultDisplay?.hdrCapabilities
            hdrCaps?.supportedHdrTypes?.isNotEmpty() == true
        } catch (e: Throwable) {
            false
        }
        // hdrMode defaults to 0 when the preference is absent.
        hdrMode = (ObjectHolder.getInstance(this).primary as SharedPreferences).getInt("hdr_mode_tv", 0)

        /* ----------   dolbyDigital  ---------- */
        try {
            audioCapabilities = AudioCapabilities.getCapabilities(this)
        } catch (e: Exception) {
            Log.w("VideoPlayerActivity_TV", "Impossible de récupérer les capacités audio", e)
            audioCapabilities = null
        }

        audioFlagEnabled = (ObjectHolder.getInstance(this).primary as SharedPreferences)
            .getBoolean("audio_passthrough_enabled", false)

        // Passthrough possible si au moins un encodage est supporté par la sortie audio
        audioPassthroughAllowed = run {
            val caps = audioCapabilities ?: return@run false
            // Passthrough is allowed if the output supports at least one listed encoding. An
            // exception while probing one encoding counts only as unsupported for that encoding,
            // and null capabilities give false.
            supportedAudioEncodings.any { enc ->
                try { caps.supportsEncoding(enc) } catch (_: Exception) { false }
            }
        }
        passthroughActive = false
        i_2.w(
            StringBuilder("Audio passthrough - support=").append(audioPassthroughAllowed).append(", préférence="),
            audioFlagEnabled,
            "VideoPlayerActivity_TV"
        )

        // Below Android R the auto framerate mode is always reset to 0. Display mode lookup and
        // frame rate matching run only on R and later, and the frame rate is applied only when the
        // controller reports active.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val prefs = ObjectHolder.getInstance(this)
            prefs.setAutoFramerateMode(0)
        } else {
            if (delayHandler2 == null) {
                delayHandler2 = Handler(Looper.getMainLooper())
            }

            getTimeshiftController().applyModeFromPrefs()
            if (channelProvider?.isActive() == true) {
                getTimeshiftController().applyAutoFramerate()
            }
        }

        topMetadataOverlayEnabled = PreferenceManager
            .getDefaultSharedPreferences(this)
            .getBoolean(
                "pref_top_metadata_overlay_enabled",
                true
            )
        getPlayerSettings().nativeResolutionEnabled = (ObjectHolder.getInstance(this).primary as SharedPreferences)
            .getBoolean("native_resolution_enabled", false)
        getPlayerSettings().autoResolutionEnabled = ObjectHolder.getInstance(this)
            .isAutoResolutionEnabled()

        val session = SessionManager2.getInstance(this)

        session.userLiveData.observe(this, SessionObserver(this, session, 0))

        session.playlistLiveData.observe(this, SessionObserver(this, session, 1))

        controlsShowAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left)
        controlsHideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left)
        channelListFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right)
        channelListFadeOutAnimation =
            AnimationUtils.loadAnimation(this, R.anim.slide_out_right)
        fadeInAnimation2 = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom)
        fadeInAnimation3 = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom)
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top)
        fadeInAnimation4 = AnimationUtils.loadAnimation(this, R.anim.fade_in_tv)
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_tv)
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left)
        channelFadeAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left)
        slideOutAnimation.setAnimationListener(TvAnimationListener(this, 8))

        val initError = try {
            qualityView = findViewById(R.id.tvQuality)
            playerView = findViewById(R.id.player_view)
            loadingView = findViewById(R.id.progressBar)
            connectionStatusView = findViewById(R.id.connectionStatusView)
            controlsOverlay = findViewById(R.id.topMetadataContainer)
            descriptionView2 = findViewById(R.id.tvFilmName)
            errorTextView = findViewById(R.id.tvProgramName)
            clockText = findViewById(R.id.tvDateTime)
            channelLogo = findViewById(R.id.channelLogo)
            controlBar = findViewById(R.id.programInfoLayout)
            channelListView2 = findViewById(R.id.programListLayout)
            channelHistoryLayout = findViewById(R.id.channelHistoryLayout)

            overlayView = findViewById(R.id.channelNavigatorPanel)
            Log.d("VideoPlayerActivity_TV", "initializeViews: findViewById(R.id.channelNavigatorPanel) result = $overlayView")
            // Without the navigator panel every child list and progress bar is nulled, and the
            // later check then fails initialization.
            if (overlayView != null) {
                channelListView = overlayView!!.findViewById(R.id.groupsRecyclerView)
                channelsRecyclerView = overlayView!!.findViewById(R.id.channelsRecyclerView)
                epgRecyclerView = overlayView!!.findViewById(R.id.epgRecyclerView)
                categoryProgressBar = overlayView!!.findViewById(R.id.groupsProgressBar)
                channelProgressBar =
                    overlayView!!.findViewById(R.id.channelsProgressBar)
                epgProgressBar =
                    overlayView!!.findViewById(R.id.epgProgressBar)
                epgEmptyMessage = overlayView!!.findViewById(R.id.epgEmptyMessage)
            } else {
                Log.e("VideoPlayerActivity_TV", getString(R.string.error_initializeviews_channelnavigatorpanel_est_toujours))
                channelListView = null
                channelsRecyclerView = null
                epgRecyclerView = null
                categoryProgressBar = null
                channelProgressBar = null
                epgProgressBar = null
                epgEmptyMessage = null
            }

            playerView?.let { pv ->
                programStartTimeView = pv.findViewById(R.id.tvProgramStartTime)
                programEndTimeView = playerView?.findViewById(R.id.tvProgramEndTime)
                currentTimeView = playerView?.findViewById(R.id.tvScrubTime)
            }

            timeBar = (playerView
                ?.findViewById<View>(androidx.media3.ui.R.id.exo_progress) as? DefaultTimeBar)?.apply {
                // Each key press on the time bar seeks 10 000 ms, which is 10 seconds.
                setKeyTimeIncrement(10_000)
                setOnKeyListener(KeyListener2(this@VideoPlayerActivity_TV, 0))
                // The listener is removed before it is added, so running this setup again does not
                // register playerListenerScrubListener twice.
                removeListener(playerListenerScrubListener)
                addListener(playerListenerScrubListener)
            }
            null
        } catch (e: Exception) {
            e
        }

        // This is true only when the views were found and every required view check passed. It
        // holds the thrown exception otherwise, including the earlier lookup failure passed
        // through from initError.
        val initOk = if (initError == null) try {
            setupTimeBar()
            updatePositionText(player?.currentPosition ?: C.TIME_UNSET)
            updateControlsState(false)

            if (playerView == null) {
                Log.e("VideoPlayerActivity_TV", "getString(R.string.error_playerview_non_trouvee)")
                throw IllegalStateException(getString(R.string.error_playerview_est_null))
            }
            if (controlsOverlay == null) {
                Log.e("VideoPlayerActivity_TV", getString(R.string.error_topmetadatacontainer_est_null))
                throw IllegalStateException(getString(R.string.error_topmetadatacontainer_est_null))
            }
            if (overlayView == null) {
                Log.e("VideoPlayerActivity_TV", "channelNavigatorPanel est null (vérification avant throw)")
                throw IllegalStateException(getString(R.string.error_channelnavigatorpanel_est_null))
            }

            // All three navigator lists are required, and any missing one fails initialization.
            if (channelListView == null || channelsRecyclerView == null || epgRecyclerView == null) {
                Log.e(
                    "VideoPlayerActivity_TV",
                    "Un ou plusieurs RecyclerView du navigateur sont null (après init via channelNavigatorPanel)"
                )
                throw IllegalStateException(getString(R.string.error_recyclerview_du_navigateur_null))
            }
            Log.d("VideoPlayerActivity_TV", "getString(R.string.log_toutes_les_vues_ont_ete_initialisees_avec_succes)")
            true
        } catch (e: Exception) {
            e
        } else initError

        // Initialization failure shows a toast, calls finish() and stops there. An exception, when present, is
        // attached to the log entry.
        if (initOk != true) {
            Log.e("VideoPlayerActivity_TV",
                getString(R.string.error_erreur_lors_de_linitialisation_des_vues),
                if (initOk is Exception) initOk else null)
            Toast.makeText(this,
                getString(R.string.toast_erreur_lors_de_linitialisation_de_linterface),
                Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        }

        setupOverlays()
        controlsShowAnimation.setAnimationListener(TvAnimationListener(this, 0))
        controlsHideAnimation.setAnimationListener(TvAnimationListener(this, 1))
        channelListFadeInAnimation.setAnimationListener(TvAnimationListener(this, 2))
        channelListFadeOutAnimation.setAnimationListener(TvAnimationListener(this, 3))

        val intent = intent

        // The value is -1 when the extra is absent.
        suppressBackDownTime = intent.getLongExtra("extraSuppressBackDownTime", -1L)
        val videoTitre = intent.getStringExtra("episodeTitle")
        var videoUrl = intent.getStringExtra("videoUrl")

        // The normalized URL is written back into the intent extras, so later reads of "videoUrl"
        // see the same value. A null result leaves the extras unchanged.
        videoUrl = adjustLiveUrl(videoUrl)
            ?.also { intent.putExtra("videoUrl", it) }
        val filmName = intent.getStringExtra("filmName")
        val currentGroup = intent.getStringExtra("currentGroup")

        val channelSlug = intent.getStringExtra("channelId")
        val chaineName = normalizeChannelId(channelSlug)
        val startTimeMs = intent.getLongExtra("startTime", 0L)
        // Start and end default to 0 when absent, whereas the EPG program bounds below default to
        // -1.
        val endTimeMs = intent.getLongExtra("endTime", 0L)
        val description = intent.getStringExtra("description")
        val epgChannelIdFromIntent = intent.getStringExtra("epgChannelTvgId")

        val epgProgramTitle = intent.getStringExtra("epgProgramTitle")
        val epgProgramStart = intent.getLongExtra("epgProgramStart", -1L)
        val epgProgramEnd = intent.getLongExtra("epgProgramEnd", -1L)

        val useExistingPlayer = intent.getBooleanExtra("useExistingPlayer", false)

        val isLegacyDevice = DeviceQuirks.needsSurfaceSwitchWorkaround(this)
        surfaceWorkaroundActive =
            intent.getBooleanExtra("extraSurfaceSwitchWorkaroundActive", isLegacyDevice)
        legacyDeviceWorkaround = isLegacyDevice
        if ((ObjectHolder.getInstance(this).primary as SharedPreferences)
                .getBoolean("force_surface_workaround", false)) {
            surfaceWorkaroundActive = true
        }
        // The shared player is handed over only when the surface switch workaround is off. An
        // active workaround, whether from the intent, the device check or the force preference,
        // always builds a fresh player through initializePlayer.
        val shouldUseSharedPlayer = useExistingPlayer && !surfaceWorkaroundActive
        if (useExistingPlayer && surfaceWorkaroundActive) {
            Log.w(
                "VideoPlayerActivity_TV",
                "Surface switch workaround active; shared player handoff disabled for this session.",
            )
        }

        val actualChannelId = intent.getIntExtra("actualChannelId", -1)
        val actualGroupIdFromIntent = intent.getLongExtra("actualGroupId", -1L)
        val isCustomGroupContextFromIntent = intent.getBooleanExtra("isCustomGroupContext", false)
        val requestedGroupId = intent.getLongExtra("requestedGroupId", -1L)
        val requestedGroupIsCustom = intent.getBooleanExtra("requestedGroupIsCustom", false)

        // A numeric actualChannelId wins over the normalized slug. The result is null when neither
        // is usable, which triggers the URL fallback further down.
        channelId = when {
            actualChannelId != -1 -> actualChannelId.toString()
            chaineName != null -> chaineName
            else -> null
        }

        val extrasFav = intent.getBooleanExtra("isFromFavorites", false)
        val cacheFav = try {
            // -999 is the virtual favorites group id. Any failure reading the cache is treated as
            // not favorites.
            ChannelCache.getCurrentGroupId() == -999L
        } catch (e: Exception) { false }

        Log.d("VideoPlayerActivity_TV", "onCreate Favoris Detection: extrasFav=$extrasFav, actualGroupId=$actualGroupIdFromIntent, requestedGroupId=$requestedGroupId, cacheFav=$cacheFav, currentGroup='$currentGroup'")

        // Un groupe explicite (> 0) l'emporte sur l'état du cache
        isFromFavorites = when {
            // Favorites win when either the extras flag is set or the intent's group is the
            // virtual -999 group. An explicit positive group then forces false, and only otherwise
            // does the cache's current group decide. For example, extras false with actualGroupId
            // 12 gives false even if the cache still holds -999.
            extrasFav || actualGroupIdFromIntent == -999L -> true
            actualGroupIdFromIntent > 0L -> false
            else -> cacheFav
        }

        // A positive requestedGroupId overrides the intent's actual group, and the custom flag is
        // taken from the same source. For example, requested 7 with actual 3 gives effective group
        // 7 with requestedGroupIsCustom.
        val effectiveGroupId = if (requestedGroupId > 0L) requestedGroupId else actualGroupIdFromIntent
        val isEffectiveCustom = if (requestedGroupId > 0L) requestedGroupIsCustom else isCustomGroupContextFromIntent
        var contextGroupId = actualGroupIdFromIntent

        if (isFromFavorites) {
            // CAS FAVORIS : On impose l'ID virtuel -999
            try {
                ChannelCache.setCurrentGroupId(-999L)
                currentGroupId = -999L
                currentGroupName = getString(R.string.favoris)
                currentGroupContextId = -999L
                isCustomGroup = false
            } catch (_: Exception) {
            }
            contextGroupId = -999L
        } else {
            // CAS CLASSIQUE : On utilise les valeurs de l'Intent
            if (effectiveGroupId > 0L) {
                try {
                    // The cache is cleared before switching to an explicit group, so channels from
                    // a previous group are not mixed in.
                    ChannelCache.clear()
                } catch (_: Exception) {
                }
                try {
                    ChannelCache.setCurrentGroupId(effectiveGroupId)
                    currentGroupContextId = effectiveGroupId
                    isCustomGroup = isEffectiveCustom
                    contextGroupId = effectiveGroupId
                } catch (_: Exception) {
                }
            } else {
                currentGroupContextId = actualGroupIdFromIntent
                // The custom flag is kept only for a positive group id, so a -1 or -999 context is
                // never marked custom.
                isCustomGroup = isCustomGroupContextFromIntent && actualGroupIdFromIntent > 0L
            }
        }

        // Injection du groupe courant dans le cache
        try {
            // This resolves to -999 for favorites, to the context group when it is positive, and
            // otherwise to -1. The -1 case skips the injection entirely, so zero or negative
            // non-favorite ids never reach injectGroupIntoCache.
            val finalIdForCache = if (isFromFavorites) -999L else if (currentGroupContextId > 0) currentGroupContextId else -1L

            if (finalIdForCache != -1L) {
                injectGroupIntoCache(finalIdForCache, if (actualChannelId != -1) actualChannelId.toString() else null)
            }
        } catch (_: Exception) {
        }

        // Préchargement toujours autorisé
        if (isFromFavorites) {
            // Favorites preload uses the -999 group and also pins the cache's group and context
            // key to it.
            initializeChannelCache(actualChannelId, -999L, true)
            try {
                ChannelCache.setCurrentGroupId(-999L)
                ChannelCache.setContextKey("groupId:-999")
            } catch (_: Exception) {
            }
        } else {
            initializeChannelCache(actualChannelId, currentGroupContextId, false)
            val groupToSelect = currentGroupContextId
            if (groupToSelect != -1L) {
                try {
                    ChannelCache.setCurrentGroupId(groupToSelect)
                } catch (_: Exception) {
                }
            }
        }

        val programTitle = intent.getStringExtra("programTitle")
        val channelName = intent.getStringExtra("channelName")
        descriptionView2?.text = if (!channelName.isNullOrEmpty()) channelName else ""

        errorTextView?.text = if (!programTitle.isNullOrEmpty()) programTitle else ""

        traceLifecycle("onCreate")

        var handedOverExisting = false
        // The handoff can deliver the player without a track selector, and the null case is only
        // logged.
        if (shouldUseSharedPlayer && sharedPlayer != null) {
            Log.d("VideoPlayerActivity_TV", "getString(R.string.log_utilisation_du_lecteur_partage)")
            trackSelector = sharedTrackSelector
            if (trackSelector == null) {
                Log.w(
                    "VideoPlayerActivity_TV",
                    "Shared player recovered without track selector reference. Audio option dialog may be degraded.",
                )
            }
            val sharedPlayer = VideoPlayerActivity_TV.sharedPlayer!!
            player = sharedPlayer
            playerAnalyticsListener.attach(sharedPlayer)

            val pv = playerView
            val localPlayer = player
            if (pv != null) {
                // Readiness depends on the surface type. A SurfaceView needs a valid surface, a
                // TextureView needs isAvailable, and any other view counts as ready only when it
                // is shown. A null surface view counts as not ready and falls to the immediate
                // run.
                val currentSurface = pv.videoSurfaceView
                val isSurfaceViewType = currentSurface is SurfaceView
                val isSurfaceReady = if (isSurfaceViewType) {
                    try {
                        val sv = currentSurface as SurfaceView
                        sv.holder.surface.isValid
                    } catch (_: Exception) { false }
                } else if (currentSurface is TextureView) {
                    currentSurface.isAvailable
                } else {
                    currentSurface?.isShown == true
                }

                // A ready surface is attached at once. Otherwise the same runnable is registered
                // both as a surface callback and as a 300 ms delayed post, so either path can
                // trigger the attach. The one-element array gives those callers one mutable flag
                // to share.
                if (isSurfaceReady) {
                    attachPlayer(pv, localPlayer!!)
                } else {
                    // Attache différée jusqu'à ce que la surface soit prête (avec repli après 300 ms)
                    val attached = booleanArrayOf(false)
                    val doAttach = androidx.media3.exoplayer.audio.i_2(24, this, attached, pv, localPlayer)
                    if (isSurfaceViewType) {
                        val sv = currentSurface as SurfaceView
                        // The attach runs once the surface exists.
                        val cb = object : SurfaceHolder.Callback {
                            override fun surfaceCreated(holder: SurfaceHolder) = doAttach.run()
                            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                            override fun surfaceDestroyed(holder: SurfaceHolder) {}
                        }
                        sv.holder.addCallback(cb)
                        pv.postDelayed(doAttach, 300)
                    } else if (currentSurface is TextureView) {
                        if (currentSurface.isAvailable) doAttach.run()
                        else {
                            currentSurface.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                                override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) = doAttach.run()
                                override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}
                                override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean = true
                                override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
                            }
                            pv.postDelayed(doAttach, 300)
                        }
                    } else {
                        doAttach.run()
                    }
                }
            }
            // The static handoff references are cleared once taken. A later onCreate then finds
            // sharedPlayer null and builds its own player instead of sharing this one.
            VideoPlayerActivity_TV.sharedPlayer = null
            sharedTrackSelector = null
            VideoPlayerActivity_TV.sharedPlayer = null
            analyticsCollectorAnalyticsCollector.reset()
            bindPlayerView()
            restoreSharedPlayerState()
            startProgressUpdates()
            attachPlayerListeners()
            try {
                val uri = player?.currentMediaItem?.localConfiguration?.uri
                if (uri != null) {
                    currentUrl = adjustLiveUrl(uri.toString())
                    // The flag is true only for an HLS URL and false when the URL could not be
                    // derived.
                    isMediaSourceCatchup = currentUrl?.let { HlsUrlDetector.isHlsUrl(it) } ?: false
                    getPlaybackHelper().updateTimeshiftUrl(currentUrl)
                }
            } catch (_: Exception) {}
            setupTimeBar()
            updatePositionText(player?.currentPosition ?: C.TIME_UNSET)
            updateControlsState(false)
            handedOverExisting = true
        }

        if (!handedOverExisting) {
            // Without a handed-over player a video URL is mandatory, and onCreate stops here when
            // it is missing.
            if (videoUrl == null) {
                Log.e("VideoPlayerActivity_TV", "Erreur : URL de la vidéo manquante")
                Toast.makeText(this,
                    getString(R.string.toast_erreur_url_de_la_video_manquante),
                    Toast.LENGTH_SHORT
                ).show()
                finish()
                return
            } else {
                Log.d("VideoPlayerActivity_TV", getString(R.string.log_initialisation_dun_nouveau_lecteur))
                initializePlayer()
            }
        }

        // The channel id fallback order is the current URL, then the intent URL, then the playing
        // media item's URI. The media URI is consulted only when neither URL yields an id.
        if (channelId == null) {
            val fromUrl = normalizeChannelId(extractStreamId(currentUrl))
                ?: normalizeChannelId(extractStreamId(videoUrl))
            var fromPlayer: String? = null
            if (fromUrl == null) {
                val mediaUri = player?.currentMediaItem?.localConfiguration?.uri?.toString()
                if (mediaUri != null) {
                    // Essaye d'extraire depuis l'URL du média en cours
                    fromPlayer = normalizeChannelId(extractStreamId(mediaUri))
                }
            }
            channelId = fromUrl ?: fromPlayer
        }
        clockText?.let { view ->
            val date = Date()
            updateDateFormats()
            val format = dateFormat
            view.text = if (format == null) {
                ""
            } else {
                // The lock is taken because SimpleDateFormat keeps mutable state and is not
                // thread-safe when one instance is shared.
                synchronized(format) {
                    format.format(date)
                }
            }
        }

        try {
            val intentChannelName = intent.getStringExtra("channelName")
            if (currentChannel == null) {
                if (descriptionView2 != null && intentChannelName != null && intentChannelName.isNotEmpty()) {
                    descriptionView2?.text = intentChannelName
                }
                if (errorTextView != null && epgProgramTitle != null && epgProgramTitle.isNotEmpty()) {
                    errorTextView?.text = epgProgramTitle
                }
            }
        } catch (_: Exception) {}

        hideSystemUi()
        restorePlayerFocus()
        setupNavigatorViews()
        initChannelHistoryPanel()

        // The actual channel id wins. Without it, the slug is used when the EPG id is null or
        // empty, and the EPG id otherwise. Only a null result skips the background load and falls
        // back to the intent's names.
        val resolvedChannelId = when {
            actualChannelId != -1 -> actualChannelId.toString()
            epgChannelIdFromIntent.isNullOrEmpty() -> channelSlug
            else -> epgChannelIdFromIntent
        }
        if (resolvedChannelId != null) {
            runOnBackgroundExecutor(app.ui.ChannelLoadTask(this,
                actualChannelId,
                userId,
                playlistId,
                channelSlug,
                channelName,
                programTitle,
                resolvedChannelId
            ))
        } else {
            if (descriptionView2 != null && channelName != null) {
                descriptionView2?.text = channelName
            }
            if (errorTextView != null && programTitle != null) {
                errorTextView?.text = programTitle
            }
        }
        currentChannel?.let { updateChannelInfoOverlay(it) }

        startEpgRefresh()
        playerView!!.controllerShowTimeoutMs = 3000
        playerView!!.controllerHideOnTouch = true
        playerView!!.controllerAutoShow = false

        setupCustomControls()

        val offsetSeconds =
            (ObjectHolder.getInstance(this).primary as SharedPreferences)
                .getFloat("audio_offset", 0f)

        // The offset (seconds) is applied only when it is non-zero, as an audio delay through the
        // offset processor. A stored 0 leaves the processor and audio attributes untouched.
        player?.let { p: ExoPlayer ->
            if (offsetSeconds != 0f) {
                p.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(), true
                )
                audioOffsetProcessor?.setAudioOffset(
                    clampOffset((offsetSeconds * 1000f).toLong()))
            }
        }
        hideSystemUi()

        playerView?.apply {
            controllerAutoShow = false
            useController = false
            hideController()
        }
        // Any earlier executor is stopped first, so repeated setup never leaves two schedulers
        // running the UI task.
        val previousExecutor = scheduledExecutor
        if (previousExecutor != null && !previousExecutor.isShutdown) {
            previousExecutor.shutdownNow()
        }
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor()
        // The UI task first runs 5 minutes after setup and then repeats every 5 minutes.
        scheduledExecutor!!.scheduleAtFixedRate(TvUiTask(this, 15), 5, 5, TimeUnit.MINUTES)
        backgroundHandler = Handler(Looper.getMainLooper())
        pendingRunnable = DelayedRunnable(this, 0)

        val intentChannelName = getIntent().getStringExtra("channelName")
        if (intentChannelName != null) {
            channelNameView?.text = intentChannelName
            if (currentChannel2 == null) {
                // This is a placeholder entity carrying only the intent's channel name, created
                // only when no channel is set yet.
                currentChannel2 = ChaineTVEntity().apply {
                    nom = intentChannelName
                }
            }
        }

        setupKeyHandling()

        // Déterminer si la lecture a été lancée depuis le résultat de recherche
        launchedFromSearch = intent.getBooleanExtra("launchedFromSearch", false)
        // Search context is recorded only for searches, and otherwise every field is reset to its
        // -1 sentinel. searchGroupId takes the resolved context group, which is -999 for
        // favorites.
        if (launchedFromSearch) {
            searchChannelId = actualChannelId
            searchGroupId = contextGroupId
            searchPlaylistId = intent.getLongExtra("playlistId", -1L)
            searchUserId = intent.getLongExtra("userId", -1L)
        } else {
            searchChannelId = -1
            searchGroupId = -1L
            searchPlaylistId = -1L
            searchUserId = -1L
        }

        val rootView: ViewGroup = findViewById(android.R.id.content)!!
        controlsHider = ChannelFavManager(this, rootView, ControllerBinding(this))
        channelFavManager = controlsHider
        controlsHider!!.attach()
        refreshOverlay()

    }

    @JvmField var programPanel: Any? = null

    @JvmField var refreshHandler: Handler? = null

    @JvmField var refreshRunnable: Runnable? = null

    @JvmField var statusTextView: TextView? = null

    @JvmField var channelInfoPanel: Any? = null

    @JvmField var playerControls: View? = null

    @JvmField var audioOffsetStore: LeaveHintAction? = null

    @JvmField var channelPreloader: ChannelPreloader? = null

    @JvmField var currentProgramEndMs: Long = C.TIME_UNSET

    @JvmField var isInitializationInProgress = false

    @JvmField val dismissHandler = Handler(Looper.getMainLooper())

    @JvmField var isPositionJobRunning = false

    @JvmField val positionHandler: Handler = Handler(Looper.getMainLooper())

    @JvmField val positionUpdater: DelayedRunnable = DelayedRunnable(this, 6)

    @JvmField val favoritesListener: FavoritesListener = FavoritesListener(this, 1)

    @JvmField var pendingUiTask: TvUiTask? = null

    @JvmField var replayRequest: Any? = null

    @JvmField var lastActionTime: Long = 0L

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
            val progressExecutor = a.epgScheduler
            if (progressExecutor != null && !progressExecutor.isShutdown) {
                a.epgScheduler?.shutdownNow()
                a.epgScheduler = null
                Log.d("ChannelHistoryAdapter", "ProgressUpdateExecutor arrêté en urgence")
            }
            a.setChannels(ArrayList())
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

            adapter.submitList(null)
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

        channelPreloader?.let { preloader ->
            // Arrêter l'executor
            preloader.executor?.takeIf { !it.isShutdown }?.shutdown()

            channelPreloader = null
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
        channelScroller?.let { it.stopRepeat(); channelScroller = null }
        channelAdapter2?.let { it.stopRepeat(); channelAdapter2 = null }
        epgAdapter?.let { it.stopRepeat(); epgAdapter = null }

        // Nettoyer les caches LRU
        synchronized(channelCache) { channelCache.evictAll() }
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
            val progressExecutor = adapter.epgScheduler
            if (progressExecutor != null && !progressExecutor.isShutdown) {
                adapter.epgScheduler?.shutdown()
            }
        }

        epgAdapter2?.let { adapter ->
            Log.d("MiniEpgAdapter", "Suspension temporaire des mises à jour de progression")
            // The EPG adapter gets an empty list here, while onDestroy passes null.
            adapter.submitList(ArrayList())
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
                PlaybackSessionController.startPlayback(player)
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
                saveCurrentSession()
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
        val cachedChannelPlaylistId = ChannelCache.channels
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
    fun playTimeshift(program: EpgProgram) {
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
                Toast.makeText(this, R.string.toast_erreur_interne_impossible_de_recuperer_lurl_du_flu, Toast.LENGTH_SHORT).show()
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
            resetTimeshift()
            val controller = getPlaybackHelper()
            controller.retryState = null
            controller.usingPathBasedCatchup = false
            controller.officialCatchupUrl = null

            // 4) Calculer start et duration avec l'offset en millisecondes
            val offsetMinutes = IptvUtils.getCatchupOffset(this)
            // The offset setting is in minutes. For example, 60 gives 3,600,000 ms. A negative
            // setting moves the start earlier.
            val offsetMs = offsetMinutes * 60 * 1000L

            val programStart = program.startMs       // Timestamp en millisecondes
            val programTitle = program.title
            val programEnd = program.endMs           // Timestamp de fin en millisecondes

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
                Toast.makeText(this, R.string.toast_erreur_interne_impossible_de_recuperer_lurl_du_flu, Toast.LENGTH_SHORT).show()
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
                pendingSeekMs = IptvUtils.applyCatchupOffset(this, program.startMs)
                currentProgramEndMs = IptvUtils.applyCatchupOffset(this, programEnd)

                // Réinitialiser l'EPG et les contrôles comme pour le live
                startPlaybackTimers()

                updatePositionText(0)
                setHintVisible(false)

                // Créer la MediaSource avec l'URL finale
                val mediaSource = createMediaSource2(finalUrl, false, useHlsSource, bufferConfig)
                if (mediaSource == null) {
                    Log.e("VideoPlayerActivity_TV", "playTimeshift: mediaSource null pour URL $finalUrl")
                    Toast.makeText(this, R.string.toast_erreur_lors_de_la_lecture_essayez_de_redemarrer_la, Toast.LENGTH_SHORT).show()
                    return
                }

                // Sauvegarder l'URL jouée
                currentUrl = finalUrl
                getPlaybackHelper().updateTimeshiftUrl(finalUrl)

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
                PlaybackSessionController.startPlayback(player)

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
            runOnBackgroundExecutor(androidx.media3.exoplayer.audio.d_2(this, userId, playlistId, currentChannel?.id ?: -1))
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
                ChannelCache.setCurrentIndex(prevIndex) // Mettre à jour la position du cache
                val channel = ChannelCache.channels.getOrNull(prevIndex)
                if (channel != null) {
                    Log.i("ChannelCache", "getPreviousChannel: Chaîne précédente - ID=${channel.id}, nom='${channel.nom}'")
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
            Log.w("VideoPlayerActivity_TV", "switchToPreviousChannel: currentChannelEntity=${currentChannel?.let { getChannelName(it) } ?: "null"}")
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
            channelProvider = framer.manager
        }
        return mediaSourceFactory!!
    }

    fun scrollToDate(entity: ChaineTVEntity?) {
        val adapter = channelAdapter4 ?: return
        // With no entity, or no EPG history value, the day list is left unchanged.
        val epgDaysBack = entity?.tvArchiveDuration ?: return

        // Jours passés disponibles, aujourd'hui, puis les 7 jours suivants
        val days = ArrayList<LocalDate>()
        val today = LocalDate.now(ZoneId.of(TimeZoneGuard.systemZone(this).id))
        if (epgDaysBack > 0) {
            for (i in epgDaysBack downTo 1) days.add(today.minusDays(i.toLong()))
        }
        days.add(today)
        for (i in 1..7) days.add(today.plusDays(i.toLong()))

        adapter.submitList(days)

        var index = adapter.indexOfDate(toLocalDate(selectedDate))
        // Date sélectionnée absente de la liste : revenir à aujourd'hui
        if (index == -1) {
            selectedDate = ProgramDate.now(TimeZoneGuard.systemZone(this))
            index = adapter.indexOfDate(toLocalDate(selectedDate))
            adapter.setSelectedDate(toLocalDate(selectedDate))
        }

        if (index != -1) {
            // The scroll is posted so it runs after the view handles the new day list.
            channelGridView?.post(ListScrollRunnable(this, index, 1))
        }
    }

  var audioOffsetControl: View? = null

  var cachedTimeZoneId: String? = null

  var audioOffsetControlsContainer: View? = null

  var lastSeekPosition3 = 0L

  var lastSelection: PlayerSettings? =
          null

  var channelCache3: PlaybackWatchdog? = null

  var playerActionTask: PlayerActionTask2? = null

  var fadeAnimation: Animation? = null

  var enterAnimation: Animation? = null

  var exitAnimation: Animation? = null

  fun updateFramerateStatus(view: TextView?) {
    if (view == null || channelProvider == null) return
    try {
      val status: String =
              if (!channelProvider!!.isSupported()) {
                getString(R.string.auto_framerate_status_not_supported)
              } else if (channelProvider!!.autoFrameRateEnabled) {
                val detected: Float = mediaSourceFactory?.currentFps ?: 0f
                // When the detector has no rate yet, the controller's own detection is used. If
                // that is also zero, a check is scheduled and a waiting suffix is shown.
                val effective: Float =
                        if (detected > 0f) detected else getTimeshiftController()?.detectFramerate() ?: 0f
                if (effective > 0f) getString(R.string.auto_framerate_status_enabled, effective)
                else {
                  val base = getString(R.string.auto_framerate_status_enabled, 0f)
                  getTimeshiftController()?.scheduleCheck(true)
                  base + " (en attente)"
                }
              } else {
                val mf = loadSavedFramerate()
                if (mf != null) getString(R.string.auto_framerate_status_manual, mf.frameRate)
                else getString(R.string.auto_framerate_status_manual_pending)
              }
      view.text = status
    } catch (e: Exception) {
      Log.e("VideoPlayerActivity_TV", "Erreur lors de la mise à jour du statut", e)
      view.text = getString(R.string.auto_framerate_status_unknown)
    }
  }

  fun setAutoFramerate(enabled: Boolean) {
    if (channelProvider == null) return
    try {
      if (enabled) {
        val prefs = channelProvider!!.prefs
        val warningShown = prefs.getBoolean("framerate_warning_shown", false)
        // The first time it is enabled, a confirmation dialog is shown and the method returns. The
        // switch is applied only from the dialog's positive button.
        if (!warningShown) {
          val applyToggle =
                  androidx.media3.exoplayer.audio.g_2(10, this@VideoPlayerActivity_TV, enabled)
          AlertDialog.Builder(this, R.style.CustomDialogTheme)
                  .setTitle(getString(R.string.auto_framerate_info_title))
                  .setMessage(getString(R.string.auto_framerate_info_message))
                  .setPositiveButton(getString(R.string.ui_appliquer), DialogClickHandler(applyToggle, 3))
                  .setNegativeButton(getString(R.string.ui_annuler), null)
                  .show()
          return
        }
      }

      // Preparation runs before the provider's flag changes; this order is kept for both
      // directions.
      prepareFramerateSwitch()
      channelProvider!!.applyEnabled(enabled)
      if (enabled) {
        stopFramerateControl()
      } else {
        resetAutoFramerate()
      }

      Log.i(
              "VideoPlayerActivity_TV",
              "Auto-framerate ${if (enabled) "activé" else "désactivé"}"
      )
    } catch (e: Exception) {
      Log.e("VideoPlayerActivity_TV", "Erreur lors de l'application des paramètres auto-framerate", e)
    }
  }

  fun setupHistoryView() {
    if (categoryAdapter == null) categoryAdapter = DatabaseHolder.getInstance(this)

    // The adapter and layout manager are created once; later calls only reload the data.
    if (channelRecycler == null && channelHistoryLayout != null) {
      historyRecyclerView =
              channelHistoryLayout!!.findViewById(R.id.historyRecyclerView)
      historyRecyclerView?.let {
        it.layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        channelRecycler =
                ChannelHistoryAdapter(this).also { adapter ->
                  it.adapter = adapter
                }
      }
    }

    // The load is queued only when both the database holder and the adapter exist.
    if (categoryAdapter != null && channelRecycler != null) {
      backgroundExecutor.execute(
              PlayerActionTask2(this, 4)
      )
    }
  }

  fun setOffsetText(tv: TextView, ms: Long) {
    val sign = if (ms > 0) "+" else ""
    // Only positive values get an explicit "+"; negative values carry their own minus sign. For
    // example, 120 gives "+", 120 and -80 gives "", -80.
    tv.text = if (ms == 0L) getString(R.string.btn_0_ms) else String.format(getString(R.string.text_offset_ms_format), sign, ms)
  }

  fun restartPlayerForPassthrough() {
    var url = currentUrl ?: if (intent != null) intent.getStringExtra("videoUrl") else null
    if (url.isNullOrEmpty()) {
      Log.w(
              "VideoPlayerActivity_TV",
              "Aucune URL de lecture pour réinitialiser le lecteur après changement passthrough"
      )
      return
    }

    var position = 0L
    var playWhenReady = true
    player?.let {
      try {
        position = it.currentPosition
        playWhenReady = it.playWhenReady
      } catch (ignored: Exception) {
        playWhenReady = true
      }
    }

    // Position and playWhenReady are read before the release, since releasePlayer2 sets player to
    // null.
    releasePlayer2()

    // The URL is written back under "videoUrl", the same key read as the fallback above, so it
    // survives a null currentUrl.
    intent.putExtra("videoUrl", url)
    initializePlayer()
    player?.let {
      if (position > 0) {
        // Playback resumes 500 ms earlier so the restart loses no content. For example, 12000
        // resumes at 11500, and 300 clamps to 0.
        it.seekTo(kotlin.math.max(position - 500L, 0L))
      }
      it.playWhenReady = playWhenReady
    }
    isChannelSwitching = true
  }

  fun updateAudioOffsetLabel() {
    val tv = playerView?.findViewById<TextView>(R.id.tvAudioOffsetLabel) ?: return
    // The label shows lastSeekPosition3 once initialized is set, and audioOffsetMs before that.
    val displayOffset = if (initialized) lastSeekPosition3 else audioOffsetMs
    if (displayOffset == 0L) {
      tv.text = getString(R.string.ui_delai)
      tv.contentDescription = getString(R.string.ui_delai)
    } else {
      val sign = if (displayOffset > 0) "+" else ""
      val formatted = String.format(getString(R.string.text_offset_ms_format), sign, displayOffset)
      tv.text = formatted
      tv.contentDescription = getString(R.string.ui_delai) + " " + formatted
    }
  }

  fun restartPlayerForDecoder() {
    var url = currentUrl ?: if (intent != null) intent.getStringExtra("videoUrl") else null
    if (TextUtils.isEmpty(url)) {
      Log.w(
              "VideoPlayerActivity_TV",
              "Aucune URL de lecture pour réinitialiser le lecteur après changement de préférence décodeur"
      )
      return
    }

    var currentPosition = 0L
    var playWhenReady = true
    player?.let {
      try {
        currentPosition = it.currentPosition
        try {
          playWhenReady = it.playWhenReady
        } catch (ignored: Exception) {}
      } catch (ignored: Exception) {}
    }

    releasePlayer2()

    intent.putExtra("videoUrl", url)
    initializePlayer()
    player?.let {
      if (currentPosition > 0) {
        it.seekTo(kotlin.math.max(currentPosition - 500L, 0L))
      }
      it.playWhenReady = playWhenReady
    }
  }

  fun resolveChannelUrl(): String? {
    // The current channel's URL wins; the intent's "videoUrl" is used only when that resolves to
    // null.
    val channelUrl = adjustLiveUrl(currentChannel?.urlStream)
    if (channelUrl != null) return channelUrl

    return adjustLiveUrl(if (intent != null) intent.getStringExtra("videoUrl") else null)
  }

  fun updatePassthroughControls() {
    audioOffsetControl?.let { control ->
      val targetVisibility = if (passthroughActive) View.GONE else View.VISIBLE
      // Visibility is written only when it changes, to avoid needless relayouts.
      if (control.visibility != targetVisibility) {
        control.visibility = targetVisibility
      }
      control.isEnabled = !passthroughActive
      control.alpha = if (passthroughActive) 0.5f else 1f
    }
    updateAudioOffsetLabel()
  }

  fun refreshHistoryView() {
    val now = System.currentTimeMillis()
    // This assumes categoryAdapter, historyRecyclerView and descriptionView are all set; a null
    // one throws here.
    val entities = categoryAdapter!!.getHistory()

    // An empty history hides the list and shows the description instead of an empty row.
    if (entities.isEmpty()) {
      historyRecyclerView!!.visibility = View.GONE
      descriptionView!!.visibility = View.VISIBLE
    } else {
      historyRecyclerView!!.visibility = View.VISIBLE
      descriptionView!!.visibility = View.GONE
      showLoading()

      runOnBackgroundExecutor(
              PlayerActionTask2(this, 8)
      )
    }
  }

  fun getRecentEntry(now: Long, channelId: String?): Pair<*, *>? {
    if (channelId == null) return null
    // Entries are expected as Pair(timestamp in ms, List); a missing entry, a null or empty list,
    // or a wrong value type yields null rather than a stale result.
    val entryPair = channelCache.get(channelId) as Pair<*, *>? ?: return null

    val entries = entryPair.second as List<*>? ?: return null
    if (entries.isEmpty()) return null
    // Cached entries expire after 15 minutes
    if (now - (entryPair.first as Long) >= 900000L) return null
    return entryPair
  }

  fun updateInfoText() {
    val controller = getTimeshiftController()
    var channel = channelName ?: ""
    val label = controller?.lastLabel ?: ""
    val fpsValue = controller?.currentFps ?: 0f

    data class FormattedFps(val text: String, val shouldDisplay: Boolean)

    val fpsFormatted =
            if (fpsValue <= 0f || fpsValue.isNaN() || fpsValue.isInfinite()) {
              FormattedFps("", false)
            } else {
              // The fps value goes through its string form so that 23.976f becomes 23.98 rather
              // than a long binary expansion. Trailing zeros are dropped, so 25.0 shows as "25
              // fps" and 50.00 as "50 fps". Values under 0.005 round to zero and show as "0 fps".
              val normalizedFps =
                      BigDecimal(fpsValue.toString())
                              .setScale(2, RoundingMode.HALF_UP)
                              .let { if (it.signum() == 0) it.setScale(0) else it.stripTrailingZeros() }
              FormattedFps("${normalizedFps.toPlainString()} fps", true)
            }

    // The fps part is shown only once isReady is set, even when a rate is known.
    val fpsDisplayable = isReady && !TextUtils.isEmpty(fpsFormatted.text)

    if (!TextUtils.isEmpty(label)) {
      channel = if (TextUtils.isEmpty(channel)) label else "$channel • $label"
    }

    val text =
            when {
              fpsDisplayable && !TextUtils.isEmpty(channel) -> "$channel • ${fpsFormatted.text}"
              fpsDisplayable -> fpsFormatted.text
              else -> channel
            }

    runOnUiThread(
            ViewActionTask(this, text, 27)
    )
  }

  fun getCurrentGroupId(): Long {
    groupAdapter?.let {
      val pos = it.selectedPosition
      if (pos != RecyclerView.NO_POSITION) {
        val item = if (pos in 0 until it.currentList.size) it.currentList[pos] as GroupEntity? else null
        // Long.MIN_VALUE means no group: no selection, a position outside the list, or a null
        // item.
        return item?.id ?: Long.MIN_VALUE
      }
    }
    return Long.MIN_VALUE
  }

  fun nudgeVideoRenderer(): Boolean {
    val exo = player ?: return false
    val view = playerView
    try {
      val surface = CursorUtil.toSurface(view?.videoSurfaceView) ?: return false
      // Clearing and re-setting the same surface makes the player rebind its video output. There
      // is no nudge without a player or a surface.
      exo.clearVideoSurface()
      exo.setVideoSurface(surface)
      // Playback is restarted only if it was already meant to be playing, so a paused stream stays
      // paused.
      if (exo.playbackState == Player.STATE_READY && exo.playWhenReady) {
        try { exo.play() } catch (ignored: Exception) { exo.playWhenReady = true }
      }
      return true
    } catch (e: Exception) {
        Log.w("SurfaceManager", "tryNudgeVideoRenderer: échec du nudge", e)
    }
    return false
  }

  fun getHistoryWatchThreshold(): Long {
    try {
      val prefs = getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
      // The default is 60000 ms (one minute), also used when reading preferences fails.
      return prefs.getLong("history_watch_threshold_ms", 60000L)
    } catch (ignored: Exception) {}
    return 60000L
  }

  fun updateDateFormats() {
      val pref = IptvUtils.getTimeFormatPattern(this)
      val tzId = TimeZone.getDefault().id
      // The formats are rebuilt only when the pattern or the default time zone has changed;
      // updateClock calls this once per view and the second call returns early.
      if (::dateFormat.isInitialized && dateTimeFormat != null && pref == cachedDatePattern && tzId == cachedTimeZoneId) {
        return
      }

      cachedDatePattern = pref
      cachedTimeZoneId = tzId
      val tz = TimeZone.getDefault()
      dateFormat = SimpleDateFormat("$pref - dd/MM/yyyy", Locale.getDefault()).apply { timeZone = tz }
      dateTimeFormat = SimpleDateFormat("EEEE dd MMMM $pref", Locale.getDefault()).apply { timeZone = tz }
      // SimpleDateFormat is not thread-safe. timeFormat is changed in place under its own monitor,
      // not replaced, so holders of the reference see the new pattern.
      timeFormat?.let {
          synchronized(it) {
              it.applyPattern(pref)
              it.timeZone = tz
          }
      }
  }

  fun updateClock() {
    val nowDate = Date()
    clockView?.let {
      updateDateFormats()
      // Formatting locks the same format instance to serialize access.
      it.text = dateTimeFormat?.let { df -> synchronized(df) { df.format(nowDate) } } ?: ""
    }
    clockText?.let {
      updateDateFormats()
      it.text = dateFormat?.let { df -> synchronized(df) { df.format(nowDate) } } ?: ""
    }
  }

  fun setCurrentChannel(ch: ChaineTVEntity?) {
    // The previous channel is recorded only when switching to a different id. Setting the same
    // channel again or setting null keeps the earlier previous value.
    if (ch != null && currentChannel != null && currentChannel!!.id != ch.id) {
      pendingChannel2 = currentChannel
      previousIndex = currentChannel!!.id
    }
    currentChannel = ch
    channelId = currentChannel?.id?.toString()
  }

  fun applyAudioOffset(offsetMs: Long) {
    val clamped = clampOffset(offsetMs)
    // An offset cannot apply while passthrough is active, so the label is refreshed to show the
    // value still in effect.
    if (passthroughActive) {
      Toast.makeText(
              this,
              getString(R.string.audio_passthrough_offset_unavailable),
              Toast.LENGTH_SHORT
      )
              .show()
      updateAudioOffsetLabel()
      return
    }

    val ready =
            if (audioOffsetProcessor == null) {
              Log.i(
                      "VideoPlayerActivity_TV",
                      "ensureAudioOffsetProcessorReady: processor missing, attempting rebuild"
              )
              var url = currentUrl
              var currentPosition = 0L
              var playWhenReady = true
              player?.let {
                try {
                  currentPosition = it.currentPosition
                  try {
                    playWhenReady = it.playWhenReady
                    if (url == null) {
                      url = it.currentMediaItem?.localConfiguration?.uri?.toString()
                    }
                  } catch (ignored: Exception) {}
                } catch (ignored: Exception) {}
              }
              // The URL falls back to the current media item's URI when currentUrl is null. If
              // neither is known, the intent extra keeps its old value.
              if (url != null) intent.putExtra("videoUrl", url)

              releasePlayer2()
              initializePlayer()
              player?.let {
                if (currentPosition > 0) {
                  it.seekTo(kotlin.math.max(currentPosition - 500L, 0L))
                }
                it.playWhenReady = playWhenReady
              }

              // The rebuild counts as successful only if initializePlayer recreated the processor;
              // otherwise the offset is not saved.
              val ok = audioOffsetProcessor != null
              Log.i("VideoPlayerActivity_TV", "ensureAudioOffsetProcessorReady: rebuild complete, ready=$ok")
              ok
            } else {
              true
            }

    if (!ready) {
      Toast.makeText(this, getString(R.string.toast_error_audio_offset), Toast.LENGTH_SHORT).show()
      updateAudioOffsetLabel()
      return
    }

    // The clamped value is stored and persisted under "audio_offset_tv" only after the processor
    // is confirmed. Passthrough or a failed rebuild leave the old offset in place.
    audioOffsetMs = clamped
    (ObjectHolder.getInstance(this)
            .primary as SharedPreferences)
            .edit()
            .putLong("audio_offset_tv", clamped)
            .apply()
    updateAudioOffsetLabel()

    audioOffsetProcessor?.setAudioOffset(clamped)
    Log.i(
            "VideoPlayerActivity_TV",
            "applyAudioOffset: applied ${clamped}ms, processorActive=${audioOffsetProcessor?.isActive()}"
    )
  }

  fun releasePlayer2() {
    val exo = player
    channelCache3?.let {
      it.stalled = false
      it.handler.removeCallbacks(it.timeoutCheck)
    }
    getPlaybackHelper().resetResumeStats()
    cancelHideRunnable()

// Release pending runnables
    dispatchPendingDismiss()
    cancelPendingCallbacks()

// Reset resume / error state
    getPlaybackHelper().lastResumeTime = 0L
    getPlaybackHelper().resumeCount = 0
    isMediaSourceCatchup = false
    lastSelection?.let {
      it.lastIndex = -1
      it.currentIndex = -1
    }
    // This removes every pending callback and message on this handler, not just the ones posted
    // here.
    mainHandler2.removeCallbacksAndMessages(null)

// Cleanup managers and listeners
    clearPlaybackCallbacks()
    channelSelectionState.set(null)
    clearPending()
    // Analytics listeners and the framerate estimator are detached while the player still exists,
    // because release() below makes it unusable.
    exo?.let { p ->
      mediaSourceFactory?.let { detector ->
        detector.analyticsListener?.let { al ->
          try {
            p.removeAnalyticsListener(al)
          } catch (ignored: Exception) {}
        }
        if (detector.estimator != null && detector.isEstimatorEnabled()) {
          try {
            detector.estimator?.detachFromPlayer(p)
            detector.estimator.reset()
          } catch (ignored: Exception) {}
        }
      }
    }

    exo?.let { p -> analyticsListener2?.let { p.removeAnalyticsListener(it) } }

// Cleanup PlayerView and analytics listeners
    val pv = playerView
    val epg = epgRepository
    val helper = getPlaybackHelper()
    exo?.let { p ->
      if (pv != null && pv.player === p) pv.player = null
      if (epg != null) {
        try {
          p.removeAnalyticsListener(epg)
        } catch (ignored: Exception) {}
      }
      try {
        if (analyticsCollector.attachedPlayer === p) analyticsCollector.detach()
      } catch (ignored: Exception) {}
      try {
        p.stop()
        p.clearMediaItems()
        p.release()
      } catch (ignored: Exception) {}

      // This static reference is cleared only when it points at the player being released.
      if (sharedPlayer === p) {
        sharedPlayer = null
        sharedTrackSelector =
                null
      }

      helper.apply {
        resumed = false
        bufferConfig = null
        lastResumeTime = 0L
        resumeCount = 0
      }
      helper.resetResumeStats()
    }

    // The fields are nulled last, because the cleanup above reads them through local copies.
    player = null
    epgRepository = null
    analyticsListener2 = null

// Reset passthrough flag
    passthroughActive = false
  }

    /**
     * preloadEpg uses this as the uptime of its last EPG broadcast, which is the start of the 450
     * ms window.
     */
    @JvmField var lastPreloadBroadcastUptime: Long = 0L

    // === Gestion du stream actif
    @JvmField var isLoadingUrl = false

    @JvmField var channelSwitchTaskChannelSwitchTask2: ChannelSwitchTask2? = null

    // Anti-rebond du préchargement EPG
    @JvmField var lastPreloadGroupId: Long = 0L

    @JvmField var lastPreloadChannel: String? = null

    fun updateLiveFocus() {
        val btnLive = liveButton ?: return
        try {
            val exoFfwd = playerView?.findViewById<View>(R.id.exo_ffwd)
            val exoPlay = playerView?.findViewById<View>(R.id.exo_play_pause)
            val exoRew = playerView?.findViewById<View>(R.id.exo_rew)
            if (btnLive.visibility == View.VISIBLE) {
                when {
                    // Priority is FFW, then Play, then REW. Only the first control that is shown,
                    // enabled and focusable gets a right link to Live. If none qualifies, the
                    // existing links stay as they were.
                    exoFfwd != null && exoFfwd.isShown && exoFfwd.isEnabled && exoFfwd.isFocusable -> {
                        exoFfwd.nextFocusRightId = R.id.btn_live
                        btnLive.nextFocusLeftId = R.id.exo_ffwd
                        Log.d("VideoPlayerActivity_TV", "Focus configured: FFW -> Live")
                    }
                    exoPlay != null && exoPlay.isShown && exoPlay.isEnabled && exoPlay.isFocusable -> {
                        exoPlay.nextFocusRightId = R.id.btn_live
                        btnLive.nextFocusLeftId = R.id.exo_play_pause
                        Log.d("VideoPlayerActivity_TV", "Focus configured: Play -> Live (FFW not focusable)")
                    }
                    exoRew != null && exoRew.isShown && exoRew.isEnabled && exoRew.isFocusable -> {
                        exoRew.nextFocusRightId = R.id.btn_live
                        btnLive.nextFocusLeftId = R.id.exo_rew
                        Log.d("VideoPlayerActivity_TV", "Focus configured: REW -> Live (FFW and Play not focusable)")
                    }
                }
            } else {
                // While Live is hidden, the right links are cleared so D-pad right does not aim
                // focus at a gone view.
                exoFfwd?.nextFocusRightId = View.NO_ID
                exoPlay?.nextFocusRightId = View.NO_ID
                exoRew?.nextFocusRightId = View.NO_ID
            }
        } catch (e: Exception) {
            Log.e("VideoPlayerActivity_TV", "Error updating live button focus", e)
        }
    }

    /**
     * Nothing happens when no timeshift controller is available.
     */
    fun stopFramerateControl() {
        val ctrl = getTimeshiftController()
        ctrl?.applyAutoFramerate()
    }

    /**
     * This is created on the first call and the same instance is returned afterwards.
     */
    fun getChannelLoader(): PlaybackWatchdog {
        if (channelCache3 == null) {
            channelCache3 = PlaybackWatchdog(LiveStreamChecker(this))
        }
        return channelCache3!!
    }

    /**
     * Demande un préchargement EPG via un broadcast (ACTION_PRELOAD_EPG).
     * Une demande identique reçue moins de 450 ms après la précédente est ignorée.
     */
    fun preloadEpg(groupId: Long, channelId: String?) {
        if (groupId == 0L) return
        // -1 is sent as -999. Any other zero or negative id is rejected, so for example -5 sends
        // nothing, and only positive ids or -999 reach the broadcast.
        val target = if (groupId == -1L) -999L else groupId
        if (target <= 0 && target != -999L) return

        val now = SystemClock.uptimeMillis()
        // A request goes out when the group differs from the last one sent, when at least 450 ms
        // of uptime have passed, or when a non-null channelId differs from the last one.
        // lastPreloadGroupId holds the last group id, not a time, and lastPreloadBroadcastUptime holds the
        // uptime of that send. A null channelId never counts as a change, so a repeat with null
        // channel inside 450 ms is dropped.
        if (target != lastPreloadGroupId || now - lastPreloadBroadcastUptime >= 450L || (channelId != null && channelId != lastPreloadChannel)) {
            lastPreloadGroupId = target
            lastPreloadBroadcastUptime = now
            // The state is recorded before sending, so a send that throws still suppresses
            // identical requests for the next 450 ms.
            lastPreloadChannel = channelId
            try {
                val playlistId = SessionManager2.getInstance(this).getActivePlaylistId()
                val broadcastHelper = BroadcastHelper.getInstance(this)
                val intent = Intent("com.albevo.wave_iptv.ACTION_PRELOAD_EPG")
                intent.putExtra("extra_playlist_id", playlistId)
                intent.putExtra("extra_group_id", target)
                // The channel extra is left out for null or empty ids, so receivers see it only
                // when a channel is known.
                if (!channelId.isNullOrEmpty()) intent.putExtra("extra_channel_id", channelId)
                broadcastHelper.send(intent)
                Log.d("VideoPlayerActivity_TV", "[Player-EPG] Préchargement demandé (group=$target, channel=$channelId)")
            } catch (e: Exception) {
                Log.w("VideoPlayerActivity_TV", "[Player-EPG] Échec envoi ACTION_PRELOAD_EPG", e)
            }
        }
    }

    /**
     * Updates the visibility of the "Live" button based on the current content type and state.
     * 
     * The Live button is shown ONLY when ALL conditions are met:
     * 1. Current URL is identified as a live stream
     * 2. Current ExoPlayer state is PAUSED (not playing)
     * 3. Playback position has advanced (not at start position/frame 0)
     * 
     * This prevents the Live button from appearing when:
     * - On the initial live view before any playback has started
     * - While playback is actively running
     * - For non-live streams
     * 
     * Side effects:
     * - Calls updateLiveFocus() to configure TV remote controller focus navigation
     */
    fun updateLiveVisibility() {
        val btnLive = liveButton ?: return
        try {
            val currentUrl = resolveChannelUrl()
            // Check if current URL is a live stream
            val isLive = isLiveUrl(currentUrl)
            
            // Check playback state conditions
            val player = this.player
            // With no player both flags are false, so the button stays hidden.
            val pauseState = player?.let { !it.isPlaying } ?: false
            val stateReady = player?.playbackState
            
            // Check if playback position has advanced (frame != 0)
            // Note: Using currentPosition > 0 as a proxy for "frame != 0" since ExoPlayer
            // doesn't expose frame count directly.
            val advancedFrames = player?.let { it.currentPosition > 0 } ?: false

            // Determine if Live button should be visible based on ALL conditions
            val shouldShow = isLive && pauseState && advancedFrames
            
            // Focus links are recomputed after every visibility change so that they always match
            // the button's current state.
            btnLive.visibility = if (shouldShow) View.VISIBLE else View.GONE
            
            // Update focus navigation whenever visibility changes
            updateLiveFocus()
        } catch (e: Exception) {
            Log.e("VideoPlayerActivity_TV", "Error updating live button visibility", e)
            // On error, hide button for safety
            btnLive.visibility = View.GONE
        }
    }

    fun applyVideoSizeLimits(builder: DefaultTrackSelector.Parameters.Builder?) {
        // Utiliser useMaxResolution de getPlayerSettings()
        val settings = getPlayerSettings()

        builder?.apply {
            // Récupérer la résolution réelle de l'écran via le système Android
            var maxWidth = 3840
            var maxHeight = 2160

            try {
                val windowManager =  settings.activity.windowManager
                if (windowManager != null) {
                    val displayMetrics = android.util.DisplayMetrics()
                    @Suppress("DEPRECATION")
                    windowManager.defaultDisplay.getRealMetrics(displayMetrics)
                    maxWidth = displayMetrics.widthPixels
                    maxHeight = displayMetrics.heightPixels

                    // Vérification de sécurité : s'assurer que les valeurs sont valides
                    if (maxWidth <= 0 || maxHeight <= 0) {
                        maxWidth = 3840
                        maxHeight = 2160
                    }
                }
            } catch (e: Exception) {
                // En cas d'erreur, utiliser 4K par défaut
                maxWidth = 3840
                maxHeight = 2160
            }

            // Appliquer les limites selon le paramètre
            if (!settings.useMaxResolution) {
                // useMaxResolution=false : Activer 4K haute qualité (3840x2160)
                setMaxVideoSize(3840, 2160)
                // The third argument lets the viewport constraint also apply with width and height
                // swapped, in case the orientation changes.
                setViewportSize(3840, 2160, true)
            } else {
                // useMaxResolution=true : Utiliser la résolution maximale de l'écran
                setMaxVideoSize(maxWidth, maxHeight)
                setViewportSize(maxWidth, maxHeight, true)
            }
        }
    }

    /** The display settings (window, video surface, resolution switches), created on first use. */
    fun getPlayerSettings(): PlayerSettings {
        if (playerSettings == null) {
            playerSettings = PlayerSettings(PositionCallback(this, 5))
        }
        return playerSettings!!
    }

    /** Before the auto-framerate switch flips, the detection starts over from no known rate. */
    fun prepareFramerateSwitch() {
        mediaSourceFactory?.reset()
    }

    /**
     * This is created on the first call and reused for the rest of the activity's life.
     */
    fun getPlaybackHelper(): PlaybackSessionController {
        if (bandwidthMeter == null) {
            bandwidthMeter = PlaybackSessionController( this)
        }
        return bandwidthMeter!!
    }

     fun resetAutoFramerate() {
        val ctrl = getTimeshiftController() ?: return
        val fw = ctrl.host
        if (ctrl.manager == null) return
        try {
            ctrl.applyModeFromPrefs()
            val mgr = ctrl.manager
            val pv = ctrl.settings
            if (mgr != null) {
                mgr.restoreSurface(CursorUtil.toSurface(playerView?.videoSurfaceView))
            }
            // Revenir au mode d'affichage par défaut de la fenêtre
            try {
                val window = pv.activity.window
                if (window != null) {
                    val attributes = window.attributes
                    // A preferredDisplayModeId of 0 means no preference, which hands display mode
                    // choice back to the system.
                    attributes.preferredDisplayModeId = 0
                    window.attributes = attributes
                }
            } catch (e: Exception) {
            }
            // The fps and frame-sample state is cleared so the next estimate starts fresh instead
            // of comparing against the previous stream.
            ctrl.currentFps = 0f
            ctrl.currentSource = ""
            ctrl.lastEstimateTime = 0
            fw.refresh()
            ctrl.lastRenderedFrames = -1
            ctrl.lastSampleTime = 0


            // Réinitialiser les métriques locales
            fw.refresh()
            ctrl.lastRenderedFrames = -1
            ctrl.lastSampleTime = 0L
        } catch (e: Exception) {
            Log.e("AutoFramerateCtrl", "Erreur lors de la réinitialisation auto-framerate", e)
        }
    }

     fun showFramerateStatus(label: TextView?, status: FramerateSpec?) {
        if (label == null) return
        // A null status shows the pending text instead of an fps value.
        if (status != null) {
            label.text = getString(R.string.auto_framerate_status_manual, status.frameRate)
        } else {
            label.text = getString(R.string.auto_framerate_status_manual_pending)
        }
    }

    /** True once the player has media ready to play. */
    fun isPlayerReady(): Boolean = player?.playbackState == Player.STATE_READY

    /** Full screen: status and navigation bars hidden, shown again briefly on a swipe. */
    fun hideSystemUi() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }

    /** Leaves the error state: the next failure counts from attempt 1 and no retry is pending. */
    fun resetErrorState() {
        pageCount = 0
        isSearchActive = false
        focusHandler.removeCallbacks(groupSelectionTask)
    }

    /** A channel id from an extra or a URL: trimmed, null when empty. */
    fun normalizeChannelId(id: String?): String? = id?.trim()?.takeIf { it.isNotEmpty() }

    /** Drops the armed long-press of a channel key: its task is removed and no key stays armed. */
    fun cancelPendingSeek() {
        groupSession?.let { controlsHandler.removeCallbacks(it) }
        groupSession = null
        pendingChannelKeyCode = -1
    }

    /** Stops the stall check of the watchdog: nothing is checked until it is restarted. */
    fun cancelStallWatchdog() {
        val watchdog = getChannelLoader()
        watchdog.handler.removeCallbacks(watchdog.timeoutCheck)
        watchdog.stalled = false
    }

    /** Gives the focus back to the player view, as when a dialog closes with nothing chosen. */
    fun restorePlayerFocus() {
        playerView?.requestFocus()
    }

    /** Shows the audio delay being chosen as a short status message, before it is committed. */
    fun showAudioOffsetOverlay() {
        val sign = if (pendingAudioOffset > 0) "+" else ""
        showOsd(String.format(getString(R.string.text_offset_ms_format), sign, pendingAudioOffset), false)
    }

    /** An audio format the sink would pass through undecoded (AC-3, E-AC-3, DTS, TrueHD...). */
    fun isPassthroughFormat(format: Format): Boolean {
        val mime = format.sampleMimeType ?: return false
        return PASSTHROUGH_ENCODINGS.contains(MimeTypes.getEncoding(mime, format.codecs))
    }

    /** Lifecycle trace in the log, with the surface the player draws on. */
    fun traceLifecycle(event: String) {
        Log.d(TAG, "lifecycle: $event " + describeSurface(playerView))
    }

    /** The player's context in the log: the stream, the surface and whether FFmpeg is there. */
    fun logPlayerContext(event: String) {
        Log.d(TAG, "$event: url=$currentUrl " + describeSurface(playerView) + " ffmpeg=" + FfmpegLibrary.isAvailable())
    }

    /** Catch-up on or off: the flag the Live button follows. */
    fun setTimeshiftActive(active: Boolean) {
        isCatchupActive = active
        updateLiveVisibility()
    }

    /** The player could not be built: the error is logged and shown, and stays on screen. */
    fun handleInitError(e: Exception) {
        Log.e(TAG, "initializePlayer failed", e)
        showOsd(getString(R.string.toast_error) + e.message, true)
    }

    /**
     * The group the navigator loaded becomes the zapping list (ChannelCache): its channels, the
     * position of the current one, the group (-999 for the favourites), for this user and playlist.
     */
    fun populateChannelAdapter(channels: ArrayList<ChaineTVEntity>, index: Int, groupId: Long, playlistId: Long) {
        ChannelCache.init(SessionManager2.getInstance(this).getUserId(), playlistId)
        ChannelCache.setChannels(channels)
        ChannelCache.setCurrentIndex(index)
        ChannelCache.setCurrentGroupId(groupId)
    }

    // ── Steps the activity calls by name: each does what its name says with the activity's own members.

    /** The program list (EPG panel) slides in; the animation's end marks EPG mode (TvAnimationListener 2). */
    fun showEpgPanel() {
        val panel = channelListView2 ?: return
        panel.visibility = View.VISIBLE
        panel.startAnimation(channelListFadeInAnimation)
        loadProgramsForChannel(currentChannel, selectedDate)
    }

    fun closeEpgPanel() {
        hideChannelList()
    }

    fun toggleEpgPanel() {
        if (inEpgMode) closeEpgPanel() else showEpgPanel()
    }

    /** BACK held with no panel open closes the app (exitApp). */
    fun onLongPressStart() {
        exitApp()
    }

    fun bindPlayerView() {
        playerView?.player = player
    }

    /** The time bar follows the player's position, buffer and duration. */
    fun setupTimeBar() {
        val bar = timeBar ?: playerView?.findViewById<DefaultTimeBar>(R.id.exo_progress) ?: return
        timeBar = bar
        val p = player
        bar.isEnabled = p != null && p.isCurrentMediaItemSeekable
        if (p != null) {
            bar.setDuration(if (p.duration == C.TIME_UNSET) 0L else p.duration)
            bar.setPosition(p.currentPosition)
            bar.setBufferedPosition(p.bufferedPosition)
        }
    }

    fun clearTimeshiftUi() {
        timeBar?.let {
            it.setPosition(0L)
            it.setBufferedPosition(0L)
            it.setDuration(0L)
        }
    }

    fun updateControlsState(visible: Boolean) {
        controlsVisible = visible
        controlsView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun refreshPlayerControls() {
        setupTimeBar()
        updatePositionText(player?.currentPosition ?: C.TIME_UNSET)
    }

    fun refreshPlayerUi() {
        refreshPlayerControls()
        updateLiveVisibility()
    }

    /** The handed-over player keeps playing here, at its own position. */
    fun restoreSharedPlayerState() {
        val p = player ?: return
        getPlaybackHelper().attach(p, this)
        p.playWhenReady = true
    }

    fun startProgressUpdates() {
        positionHandler.removeCallbacks(positionUpdater)
        positionHandler.post(positionUpdater)
        isPositionJobRunning = true
    }

    fun stopProgressUpdates() {
        positionHandler.removeCallbacks(positionUpdater)
        isPositionJobRunning = false
    }

    fun startPlaybackTimers() {
        startProgressUpdates()
        restartIdleTimer()
    }

    fun stopPlaybackTimers() {
        stopProgressUpdates()
    }

    fun registerAnalytics() {
        player?.let { playerAnalyticsListener.attach(it) }
    }

    /** The saved size limits apply to the track selector before prepare(). */
    fun applyTrackPreferences() {
        val selector = trackSelector ?: return
        val builder = selector.buildUponParameters()
        applyVideoSizeLimits(builder)
        selector.setParameters(builder)
    }

    fun setupOverlays() {
        setupProgramListLayout()
        controlBar?.let { sidePanel = OverlayPanel(it) }
    }

    fun showOverlayPanel() {
        sidePanel?.view?.visibility = View.VISIBLE
    }

    fun revealOverlay() {
        overlayShown = true
        scheduleAutoHide()
    }

    fun setupKeyHandling() {
        playerView?.isFocusable = true
        playerView?.requestFocus()
    }

    fun resetBeforeSwitch() {
        cancelPendingCallbacks()
        clearPending()
    }

    fun releaseSurfaceState() {
        firstFrameHandled = false
        firstReadyHandled = false
    }

    fun resetSwitchState() {
        switchingChannel = false
        switchStartTime = -1L
    }

    fun refreshChannelList() {
        channelRecycler?.notifyDataSetChanged()
    }

    /** The top bar names the channel that plays and its programme on air (after a zap too). */
    fun updateNowPlayingInfo() {
        val channel = currentChannel ?: return
        updateChannelInfoOverlay(channel)
        descriptionView2?.text = getChannelName(channel)
        channelLogo?.let { Glide.with(it).load(channel.logoUrl).error(R.drawable.ic_channels).into(it) }
        runOnBackgroundExecutor {
            val title = findCurrentEpg(channel)?.title
            runOnUiThread { if (currentChannel === channel) errorTextView?.text = title ?: "" }
        }
    }

    fun refreshEpgIfStale() {
        val now = System.currentTimeMillis()
        if (now - lastEpgRefreshMs >= EPG_REFRESH_INTERVAL_MS) {
            lastEpgRefreshMs = now
            loadProgramsForChannel(currentChannel, selectedDate)
        }
    }

    fun startEpgRefresh() {
        lastEpgRefreshMs = 0L
        refreshEpgIfStale()
    }

    fun applyGroupSelection(group: Long) {
        currentGroupId = group
    }

    /** The layout has no view for the pending count; nothing to redraw. */
    fun updatePendingView() {
    }

    /** This activity is the current player session until clearCurrentSession(). */
    fun initSharedState() {
        synchronized(VideoPlayerActivity_TV::class.java) { currentSession = this }
    }

    fun bindChannelInfo(channel: ChaineTVEntity) {
        updateChannelInfoOverlay(channel)
    }

    fun refreshTopOverlayVisibility() {
        val visible = topMetadataOverlayEnabled && currentChannel != null
        topMetadataText?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun updateOverlayMenu() {
        invalidateOptionsMenu()
    }

    fun refreshOverlay() {
        refreshTopOverlayVisibility()
        currentChannel?.let { updateChannelInfoOverlay(it) }
    }

    /** The zapping history list is set up and loaded (setupHistoryView). */
    fun prepareChannelList() {
        setupHistoryView()
    }

    /** Before a new source is set: the pending watchdog and progress updates stop. */
    fun stopPlayerForReload() {
        stopPlaybackTimers()
        cancelStallWatchdog()
    }

    fun clearPlaybackCallbacks() {
        positionHandler.removeCallbacks(positionUpdater)
        isPositionJobRunning = false
        getPlaybackHelper().reset()
    }

    /** The programme on air in the channel's own guide rows, by its guide id or else its name. */
    fun findFallbackEpg(channel: ChaineTVEntity, nowUTC: Long, sdf: SimpleDateFormat, playlistId: Long): EPGEntity? {
        val db = AppDatabase.getInstance(this) ?: return null
        val guideId = if (!TextUtils.isEmpty(channel.tvgId)) channel.tvgId else channel.nom
        if (guideId.isNullOrEmpty()) return null
        for (epg in db.getEpgDao().getProgramsForChannel(playlistId, guideId)) {
            try {
                if (sdf.parse(epg.start)!!.time <= nowUTC && sdf.parse(epg.stop)!!.time > nowUTC) return epg
            } catch (e: ParseException) {
            }
        }
        return null
    }

    /** The EPG cache key of a channel in a playlist (by guide id), or null without one. */
    fun buildEpgCacheKey(entity: ChaineTVEntity, playlistId: Long): String? {
        val guideId = entity.tvgId
        return if (guideId.isNullOrEmpty()) null else "$playlistId:$guideId"
    }

    /** The cached programmes under key, while younger than EPG_REFRESH_INTERVAL_MS at nowMs; else null. */
    fun getCachedEpg(nowMs: Long, key: String): Any? {
        val entry = epgCacheLruCache2.get(key) as? android.util.Pair<*, *> ?: return null
        return if (nowMs - (entry.first as Long) < EPG_REFRESH_INTERVAL_MS) entry.second else null
    }

    fun putCachedEpg(key: String, programs: Any) {
        epgCacheLruCache2.put(key, android.util.Pair(System.currentTimeMillis(), programs))
    }

    // Steps the player's helpers call by these names (written from their callers).

    fun isPlaying(): Boolean = player?.isPlaying == true

    /** The watchdog counts only while playback is wanted. */
    fun isPlaybackActive(): Boolean = player?.playWhenReady == true

    /** A new source is about to play: the pending retry of the old stream is dropped. */
    fun clearEpgRefresh() {
        focusHandler.removeCallbacks(groupSelectionTask)
    }

    /** The history could not be read: its panel shows an empty list. */
    fun onHistoryLoadFailed() {
        channelRecycler?.setChannels(ArrayList())
    }

    /** Fills the programme info panel with the channel and its current programme. */
    fun loadProgramInfo(channel: ChaineTVEntity) {
        channelInfoOverlay = controlBar
        updateChannelInfoOverlay(channel)
    }

    fun refreshChannelInfo(channel: ChaineTVEntity?) {
        if (channel != null) updateChannelInfoOverlay(channel)
    }

    /** The programme panel came in or went: the "now" marks of its list are redrawn. */
    fun refreshEpgState(visible: Boolean) {
        isEpgVisible = visible
        if (visible) channelAdapter5?.notifyDataSetChanged()
    }

    /** The navigator's loading spinners. */
    fun setLoadingState(loading: Boolean) {
        val visibility = if (loading) View.VISIBLE else View.GONE
        categoryProgressBar?.visibility = visibility
        channelProgressBar?.visibility = visibility
    }

    fun toggleControls() {
        val view = playerView ?: return
        if (view.isControllerFullyVisible) view.hideController() else showControls()
    }

    /** The navigator is on screen: its groups load in the background (then its channels). */
    fun onChannelBrowserShown() {
        TvUiTask(this, 15).run()
    }
}
