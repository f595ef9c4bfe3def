package com.albevo.wave_iptv

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.myapp.wave.R
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager
import app.ui.DiffCallback
import app.ui.ChannelCache
import app.ui.TvUiTask
import app.ui.ChannelLoadedTask
import app.ui.SurfaceFlowLogger
import app.ui.EpgCache
import app.ui.EpgAdapter
import app.ui.ChannelNavigatorAdapter
import app.ui.NavigatorCacheEntry
import app.ui.PlaybackEventListener
import app.ui.GroupNavigatorAdapter
import app.ui.KeyRepeatScroller
import app.ui.PlayerClickListener
import app.ui.ControlVisibilityListener
import app.ui.PlayerActionTask2
import app.ui.ProgramGuideAdapter2
import ui.ChannelLoadTask
import app.ui.PanelFocusListener
import app.ui.FocusStyleListener
import app.ui.FocusAnimationListener
import app.ui.TvAnimationListener
import app.ui.KeyListener2
import app.ui.DelayedRunnable

import app.iptv.util.ViewHost
import app.iptv.util.ObjectHolder
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import state.ChannelSelectionState

import app.playback.AnalyticsEventListener
import app.playback.PlaybackSessionController
import app.playback.BufferConfig
import app.playback.PlayerEventListener

import app.ui2.PlayerHost
import app.data.SessionManager2

import cache.LruCache2

@UnstableApi
class VideoPlayerActivity_TV : BaseActivity(), PlaybackEventListener, ViewHost, PlayerHost {

    companion object {
        /**
         * Entries are matched against lowercased MIME strings, so they must be stored in
         * lowercase.
         */
        @JvmField
        val AUDIO_MIME_TYPES: HashSet<String> = HashSet()
    }

    @JvmField var clockTextView: TextView? = null
    @JvmField var trackSelector: DefaultTrackSelector? = null
    @JvmField var overlayView: View? = null
    @JvmField var groupListView: RecyclerView? = null
    @JvmField var channelsRecyclerView: RecyclerView? = null
    @JvmField var liveButton: LinearLayout? = null
    @JvmField var epgRecyclerView: RecyclerView? = null
    @JvmField var audioOffsetButton: View? = null
    @JvmField var categoryScroller: KeyRepeatScroller? = null
    @JvmField var channelScroller: KeyRepeatScroller? = null
    @JvmField var epgScroller: KeyRepeatScroller? = null
    @JvmField var audioFlagEnabled = false
    @JvmField var categoryLayoutManager: StickyFocusLinearLayoutManager? = null
    @JvmField var audioPassthroughAllowed = false
    @JvmField var stickyLayoutManager: StickyFocusLinearLayoutManager? = null
    @JvmField var passthroughActive = false
    @JvmField var channelLayoutManager: StickyFocusLinearLayoutManager? = null
    @JvmField var isChannelSwitching = false
    @JvmField var groupAdapter: GroupNavigatorAdapter? = null
    @JvmField var channelAdapter3: ChannelNavigatorAdapter? = null
    @JvmField var epgAdapter2: EpgAdapter? = null
    @JvmField var categoryProgressBar: ProgressBar? = null
    @JvmField var channelProgressBar: ProgressBar? = null
    @JvmField var clockView: TextView? = null
    @JvmField var channelFadeAnimation: Animation? = null
    @JvmField var hideHandler: Handler? = null
    @JvmField var connectionStatusView: TextView? = null
    @JvmField var timeFormat: SimpleDateFormat? = null
    @JvmField var dateTimeFormat: SimpleDateFormat? = null
    @JvmField var channelNameView: TextView? = null
    @JvmField var fadeInAnimation: Animation? = null
    @JvmField var analyticsListener: AnalyticsEventListener? = null
    @JvmField var analyticsListener2: SurfaceFlowLogger? = null
    @JvmField var playbackHelper: PlaybackSessionController? = null
    @JvmField var player: ExoPlayer? = null
    @JvmField var playerView: PlayerView? = null
    @JvmField var epgCache: EpgCache? = null
    @JvmField var errorTextView: TextView? = null
    @JvmField var descriptionView: TextView? = null
    @JvmField var programGuideAdapter: ProgramGuideAdapter2? = null
    @JvmField var mainHandler: Handler? = Handler(Looper.getMainLooper())
    @JvmField var currentChannelEntity: ChaineTVEntity? = null
    @JvmField val channelSelectionState = ChannelSelectionState()
    @JvmField val currentTimeline = Timeline.Window()
    @JvmField var isFromFavorites = false
    @JvmField var forceNextSwitchFromFavorites = false
    @JvmField val dismissInfoRunnable = DelayedRunnable(this, 4)
    @JvmField val groupSelectionTask = DelayedRunnable(this, 5)
    @JvmField var handler: Handler? = Handler(Looper.getMainLooper())
    @JvmField var audioOffsetMs = 0L
    @JvmField var isChannelChanging = false
    /**
     * Holds at most 32 entries.
     */
    @JvmField val channelCache = LruCache2<String, Any>(32)
    /**
     * Backed by a ConcurrentHashMap, so it can be changed from several threads without a lock.
     */
    @JvmField val activeRequests: MutableSet<Any> = Collections.newSetFromMap(ConcurrentHashMap<Any, Boolean>())
    /**
     * Bound to the main looper, like handler and mainHandler.
     */
    @JvmField var backgroundHandler: Handler? = Handler(Looper.getMainLooper())
    @JvmField var currentRetryCount = 0
    @JvmField var currentChannelName: String? = null
    /**
     * Keeps insertion order.
     */
    @JvmField val recentChannelIds = LinkedHashSet<Any>()
    @JvmField var lastUpdateTime = 0L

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
        if (overlayView == null || groupListView == null || channelsRecyclerView == null || epgRecyclerView == null) {
            return
        }

