package com.albevo.wave_iptv

import android.content.SharedPreferences
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.leanback.app.k0_2
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.transformer.i_2
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.myapp.wave.R
import com.albevo.wave_iptv.ui.views.PreviewDotsLoadingView
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager
import core.AudioOffsetProcessor
import core.ChannelAdapter
import app.ui.ChannelCache
import app.ui.ChannelFavManager
import app.ui.ChannelLoadTask
import app.ui.ControllerBinding
import app.ui.DelayedRunnable
import app.ui.EpgAdapter
import core.FrameRateController
import core.GroupAdapter
import core.GroupSession
import app.ui.KeyListener2
import app.ui2.PlayerHost
import core.ProgramAdapter
import core.ScrubListener
import core.SessionObserver
import core.TextureViewListener
import app.ui.TvAnimationListener
import app.ui.TvUiTask
import util.DeviceQuirks
import app.iptv.util.IptvUtils
import app.iptv.util.ObjectHolder
import app.iptv.util.TimeZoneGuard
import app.iptv.util.ViewHost
import analytics.AnalyticsCollector
import analytics.PlayerAnalyticsListener
import media.StreamUrls
import time.CalendarDate
import display.DisplayModeCallback
import app.data.SessionManager2
import cache.LruCache2
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * This TV playback screen hosts the player, the channel navigator panel, the EPG lists and the
 * metadata overlays.
 */
