package com.albevo.wave_iptv

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.d_2
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.transformer.i_2
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import buffering.LoadControlManager
import buffering.StreamProfile
import cache.BoundedCache
import com.google.common.collect.ImmutableList
import com.myapp.wave.R
import com.albevo.wave_iptv.ui.views.PreviewDotsLoadingView
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager
import dialogs.PlayerDialog
import display.FramerateController
import app.ui2.PlayerHost
import epgtime.EpgDay
import helpers.DateSource
import helpers.DisplayHelper
import helpers.Settings
import helpers.TimeSource
import app.iptv.util.ViewHost
import player.DataSourceProvider
import mediasource.LiveUrlDetector
import player.LoadRetryPolicy
import player.RenderersFactoryProvider
import playerstate.PlaybackStats
import playerstate.PlayerRegistry
import session.AccountSession
import tvui.AudioOffsetProcessor
import tvui.ChannelCacheLoadTask
import tvui.ChannelCacheStore
import app.ui.ChannelHistoryAdapter
import tvui.ChannelHistoryStore
import tvui.ChannelListAdapter
import tvui.ChannelLoadJob
import tvui.ChannelPositionTask
import app.ui.DelayedRunnable
import tvui.DisplayModeState
import tvui.EpgLoadTask
import tvui.EpgPrefetchTask
import tvui.GroupSelector
import tvui.HistoryClickListener
import tvui.InfoOverlay
import tvui.ListKeyListener
import tvui.PanelController
import tvui.PanelTask
import app.ui.PlaybackEventListener
import tvui.PlayerEventCallback
import app.ui.TvAnimationListener
import app.ui.TvUiTask
import tvui.VideoTrackChoice
import tvui.ZapController
import video.DisplayMode
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Playback screen for TV. Every Handler here is bound to the main looper, so tasks posted through
 * them run on the UI thread.
 */
@UnstableApi
open class VideoPlayerActivity_TV : BaseActivity(), PlaybackEventListener, ViewHost, PlayerHost {
    @JvmField var trackSelector: DefaultTrackSelector? = null
    @JvmField var imageView: ImageView? = null
    @JvmField var linearLayout: LinearLayout? = null
    @JvmField var panelView: View? = null
    @JvmField var currentVideoUrl: String? = null
    @JvmField var audioCapabilities: AudioCapabilities? = null
    @JvmField var passthroughRequested: Boolean = false
    @JvmField var passthroughAllowed: Boolean = false
    @JvmField var channelRecyclerView2: RecyclerView? = null
    @JvmField var stickyLayoutManager: StickyFocusLinearLayoutManager? = null
    @JvmField var passthroughActive: Boolean = false
    @JvmField var firstReadyHandled: Boolean = false
    @JvmField var panelController: PanelController? = null
    @JvmField var firstFrameHandled: Boolean = false
    @JvmField var groupSelector: GroupSelector? = null
    @JvmField var playerDialog: PlayerDialog? = null
    @JvmField var loadingProgress: ProgressBar? = null
    @JvmField var channelProgress: ProgressBar? = null
    @JvmField var uiTask: TvUiTask? = null
    @JvmField var programProgress: ProgressBar? = null
    @JvmField var zapController: ZapController? = null
    @JvmField var statusText: TextView? = null
    @JvmField var selectedEpgDay: EpgDay? = null
    @JvmField var channelNumberText: TextView? = null
    @JvmField var fadeInAnimation: Animation? = null
    @JvmField var topMetadataOverlayEnabled: Boolean = false
    @JvmField var pendingRunnable: Runnable? = null
    @JvmField var timeFormat: SimpleDateFormat? = null
    @JvmField var dateFormat: SimpleDateFormat? = null
    @JvmField var historyPanel: View? = null
    @JvmField var displayModeState: DisplayModeState? = null
    @JvmField var historyShowAnimation: Animation? = null
    @JvmField var historyHideAnimation: Animation? = null
    @JvmField var slideAnimation: Animation? = null
    @JvmField var framerateController: FramerateController? = null
    @JvmField var historyRecyclerView: RecyclerView? = null
    @JvmField var dataSourceProvider: DataSourceProvider? = null
    @JvmField var historyAdapter: ChannelHistoryAdapter? = null
    @JvmField var historyEmptyMessage: TextView? = null
    @JvmField var historyStore: ChannelHistoryStore? = null
    @JvmField var controlsView: View? = null
    @JvmField var player: ExoPlayer? = null
    @JvmField var playerView: PlayerView? = null
    @JvmField var titleText: TextView? = null
    @JvmField var infoOverlay: InfoOverlay? = null
    @JvmField var fadeOutAnimation: Animation? = null
    @JvmField var audioOffsetProcessor: AudioOffsetProcessor? = null
    @JvmField var previewLoadingView: PreviewDotsLoadingView? = null
    @JvmField var channelRecyclerView: RecyclerView? = null
    @JvmField var subtitleText: TextView? = null
    @JvmField var channelAdapter: ChannelListAdapter? = null
    @JvmField var hdrMode: Int = 0
    @JvmField var hdrCheckDone: Boolean = false
    @JvmField var hdrSwitchDone: Boolean = false
    @JvmField var uiHandler: Handler? = Handler(Looper.getMainLooper())
    @JvmField val playbackStats = PlaybackStats()
    @JvmField var currentChannel: ChaineTVEntity? = null
    @JvmField val playerRegistry = PlayerRegistry()
    @JvmField val timelineWindow = Timeline.Window()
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
    @JvmField var retryCount: Int = 0
    @JvmField var errorCount: Int = 0
    @JvmField var errorShown: Boolean = false
    @JvmField val overlayHandler = Handler(Looper.getMainLooper())
    @JvmField val overlayHideTask = DelayedRunnable(this, 4)
    @JvmField var clockHandler: Handler? = Handler(Looper.getMainLooper())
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
    @JvmField var epgHandler: Handler? = Handler(Looper.getMainLooper())
    @JvmField val historyHandler = Handler(Looper.getMainLooper())
    @JvmField var historyVisible: Boolean = false
    @JvmField var channelLoadJob: ChannelLoadJob? = null
    @JvmField var cachedGroupName: String? = null
    @JvmField var cachedGroupId: Long = -1L
    @JvmField var cachedChannelIndex: Int = -1
    /**
     * LinkedHashSet keeps the insertion order of the keys.
     */
    @JvmField val recentChannelKeys = LinkedHashSet<Any>()
    @JvmField var lastPositionMs: Long = 0L
    @JvmField var lastUpdateMs: Long = 0L

