package com.albevo.wave_iptv

import androidx.appcompat.app.AlertDialog

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.util.Pair
import android.view.View
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.transformer.i_2
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.p_2
import com.myapp.wave.R
import com.albevo.wave_iptv.entity.CustomGroupEntryEntity
import com.albevo.wave_iptv.entity.GroupEntity
import app.ui.ControllerBinding
import display.FramerateState
import framerate.FramerateInfoPanel
import framerate.StatsPanel
import app.iptv.util.ViewHost
import media.SurfaceUtil
import playback.ActivityDismissListener
import playback.ActivityTask
import app.ui2.AutoFramerateController
import playback.ChannelSession
import app.ui.ConfirmClickListener
import playback.ContentStatusInfo
import app.ui.DelayedRunnable
import playback.DialogCancelClickListener
import playback.DialogDismissListener
import playback.FramerateCheckedListener
import playback.GroupSortKey
import app.playback.PlaybackSessionController
import playback.PlayerActionTask
import app.ui2.PlayerHost
import playback.ProgramInfoTask
import app.ui.RecyclerFocusRunnable
import app.ui.SettingsDialogClickListener
import playback.StatusReporter
import playback.SubtitleTrackAdapter
import playback.SwitchShowListener
import playback.TaskRunner
import playback.TrackOverride
import app.ui.TrackSelectionAdapter
import app.ui.TrackSupportInfo
import app.data.SessionManager2
import app.ui.PlaybackEventListener
import app.ui2.PlayerSettings
import text.StringUtil
import video.FramerateSpec
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Locale

@UnstableApi
open class VideoPlayerActivity_TV : BaseActivity(), PlayerHost, PlaybackEventListener, ViewHost {
    var infoText: TextView? = null
    var statusText: TextView? = null
    var trackSelector: DefaultTrackSelector? = null
    var loadingProgress: ProgressBar? = null
    var listPanel: View? = null
    var groupNameText: TextView? = null
    var channelList: RecyclerView? = null
    var channelLogoImage: ImageView? = null
    var qualityIcon: ImageView? = null
    var controlsOverlay: View? = null
    var taskRunner: TaskRunner? = null
    var autoHideRunnable: PlayerActionTask? = null
    var infoOverlay: View? = null
    var topMetadataEnabled: Boolean = false
    var statsPanel: StatsPanel? = null
    var scheduledRunnable: Runnable? = null
    var clockText: TextView? = null
    var delayedTask: DelayedRunnable? = null
    var timeFormat: SimpleDateFormat? = null
    var framerateController: AutoFramerateController? = null
    var channelNumberText: TextView? = null
    var fadeInAnimation: Animation? = null
    var fadeOutAnimation: Animation? = null
    var framerateInfoPanel: FramerateInfoPanel? = null
    var groupList: RecyclerView? = null
    var controllerBinding: ControllerBinding? = null
    var framerateState: FramerateState? = null
    var channelInfoOverlay: View? = null
    var player: ExoPlayer? = null
    var playerView: PlayerView? = null
    var slideInAnimation: Animation? = null
    var timeBar: DefaultTimeBar? = null
    var slideOutAnimation: Animation? = null
    var sessionController: PlaybackSessionController? = null
    var startTimeText: TextView? = null
    var endTimeText: TextView? = null
    var programTitleText: TextView? = null
    var topMetadataText: TextView? = null
    var statusReporter: StatusReporter? = null
    var currentChannelId: Long = -1L
    var hdrMode: Int = 0 // 0 Auto, 1 Prefer HDR, 2 Force SDR
    var hdrSupported: Boolean = false
    var uiHandler = Handler(Looper.getMainLooper())
    /**
     * C.TIME_UNSET marks a time that is not yet known.
     */
    var startTimeMs: Long = C.TIME_UNSET
    var endTimeMs: Long = C.TIME_UNSET
    var seekPending: Boolean = false
    var autoHideHandler = Handler(Looper.getMainLooper())
    var pendingCount: Int = 0
    var pendingActive: Boolean = false
    val pendingHandler = Handler(Looper.getMainLooper())
    val pendingRunnable = DelayedRunnable(this, 5)
    var clockHandler = Handler(Looper.getMainLooper())
    var lastClockTick: Long = 0L
    val clockRunnable = DelayedRunnable(this, 6)
    var switchingChannel: Boolean = false
    var lastStreamUrl: String? = null
    var channelSession: ChannelSession? = null
    var lastUpdateMs: Long = 0L
    var lastSaveMs: Long = 0L