@UnstableApi
open class VideoPlayerActivity_TV : BaseActivity(),
    PlayerHost, ViewHost, DisplayModeCallback {
    val analyticsCollector = AnalyticsCollector()
    val delayHandler = Handler(Looper.getMainLooper())
    var bufferingHandler = Handler(Looper.getMainLooper())

    var player: ExoPlayer? = null
    var trackSelector: DefaultTrackSelector? = null

    var playerView: PlayerView? = null

    var timeBar: DefaultTimeBar? = null

    var channelNameView: TextView? = null
    var qualityView: TextView? = null
    var clockText: TextView? = null
    var channelLogo: ImageView? = null

    var descriptionView2: TextView? = null
    var errorTextView: TextView? = null

    var connectionStatusView: TextView? = null

    var controlsOverlay: View? = null
    var controlBar: View? = null

    var channelListView2: View? = null
    var channelHistoryLayout: View? = null

    var historyRecyclerView: RecyclerView? = null

    var overlayView: View? = null
    var channelListView: RecyclerView? = null
    var channelsRecyclerView: RecyclerView? = null
    var epgRecyclerView: RecyclerView? = null

    var loadingView: PreviewDotsLoadingView? = null
    var programStartTimeView: TextView? = null
    var programEndTimeView: TextView? = null
    var currentTimeView: TextView? = null

    lateinit var controlsShowAnimation: Animation
    lateinit var controlsHideAnimation: Animation
    lateinit var fadeInAnimation2: Animation
    lateinit var fadeInAnimation3: Animation
    lateinit var fadeOutAnimation: Animation
    lateinit var fadeInAnimation4: Animation
    lateinit var slideOutAnimation: Animation
    lateinit var fadeInAnimation: Animation
    lateinit var channelFadeAnimation: Animation
    lateinit var channelListFadeInAnimation: Animation
    lateinit var channelListFadeOutAnimation: Animation

    var liveHandler = Handler(Looper.getMainLooper())
    val epgHandler = Handler(Looper.getMainLooper())

    /**
     * Capacity is 500 entries, against 32 for the second cache.
     */
    val channelCache = LruCache2<String, Any>(500)
    val channelCache2 = LruCache2<String, Any>(32)

    /**
     * This is a concurrent set, so it can be changed from several threads without external
     * locking.
     */
    val activeRequests: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
    var groupSession: GroupSession? = null
    var currentGroupId: Long = -1
    var lastEpgRefreshMs: Long = 0
    var lastUiUpdateMs: Long = 0
    var lastPositionUpdateMs: Long = 0

    var frameRateController: FrameRateController? = null
    var currentGroupName: String? = null
    var currentGroupContextId: Long = -1L
    var isCustomGroup: Boolean = false
    var uiTask: TvUiTask? = null

    var selectedDate: CalendarDate? = null

    var channelAdapter: ChannelAdapter? = null
    var currentSyncPosition: Long = 0L

    lateinit var timeFormat: SimpleDateFormat
    var dateFormat: SimpleDateFormat? = null
    var backgroundHandler: Handler? = null
    var pendingRunnable: Runnable? = null
    var pendingTimeoutTask: Runnable? = null
    var isEpgVisible = false
    var navigatorVisible = false

    var audioOffsetProcessor: AudioOffsetProcessor? = null

    var programAdapter: ProgramAdapter? = null

    var surfaceWorkaroundActive = false
    var legacyDeviceWorkaround = false

    var currentChannel: ChaineTVEntity? = null
    var currentChannel2: ChaineTVEntity? = null
    var epgAdapter2: EpgAdapter? = null
    val analyticsListener = PlayerAnalyticsListener()

    var scheduledExecutor: ScheduledExecutorService? = null
    var isMediaSourceCatchup: Boolean = false
    var passthroughActive = false

    var audioCapabilities: AudioCapabilities? = null
    var audioPassthroughAllowed: Boolean = false
    var audioFlagEnabled: Boolean = false
    val playerListener = ScrubListener(this)

    var delayHandler2: Handler? = Handler(Looper.getMainLooper())

    var categoryProgressBar: ProgressBar? = null
    var channelProgressBar: ProgressBar? = null
    var epgProgressBar: ProgressBar? = null
    var epgEmptyMessage: TextView? = null

    var launchedFromSearch: Boolean = false
    var searchChannelId: Int = -1
    var searchGroupId: Long = -1
    var searchPlaylistId: Long = -1
    var searchUserId: Long = -1
    var hdrSupported: Boolean = false    // Indique si la télé supporte une HDR
    var hdrMode: Int = 0

    lateinit var stickyLayoutManager: StickyFocusLinearLayoutManager
    lateinit var groupAdapter: GroupAdapter

    var currentUrl: String? = null

    lateinit var controlsHider: ChannelFavManager

    var channelId: String? = null

    var topMetadataOverlayEnabled: Boolean = false

    var controlsLocked = false

    var isFromFavorites: Boolean = false

    /**
     * -1 means no suppression time was passed in.
     */
    var suppressBackDownTime: Long = -1L

    companion object {
        @JvmField
        var sharedExoPlayer: ExoPlayer? = null

        @JvmField
        val supportedAudioEncodings = intArrayOf(
            AudioFormat.ENCODING_AC3,
            AudioFormat.ENCODING_E_AC3,
            AudioFormat.ENCODING_DTS,
            AudioFormat.ENCODING_DTS_HD,
            AudioFormat.ENCODING_IEC61937
        )
    }

    /**
     * The order here matters. Views must be resolved and checked before the player is attached or
     * created, and the group and favorites context must be settled before channels are preloaded.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initSharedState()
        selectedDate = CalendarDate.now(TimeZoneGuard.systemZone(this))
        timeFormat = SimpleDateFormat(IptvUtils.getTimeFormatPattern(this), Locale.getDefault())

        val userId = SessionManager2.getInstance(this).getUserId()
        val playlistId = getPlaylistId()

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
        Log.d("VideoPlayerActivity_TV", "getString(R.string.log_oncreate_démarré)")
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_video_player_tv)
        Log.d("VideoPlayerActivity_TV", "getString(R.string.log_layout_défini)")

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

            getDisplayModeManager()
            setupFrameRateMatching()
            if (frameRateController?.active == true) {
                applyFrameRate()
            }
        }

        topMetadataOverlayEnabled = PreferenceManager
            .getDefaultSharedPreferences(this)
            .getBoolean(
                "pref_top_metadata_overlay_enabled",
                true
            )
        displayModeConfig().nativeResolutionEnabled = (ObjectHolder.getInstance(this).primary as SharedPreferences)
            .getBoolean("native_resolution_enabled", false)
        displayModeConfig().autoResolutionEnabled = ObjectHolder.getInstance(this)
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
                ?.findViewById<View?>(androidx.media3.ui.R.id.exo_progress) as? DefaultTimeBar)?.apply {
                // Each key press on the time bar seeks 10 000 ms, which is 10 seconds.
                setKeyTimeIncrement(10_000)
                setOnKeyListener(KeyListener2(this@VideoPlayerActivity_TV, 0))
                // The listener is removed before it is added, so running this setup again does not
                // register playerListener twice.
                removeListener(playerListener)
                addListener(playerListener)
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
            updateProgressPosition(player?.currentPosition ?: C.TIME_UNSET)
            updateControlsState(false)

            if (playerView == null) {
                Log.e("VideoPlayerActivity_TV", "getString(R.string.error_playerview_non_trouvée)")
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
            Log.d("VideoPlayerActivity_TV", "getString(R.string.log_toutes_les_vues_ont_été_initialisées_avec_succès)")
            true
        } catch (e: Exception) {
            e
        } else initError

        // Initialization failure shows a toast and calls finish(). An exception, when present, is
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
        videoUrl = normalizeVideoUrl(videoUrl)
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
            preloadChannels(actualChannelId, -999L, true)
            try {
                ChannelCache.setCurrentGroupId(-999L)
                ChannelCache.setContextKey("groupId:-999")
            } catch (_: Exception) {
            }
        } else {
            preloadChannels(actualChannelId, currentGroupContextId, false)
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
        if (shouldUseSharedPlayer && sharedExoPlayer != null) {
            Log.d("VideoPlayerActivity_TV", "getString(R.string.log_utilisation_du_lecteur_partagé)")
            trackSelector = com.bumptech.glide.d_2.b
            if (trackSelector == null) {
                Log.w(
                    "VideoPlayerActivity_TV",
                    "Shared player recovered without track selector reference. Audio option dialog may be degraded.",
                )
            }
            val sharedPlayer = sharedExoPlayer!!
            player = sharedPlayer
            analyticsListener.attach(sharedPlayer)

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
                    attachPlayerToView(pv, localPlayer)
                } else {
                    // Attache différée jusqu'à ce que la surface soit prête (avec repli après 300 ms)
                    val attached = booleanArrayOf(false)
                    val doAttach = androidx.media3.exoplayer.audio.i_2(24, this, attached, pv, localPlayer)
                    if (isSurfaceViewType) {
                        val sv = currentSurface as SurfaceView
                        val cb = k0_2(doAttach, 1)
                        sv.holder.addCallback(cb)
                        pv.postDelayed(doAttach, 300)
                    } else if (currentSurface is TextureView) {
                        if (currentSurface.isAvailable) doAttach.run()
                        else {
                            currentSurface.surfaceTextureListener =
                                TextureViewListener(doAttach, currentSurface)
                            pv.postDelayed(doAttach, 300)
                        }
                    } else {
                        doAttach.run()
                    }
                }
            }
            // The static handoff references are cleared once taken. A later onCreate then finds
            // sharedExoPlayer null and builds its own player instead of sharing this one.
            com.bumptech.glide.d_2.a_3 = null
            com.bumptech.glide.d_2.b = null
            sharedExoPlayer = null
            analyticsCollector.reset()
            bindPlayerView()
            restoreSharedPlayerState()
            startProgressUpdates()
            attachPlayerListeners()
            try {
                val uri = player?.currentMediaItem?.localConfiguration?.uri
                if (uri != null) {
                    currentUrl = normalizeVideoUrl(uri.toString())
                    // The flag is true only for an HLS URL and false when the URL could not be
                    // derived.
                    isMediaSourceCatchup = currentUrl?.let { StreamUrls.isHlsUrl(it) } ?: false
                    streamInfoTracker().setStreamUrl(currentUrl)
                }
            } catch (_: Exception) {}
            setupTimeBar()
            updateProgressPosition(player?.currentPosition ?: C.TIME_UNSET)
            updateControlsState(false)
            handedOverExisting = true
        }

        if (!handedOverExisting) {
            // Without a handed-over player a video URL is mandatory, and onCreate stops here when
            // it is missing.
            if (videoUrl == null) {
                Log.e("VideoPlayerActivity_TV", "Erreur : URL de la vidéo manquante")
                Toast.makeText(this,
                    getString(R.string.toast_erreur_url_de_la_vidéo_manquante),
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
            val fromUrl = normalizeChannelId(extractChannelIdFromUrl(currentUrl))
                ?: normalizeChannelId(extractChannelIdFromUrl(videoUrl))
            var fromPlayer: String? = null
            if (fromUrl == null) {
                val mediaUri = player?.currentMediaItem?.localConfiguration?.uri?.toString()
                if (mediaUri != null) {
                    // Essaye d'extraire depuis l'URL du média en cours
                    fromPlayer = normalizeChannelId(extractChannelIdFromUrl(mediaUri))
                }
            }
            channelId = fromUrl ?: fromPlayer
        }
        clockText?.let { view ->
            val date = Date()
            ensureDateFormat()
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
        restoreFocus()
        setupNavigator()
        setupChannelHistory()

        // The actual channel id wins. Without it, the slug is used when the EPG id is null or
        // empty, and the EPG id otherwise. Only a null result skips the background load and falls
        // back to the intent's names.
        val resolvedChannelId = when {
            actualChannelId != -1 -> actualChannelId.toString()
            epgChannelIdFromIntent.isNullOrEmpty() -> channelSlug
            else -> epgChannelIdFromIntent
        }
        if (resolvedChannelId != null) {
            runInBackground(ChannelLoadTask(this,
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
        updateChannelInfo()

        startEpgRefresh()
        playerView!!.controllerShowTimeoutMs = 3000
        playerView!!.controllerHideOnTouch = true
        playerView!!.controllerAutoShow = false

        setupPlayerControls()

        val offsetSeconds =
            (ObjectHolder.getInstance(this).primary as SharedPreferences)
                .getFloat("audio_offset", 0f)

        // The offset is applied only when it is non-zero, with speed left at 1. A stored 0 leaves
        // the player's parameters and audio attributes untouched.
        player?.let { p: ExoPlayer ->
            if (offsetSeconds != 0f) {
                p.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(), true
                )
                p.playbackParameters =
                    PlaybackParameters(1f, offsetSeconds)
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
                    name = intentChannelName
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

        val rootView: ViewGroup = findViewById(android.R.id.content)
        controlsHider = ChannelFavManager(this, rootView, ControllerBinding(this))
        controlsHider.attach()
        refreshOverlay()

    }

}