    fun saveDisplayMode(mode: DisplayMode) {
        val key = displayModePreferenceKey() ?: return
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putString(
                key,
                "${mode.width}x${mode.height}@" + String.format(Locale.US, "%.3f", mode.refreshRate)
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
        pendingAudioOffset = clampAudioOffset(offset)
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

    fun initializeChannelCache(channelIndex: Int, groupId: Long, allChannels: Boolean) {
        val userId = AccountSession.getInstance(this).getUserId()
        val playlistId = AccountSession.getInstance(this).getPlaylistId()
        // The all-channels path does not check the ids for -1; only the group path requires all
        // three.
        if (allChannels) {
            runOnCacheExecutor(d_2(this, userId, playlistId, channelIndex))
            return
        }
        // -1 marks a missing id. If any of the three is missing, the cache state is reset and
        // playback continues with no initial channel.
        if (groupId != -1L && userId != -1L && playlistId != -1L) {
            runOnCacheExecutor(ChannelCacheLoadTask(this, groupId, playlistId, userId, channelIndex))
        } else {
            Log.e(
                "VideoPlayerActivity_TV",
                "initializeChannelCache: Informations manquantes (groupeId, userId ou playlistId) pour initialiser le cache."
            )
            channelCacheLoading = false
            ChannelCacheStore.clear()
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
        updateTimeshiftPosition(-9223372036854775807L)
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
            var url = resolvePlaybackUrl(stringExtra)
            if (url == null || url.isEmpty()) {
                url = stringExtra
            }
            if (url == null || url.isEmpty()) {
                Log.e("VideoPlayerActivity_TV", "initializePlayer: aucune URL de lecture disponible")
                Toast.makeText(
                    this,
                    getString(R.string.toast_erreur_url_de_la_vidéo_manquante),
                    Toast.LENGTH_SHORT
                ).show()
                finish()
                return
            }
            // Timeshift state is cleared before a new player exists, so nothing from the previous
            // stream is carried over.
            resetTimeshift()
            val controller = framerateController
            if (controller != null) {
                controller.currentHdrLabel = ""
                controller.overlay.refresh()
            }
            hdrMode = (Settings.get(this).prefs as SharedPreferences).getInt("hdr_mode_tv", 0)
            // The HDR flags are reset so that applyHdrMode and the later checks run again for this
            // stream.
            hdrSwitchDone = false
            hdrCheckDone = false
            applyHdrMode()
            val isLive = LiveUrlDetector.isLive(url)
            val profile: StreamProfile = resolveStreamProfile()
            // These flags are reset before the new player is built, so the first-ready and
            // first-frame handling fire once for this stream.
            firstReadyHandled = false
            firstFrameHandled = false
            if (player != null) {
                releasePlayer()
            }
            playbackStats.reset()
            DisplayHelper.apply(this)
            val appContext: Context = if (applicationContext != null) {
                applicationContext
            } else {
                this
            }
            audioOffsetProcessor = AudioOffsetProcessor(this)
            // The saved offset is applied before buildAudioSink() is called below.
            savedAudioOffset = (Settings.get(this).prefs as SharedPreferences).getLong("audio_offset_tv", 0L)
            val offset = savedAudioOffset
            audioOffsetProcessor!!.applyOffset(offset)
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
            applyTrackSelectionPreferences(builder)
            // Tunneling is off unless the preference enables it. Exceeding renderer capabilities
            // lets a track still be chosen when none is reported as supported. Adaptation is
            // limited to seamless switches between tracks of the same MIME type.
            builder.setTunnelingEnabled(
                (Settings.get(this).prefs as SharedPreferences).getBoolean("audio_tunneling_enabled", false)
            )
                .setExceedRendererCapabilitiesIfNecessary(true).setAllowVideoNonSeamlessAdaptiveness(false)
                .setAllowVideoMixedMimeTypeAdaptiveness(false)
            trackSelector!!.setParameters(builder.build())
            val control: DefaultLoadControl = getLoadControlManager().createLoadControl(isLive, profile)
            val selector = trackSelector!!
            val loadManager: LoadControlManager = getLoadControlManager()
            // The provider and its factories are built once and reused on later calls. The retry
            // policy is set only when the media source factory is first created.
            if (dataSourceProvider == null) {
                dataSourceProvider = DataSourceProvider(this)
            }
            val provider = dataSourceProvider!!
            if (provider.mediaSourceFactory == null) {
                if (provider.dataSourceFactory == null) {
                    val context = provider.context
                    val httpFactory: DefaultHttpDataSource.Factory = provider.createHttpFactory()
                    provider.dataSourceFactory = DefaultDataSource.Factory(context, httpFactory)
                }
                val dataSourceFactory = provider.dataSourceFactory
                val factory = DefaultMediaSourceFactory(dataSourceFactory)
                provider.mediaSourceFactory = factory
                if (provider.errorPolicy == null) {
                    provider.errorPolicy = LoadRetryPolicy()
                }
                factory.setLoadErrorHandlingPolicy(provider.errorPolicy)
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
            playerRegistry.attach(newPlayer)
            val bufferManager = getLoadControlManager()
            bufferManager.isLive = isLive
            bufferManager.profile = profile
            isLiveSource = isLive
            val framerate = getFramerateController()
            val currentPlayer = player
            if (currentPlayer != null && framerate != null) {
                // If the framerate listener fails to attach, the error is only logged and playback
                // still starts.
                try {
                    framerate.attachTo(currentPlayer)
                    Log.d("VideoPlayerActivity_TV", "Listener auto-framerate ajout\u00e9 au player")
                } catch (e: Exception) {
                    Log.e("VideoPlayerActivity_TV", "Erreur lors de l'ajout du listener auto-framerate", e)
                }
            }
            registerAnalytics()
            // A null source throws here, and the catch below hands it to handleInitError.
            val source: BaseMediaSource = buildMediaSource(url, true, isLive, profile)
                ?: throw IllegalStateException("Impossible de construire la MediaSource pour " + url)
            // The intent is updated with the URL actually played, so a later read of the extra
            // sees the resolved one.
            intent.putExtra("videoUrl", url)
            currentVideoUrl = url
            getLoadControlManager().setCurrentUrl(url)
            // Listeners are attached before setMediaSource and prepare(), so the events those
            // calls cause reach them.
            attachPlayerListeners()
            player!!.setMediaSource(source)
            applyTrackPreferences()
            player!!.prepare()
            player!!.play()
            schedulePostStartUi()
            startProgressUpdates()
            refreshChannelInfo()
            updateTimeshiftPosition(player!!.currentPosition)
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
            val day = EpgDay.of(TimeSource.current(this))
            // -1 and -999 both end up as -999.
            val effectiveGroupId = if (groupId != -999L && groupId != -1L) groupId else -999L
            while (position < end) {
                val entity = channels[position] as ChaineTVEntity?
                if (entity != null && playlistId != -1L) {
                    val key = buildEpgCacheKey(entity, playlistId)
                    // A key enters pendingEpgKeys only on a cache miss. add() returns false for a
                    // key that is already queued, so each channel is fetched once.
                    if (key != null && getCachedEpg(System.currentTimeMillis(), key) == null && pendingEpgKeys.add(key)) {
                        runOnEpgExecutor(EpgPrefetchTask(this, entity, effectiveGroupId, playlistId, day, key))
                    }
                }
                position++
            }
        }
    }

    fun applyAutoFramerateMode() {
        try {
            val mode = Settings.get(this).getAutoFramerateMode()
            val state = displayModeState
            if (state != null) {
                // Only mode 1 enables auto-framerate. If reading the preference fails, the current
                // state is kept.
                state.autoFramerateEnabled = mode == 1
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
        if (selectedEpgDay!! != EpgDay.of(DateSource.current(this))) {
            val list = channelRecyclerView
            if (list != null) {
                val adapter = channelAdapter
                if (adapter != null && adapter.itemCount > 0) {
                    list.post(PanelTask(this, 29))
                }
            }
            return
        }
        val list = channelRecyclerView
        if (list != null) {
            val adapter = channelAdapter
            if (adapter != null && adapter.itemCount != 0) {
                try {
                    val selected = channelAdapter!!.selectedPosition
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
                        if (requestFocus && channelAdapter!!.itemCount > 0) {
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
        var url = currentVideoUrl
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
                    getFramerateController()
                    // A track counts as HDR when hdrTypeOf gives a non-empty label. When
                    // framerateController is null every track counts as SDR, so hdr = true finds
                    // nothing.
                    if (hdr == !TextUtils.isEmpty(
                            if (framerateController != null) FramerateController.hdrTypeOf(trackFormat) else ""
                        )
                    ) {
                        // Every matching track is kept in indices, not only the best one.
                        indices.add(i)
                        if (format == null || isBetterVideoFormat(trackFormat, format)) {
                            format = trackFormat
                        }
                    }
                }
            }
            if (!indices.isEmpty() && format != null) {
                val candidate = VideoTrackChoice(group, ImmutableList.copyOf(indices), format)
                // A group replaces the current best only if its top format is strictly better. On
                // a tie, the earlier group wins.
                if (best != null && !isBetterVideoFormat(format, best.format)) {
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
        val epgId = entity.epgId
        // The EPG id is preferred. When it is null or empty, the numeric entity id is used as
        // text.
        program.setChannelId(if (epgId == null || epgId.isEmpty()) entity.id.toString() else epgId)
        program.setTitle(getString(R.string.btn_programme_indisponible))
        val string: String? = getString(R.string.text_information_non_disponible)
        program.description = string ?: ""
        program.startTime = format.format(Date(start))
        program.endTime = format.format(Date(end))
        program.isPlaceholder = true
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
            val state = displayModeState
            // Turning the overlay off restores the default display mode, except while a switch is
            // in progress or when displayHandler is null.
            if ((state == null || !state.switchInProgress) && displayHandler != null) {
                val controller = getFramerateController()
                controller?.restoreDefaultMode()
            }
        }
    }

    fun loadAndFillEpg(entity: ChaineTVEntity?, forceRefresh: Boolean) {
        val playlistId = currentPlaylistId()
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
        runOnEpgExecutor(EpgLoadTask(this, entity, playlistId, forceRefresh))
    }

    fun initChannelHistoryPanel() {
        val panel = historyPanel
        // Without historyPanel this does nothing. With it, historyShowAnimation and
        // historyHideAnimation must already be set.
        if (panel != null) {
            historyStore = ChannelHistoryStore.getInstance(this)
            historyRecyclerView = panel.findViewById<View>(R.id.historyRecyclerView) as RecyclerView
            historyEmptyMessage = panel.findViewById<View>(R.id.historyEmptyMessage) as TextView
            val loadingIndicator = panel.findViewById<View>(R.id.historyLoadingIndicator) as ProgressBar
            historyRecyclerView!!.layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            val adapter = ChannelHistoryAdapter(this)
            historyAdapter = adapter
            historyRecyclerView!!.adapter = adapter
            // The same listener type handles both clicks and item actions.
            historyAdapter!!.setOnChannelHistoryItemClickListener(HistoryClickListener(this))
            historyAdapter!!.itemActionListener = HistoryClickListener(this)
            historyShowAnimation!!.setAnimationListener(TvAnimationListener(this, 5))
            historyHideAnimation!!.setAnimationListener(TvAnimationListener(this, 6))
            historyRecyclerView!!.setOnKeyListener(ListKeyListener(this, 1))
        }
    }

    companion object {
        /** Time before now covered by a placeholder programme. */
        @JvmField
        val PLACEHOLDER_BEFORE_MS: Long

        /** Time after now covered by a placeholder programme. */
        @JvmField
        val PLACEHOLDER_AFTER_MS: Long
    }
}
