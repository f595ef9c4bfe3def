package com.albevo.wave_iptv

import androidx.appcompat.app.AlertDialog

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.View
import android.view.animation.Animation
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.myapp.wave.R
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.ui.views.PreviewDotsLoadingView
import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager
import app.ui.AudioOffsetProcessor
import app.ui.ChannelFavManager
import app.ui.ChannelHistoryAdapter
import app.ui.ControllerBinding
import app.ui.DatabaseHolder
import app.ui.DaySelectorAdapter
import app.ui.DialogClickHandler
import app.ui.EpgCache
import app.ui.GroupNavigatorAdapter
import app.ui.PlaybackEventListener
import app.ui.PlayerActionTask2
import app.ui.ProgramGuideAdapter2
import app.ui.SurfaceFlowLogger
import app.ui.TvUiTask
import app.ui.ViewActionTask
import app.iptv.util.IptvUtils
import app.iptv.util.ObjectHolder
import app.iptv.util.ViewHost
import oa.ChannelSelectionState
import oa.ImageLoader
import q9.CursorUtil
import app.playback.AnalyticsEventListener
import app.playback.PlaybackWatchdog
import app.ui2.AutoFramerateController
import app.ui2.PlayerHost
import app.ui2.PlayerSettings
import w.LruCache2

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService

@UnstableApi
open class VideoPlayerActivity_TV : BaseActivity(), PlaybackEventListener, ViewHost, PlayerHost {

  var player: ExoPlayer? = null
  var playerView: PlayerView? = null
  var clockText: TextView? = null
  var clockView: TextView? = null

  var isPreviewing = false

  var audioOffsetControl: View? = null
  var timeFormat: SimpleDateFormat? = null
  var dateFormat: SimpleDateFormat? = null
  var dateTimeFormat: SimpleDateFormat? = null
  var cachedDatePattern: String? = null
  var cachedTimeZoneId: String? = null
  var channelHistoryLayout: View? = null
  var controlBar: View? = null

  var currentChannel: ChaineTVEntity? = null
  var pendingChannel2: ChaineTVEntity? = null

  var isEpgVisible = false
  var channelProvider: ControllerBinding? = null

  var isChannelSwitching = false
  var audioOffsetControlsContainer: View? = null
  var passthroughActive = false
  var isReady = false

  var currentUrl: String? = null
  var currentChannelName: String? = null
  var lastPlaybackTime = 0L
  var groupAdapter: GroupNavigatorAdapter? = null
  var channelListAdapter: TvUiTask? = null
  var initialized = false
  var pendingChannel: TvUiTask? = null
  var lastSeekPosition3 = 0L

  var channelId: String? = null

  val channelCache = LruCache2<String, Any>(500)

  var lastSelection: PlayerSettings? =
          null
  val mainHandler2 = Handler(Looper.getMainLooper())

  var previousIndex: Int = -1
  var currentGroupContextId: Long = -1L
  var isCustomGroup: Boolean = false
  val recentChannelIds = LinkedHashSet<String>()

  var isMediaSourceCatchup = false

  val analyticsCollector = ImageLoader()

  var channelCache3: PlaybackWatchdog? = null
  var epgRepository: AnalyticsEventListener? = null

  var mediaSourceFactory: AutoFramerateController? = null

  val analyticsListener = ChannelSelectionState()

  var analyticsListener2: SurfaceFlowLogger? = null

  var categoryAdapter: DatabaseHolder? = null
  var channelRecycler: ChannelHistoryAdapter? = null
  var historyRecyclerView: RecyclerView? = null

  lateinit var backgroundExecutor: ExecutorService
  var dialogHelper: AlertDialog? = null

  var audioOffsetProcessor: AudioOffsetProcessor? = null
  var audioOffsetMs: Long = 0L

  var bufferingTextView: TextView? = null
  var statusTextView: TextView? = null
  var descriptionView: TextView? = null

  var loadingProgress: ProgressBar? = null
  var previewLoadingView: PreviewDotsLoadingView? = null

  var channelRecyclerView: RecyclerView? = null
  var stickyLayoutManager: StickyFocusLinearLayoutManager? = null
  var playerActionTask: PlayerActionTask2? = null
  var daySelectorAdapter: DaySelectorAdapter? = null
  var programGuideAdapter: ProgramGuideAdapter2? = null
  var channelFavManager: ChannelFavManager? = null
  var epgCache: EpgCache? = null

  var pendingRunnable: Runnable? = null
  var delayedRunnable: Runnable? = null

  var fadeAnimation: Animation? = null
  var slideInAnimation: Animation? = null
  var slideOutAnimation: Animation? = null
  var enterAnimation: Animation? = null
  var exitAnimation: Animation? = null

  var channelName: String? = ""

  var bufferingHandler: Handler = Handler(Looper.getMainLooper())

  val delayHandler3 = Handler(Looper.getMainLooper())

  fun updateFramerateStatus(view: TextView?) {
    if (view == null || channelProvider == null) return
    try {
      val status: String =
              if (!channelProvider!!.isSupported()) {
                getString(R.string.auto_framerate_status_not_supported)
              } else if (channelProvider!!.enabled) {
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
                val mf = getManualFramerateConfig()
                if (mf != null) getString(R.string.auto_framerate_status_manual, mf.fps)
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
    val channelUrl = adjustLiveUrl(currentChannel?.url)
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

      runOnBackground(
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
        val item = if (pos in 0 until it.differ.items.size) it.getItemAt(pos) as GroupEntity? else null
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
      val surface = CursorUtil.getVideoSurface(view) ?: return false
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
      if (dateFormat != null && dateTimeFormat != null && pref == cachedDatePattern && tzId == cachedTimeZoneId) {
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
    val clamped = clampSeekOffset(offsetMs)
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

    audioOffsetProcessor?.setOffsetMs(clamped)
    Log.i(
            "VideoPlayerActivity_TV",
            "applyAudioOffset: applied ${clamped}ms, processorActive=${audioOffsetProcessor?.active}"
    )
  }

  fun releasePlayer2() {
    val exo = player
    channelCache3?.let {
      it.isRunning = false
      it.handler.removeCallbacks(it.checkRunnable)
    }
    getPlaybackHelper().resetResumeStats()
    cancelHideRunnable()

// Release pending runnables
    dispatchPendingDismiss()
    clearPendingPlaybackTasks()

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
    analyticsListener.setSelection(null)
    cancelPendingDelays()
    // Analytics listeners and the framerate estimator are detached while the player still exists,
    // because release() below makes it unusable.
    exo?.let { p ->
      mediaSourceFactory?.let { detector ->
        detector.analyticsListener?.let { al ->
          try {
            p.removeAnalyticsListener(al)
          } catch (ignored: Exception) {}
        }
        if (detector.framerateEstimator != null && detector.isEstimatorEnabled()) {
          try {
            detector.framerateEstimator?.detachFromPlayer(p)
            detector.framerateEstimator.reset()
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
        analyticsCollector.detach(p)
      } catch (ignored: Exception) {}
      try {
        p.stop()
        p.clearMediaItems()
        p.release()
      } catch (ignored: Exception) {}

      // This static reference is cleared only when it points at the player being released.
      if (com.bumptech.glide.d_2.a_3 === p) {
        com.bumptech.glide.d_2.a_3 = null
        com.bumptech.glide.d_2.b =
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
}