    companion object {
        @JvmStatic
        fun attachPlayer(view: PlayerView, player: ExoPlayer) {
            // The identity hash ties these log lines to one player instance across view switches.
            Log.d(
                "VideoPlayerActivity_TV",
                "SurfaceFlow: attaching shared player via switchTargetView player=" + System.identityHashCode(player) +
                    " target=" + describeTarget(view),
            )
            // Passing null as the old view means no other view is cleared; the player is bound to
            // the given view only.
            PlayerView.switchTargetView(player, null, view)
            Log.d(
                "VideoPlayerActivity_TV",
                "SurfaceFlow: switchTargetView complete (fullscreen attach) player=" + System.identityHashCode(player) +
                    " target=" + describeTarget(view),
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
            return getChannelName(entity)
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
                val controller = activity.framerateController
                // Shows off when there is no framerate controller.
                autoSwitch!!.isChecked = controller != null && controller.enabled
                val mode = PlayerSettings.getInstance(activity).getAutoFramerateMode()
                if (modeGroup != null) {
                    // Mode 0 maps to Off, 2 to Hint, and any other value to Auto.
                    modeGroup.check(
                        if (mode == 0) R.id.radio_framerate_mode_off
                        else if (mode == 2) R.id.radio_framerate_mode_hint else R.id.radio_framerate_mode_auto,
                    )
                }
                if (overlaySwitch != null) {
                    overlaySwitch.isChecked = activity.topMetadataEnabled
                }
                activity.updateFramerateStatus(statusView)
                autoSwitch.setOnCheckedChangeListener(FramerateCheckedListener(activity, statusView, 0))
                val dialog = builder.setView(view).create()
                cancelButton!!.setOnClickListener(DialogCancelClickListener(dialog, 9))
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
            return database.favoriteDao().getFavoriteChannels(userId, playlistId)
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
                    val adapter = SubtitleTrackAdapter(activity, currentTracks, list, choicesView)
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
                for (entry: CustomGroupEntryEntity? in entries) {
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
                        val channel = database.getChaineTVDao().getChannel(channelId, userId, playlistId)
                        // A channel id with no matching row is logged and skipped, so the result
                        // can be shorter than the entry list.
                        if (channel != null) {
                            channels.add(channel)
                            continue
                        }
                        Log.w(
                            "VideoPlayerActivity_TV",
                            kotlin.collections.a_2.o(
                                channelId, "getChannelsForGroup: Cha\u00eene ",
                                " introuvable pour le groupe personnalis\u00e9 ",
                            ).append(group.id).toString(),
                        )
                    }
                }
                return channels
            }
            return database.getChaineTVDao().getChannelsForGroup(userId, playlistId, group.id)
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
                else -> StringUtil.wrap(state, "UNKNOWN(", ")")
            }
        }
    }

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
            val override: TrackOverride?
            if (mode == 1) {
                override = findHdrTrack(tracks, true)
            } else if (mode == 2) {
                override = findHdrTrack(tracks, false)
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
        ensureFramerateState().reset()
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
                (com.bumptech.glide.c_2.e(logoView).l(entity.logoUrl).f(R.drawable.ic_channels) as p_2<*>).G(logoView)
            }
            runTask(ProgramInfoTask(this, entity, titleView, descriptionView, timeView, liveView, progressBar, progressText))
        }
    }

    /**
     * Does nothing without a controller or a surface; the panel is optional and showFramerateInfo
     * is the fallback.
     */
    fun applyManualFramerate(spec: FramerateSpec) {
        val controller = framerateController
        if (controller != null) {
            val panel = ensureFramerateInfoPanel()
            val surface = SurfaceUtil.getSurface(playerView)
            if (surface != null) {
                val frameRate = spec.frameRate
                // Locale.US keeps a dot as the decimal separator, e.g. 23.976 logs as "23.976 Hz"
                // on every device locale.
                Log.d("VideoPlayerActivity_TV", String.format(Locale.US, "Application framerate manuel: %.3f Hz", frameRate))
                controller.applyFramerate(surface, frameRate, false, true)
                if (panel != null) {
                    panel.showSelection("S\u00e9lection manuelle", frameRate)
                } else {
                    showFramerateInfo()
                }
            }
        }
    }

    fun loadSavedFramerate(): FramerateSpec? {
        val key = getFramerateKey()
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

    fun updateTopMetadata(info: ContentStatusInfo?) {
        val textView = topMetadataText
        // When the overlay is disabled the view is left as it is; empty or null text hides it.
        if (topMetadataEnabled && textView != null) {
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
        pendingHandler.removeCallbacks(pendingRunnable)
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
            runTask(ActivityTask(this, entity, button, 16))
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
            val playlistId = getPlaylistId()
            val userId = SessionManager2.getInstance(this).getUserId()
            // A playlist or user id of -1 yields an empty list without touching the database.
            if (playlistId != -1L && userId != -1L) {
                val groups = database.getGroupDao().getGroups(playlistId, "LIVE")
                val userGroups = database.getGroupDao().getUserGroups(userId, playlistId, "LIVE")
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
                result.sortWith(Comparator.comparingInt<GroupEntity>(GroupSortKey(2)))
                // The favourites pseudo-group, id -999, is added only when there is at least one
                // favourite channel.
                if (!database.favoriteDao().getFavoriteChannels(userId, playlistId).isEmpty()) {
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
}