        groupListView!!.layoutManager = StickyFocusLinearLayoutManager().apply {
            setEdgeCount(4)
            setAnchorRatio(0.5f)
        }.also { categoryLayoutManager = it }
        groupListView!!.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        groupListView!!.overScrollMode = View.OVER_SCROLL_NEVER
        groupListView!!.isFocusable = true
        groupListView!!.isFocusableInTouchMode = true

        groupAdapter = GroupNavigatorAdapter(this, DiffCallback(4), this)
        groupListView!!.adapter = groupAdapter
        groupListView!!.setHasFixedSize(true)
        groupListView!!.setItemViewCacheSize(20)
        // The old scroller's pending repeats are cancelled before it is replaced, so they cannot
        // keep scrolling after the swap.
        if (categoryScroller != null) {
            categoryScroller!!.cancelPending()
        }
        categoryScroller = KeyRepeatScroller(this, groupListView!!)
        // The indices 0, 1 and 2 tell the shared focus and key listeners which of the three panels
        // fired.
        groupListView!!.onFocusChangeListener = PanelFocusListener(this, 0)
        groupListView!!.setOnKeyListener(KeyListener2(this, 4))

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
            channelScroller!!.cancelPending()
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
            epgScroller!!.cancelPending()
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

                        // A MIME in AUDIO_MIME_TYPES hands control to handleUnsupportedFormat;
                        // when that returns true the whole selection is abandoned, even if a
                        // playable track was already scored.
                        if (!TextUtils.isEmpty(mime) && AUDIO_MIME_TYPES.contains(mime.lowercase(Locale.ROOT))) {
                            if (handleUnsupportedFormat("ensureFunctionalAudioTrack")) {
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
                this.categoryProgressBar!!.setVisibility(8)
            }
            return
        }
        // Both -1 and -999 mean the favorites list. The channel cache is reset only for real
        // groups, and any failure of that reset is ignored.
        if (groupId != -1L && groupId != -999L) {
            this.isFromFavorites = false
            this.forceNextSwitchFromFavorites = false
            try {
                ChannelCache.reset()
            } catch (e: Exception) {
            }
        } else {
            this.isFromFavorites = true
            this.forceNextSwitchFromFavorites = true
        }
        if (this.categoryProgressBar != null) {
            this.categoryProgressBar!!.setVisibility(0)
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
                this.channelAdapter3!!.submitChannels(null)
                this.recentChannelIds.clear()
                val channelTask = ChannelLoadTask(this, groupId, currentUserId, activePlaylistId, startRequestTime, cacheKey)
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
                Log.d("VideoPlayerActivity_TV", "setupCustomControls: appel updateQualityButtonVisibility sur chaîne courante: " + this.currentChannelEntity!!.name)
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
        val currentChannelId = if (this.currentChannelEntity != null) this.currentChannelEntity!!.id else -1L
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
            this.runOnNavigatorExecutor(ChannelLoadTask(this, groupId, database, currentUserId, activePlaylistId, currentChannelId))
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

    override fun getExoPlayer(): ExoPlayer? {
        return player
    }
}
