package com.albevo.wave_iptv

import androidx.appcompat.app.AlertDialog

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.i_2
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.myapp.wave.R
import app.ui.DialogDismissListener2
import app.ui.ChannelBrowserCallbacks
import app.ui.DialogShowListener2
import app.ui.SwitchToggleClickListener
import app.ui.TvUiTask
import app.ui.MultiActionClickListener
import app.ui.ActionClickListener2
import app.ui.EpgAdapter
import app.ui.ChannelNavigatorAdapter
import app.ui.PlaybackEventListener
import app.ui.GroupNavigatorAdapter
import app.ui.AdvancedOptionsListener
import app.ui.DaySelectorAdapter
import app.ui.PlayerClickListener
import app.ui.PlayerActionTask2
import app.ui.ProgramGuideAdapter2
import app.ui.AdvancedOptionsListener2
import app.ui.EpgPopupHelper
import app.ui.SeekClickListener
import app.ui.AudioOffsetKeyListener
import app.ui.AdvancedOptionsListener3
import app.ui.FocusAnimationListener
import app.ui.ActionClickListener3
import app.ui.ChannelSwitchTask2
import app.ui.KeyListener2
import app.ui.DelayedRunnable

import app.iptv.util.ViewHost
import app.iptv.util.LruHashCache
import app.iptv.util.ObjectHolder
import app.iptv.util.IptvUtils
import app.iptv.util.TimeZoneGuard

import java.util.ArrayList
import java.util.LinkedHashSet

import app.playback.PlaybackWatchdog

import dates.ProgramDate

import app.ui2.PlayerHost

@UnstableApi
open class VideoPlayerActivity_TV : BaseActivity(), PlaybackEventListener, ViewHost, PlayerHost {

    var subtitleTextView: TextView? = null
    var loadingProgress: ProgressBar? = null
    var overlayView: View? = null
    var channelNameView: TextView? = null
    var channelListView: RecyclerView? = null
    var iconImageView: ImageView? = null
    var channelsRecyclerView: RecyclerView? = null
    var epgRecyclerView: RecyclerView? = null
    var passthroughActive = false
    var groupAdapter: GroupNavigatorAdapter? = null
    var hideControllerRunnable: PlayerActionTask2? = null
    var channelAdapter3: ChannelNavigatorAdapter? = null
    var epgAdapter2: EpgAdapter? = null
    var dialogHelper: AlertDialog? = null
    var isReturningFromBackground = false
    var epgProgressBar: ProgressBar? = null
    var controlsLocked = false
    var categoryProgressBar: ProgressBar? = null
    var channelGridView: RecyclerView? = null
    var channelListAdapter: TvUiTask? = null
    var channelProgressBar: ProgressBar? = null
    var channelAdapter4: DaySelectorAdapter? = null
    var selectedDate: ProgramDate? = null
    var controlsOverlay: View? = null
    var hideHandler: Handler? = null
    var pendingRunnable: Runnable? = null
    var playbackWatchdog: PlaybackWatchdog? = null
    var clockView: TextView? = null
    var channelSwitchRunnable: DelayedRunnable? = null
    var playerView: PlayerView? = null
    var channelListView2: View? = null
    var categoryListView: RecyclerView? = null
    var titleView: TextView? = null
    var channelAdapter5: ProgramGuideAdapter2? = null
    var launchedFromEpg = false
    /**
     * -1 marks that no search channel or group is selected.
     */
    var searchChannelId: Int = -1
    var searchGroupId: Long = -1L
    var currentChannel: ChaineTVEntity? = null
    var hasPlayedOnce = false
    var hasVisibleOverlay = false
    var isProgramListVisible = false
    /**
     * These handlers all run on the main thread, so posted runnables can touch views.
     */
    var uiHandler = Handler(Looper.getMainLooper())
    var isChannelLocked = false
    var isEpgVisible = false
    val delayHandler = Handler(Looper.getMainLooper())
    var activeTab = 0
    var audioOffsetMs = 0L
    var lastSeekPosition = 0L
    var initialized = false
    val delayHandler3 = Handler(Looper.getMainLooper())
    var isChannelChanging = false
    val liveHandler = Handler(Looper.getMainLooper())
    var lastBufferedMs = 0L
    var recoveryAttempts = 0
    var isRestarting = false
    /**
     * Keeps insertion order and ignores duplicate ids.
     */
    val recentChannelIds = LinkedHashSet<String>()
    var pendingTimeoutTask: ChannelSwitchTask2? = null
    var lastEpgRefreshMs = 0L

    /**
     * Shows all three progress bars, passes null to each adapter and empties recentChannelIds
     * before the reload task is queued, so stale entries are not shown beside the new load.
     */
    fun resetPanels() {
        epgProgressBar?.visibility = View.VISIBLE
        categoryProgressBar?.visibility = View.VISIBLE
        channelProgressBar?.visibility = View.VISIBLE
        groupAdapter?.f(null)
        channelAdapter3?.f(null)
        recentChannelIds.clear()
        epgAdapter2?.f(null)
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
            val switchAudioTunneling = layout.findViewById<Switch>(R.id.switch_audio_tunneling)
            val switchStreamFormat = layout.findViewById<Switch>(R.id.switch_stream_format)
            val switchDecoderReuse = layout.findViewById<Switch>(R.id.switch_decoder_reuse)
            val switchSoftAudio = layout.findViewById<Switch>(R.id.switch_audio_software)
            val switchSoftVideo = layout.findViewById<Switch>(R.id.switch_video_software)
            val switchHevc = layout.findViewById<Switch>(R.id.switch_disable_hevc_hw)
            val switchStrictIdr = layout.findViewById<Switch>(R.id.switch_strict_idr)
            val switchSurfaceWorkaround = layout.findViewById<Switch>(R.id.switch_surface_workaround)
            val switchNativeRes = layout.findViewById<Switch>(R.id.switch_native_resolution)
            val containerTunneling = layout.findViewById<View?>(R.id.container_tunneling)
            val containerStreamFormat = layout.findViewById<View?>(R.id.container_stream_format)
            val containerDecoderReuse = layout.findViewById<View?>(R.id.container_decoder_reuse)
            val containerSoftAudio = layout.findViewById<View?>(R.id.container_audio_software)
            val containerSoftVideo = layout.findViewById<View?>(R.id.container_video_software)
            val containerHevc = layout.findViewById<View?>(R.id.container_disable_hevc_hw)
            val containerStrictIdr = layout.findViewById<View?>(R.id.container_strict_idr)
            val containerSurfaceWorkaround = layout.findViewById<View?>(R.id.container_surface_workaround)
            val containerNativeRes = layout.findViewById<View?>(R.id.container_native_resolution)
            val containerDiagnostics = layout.findViewById<View?>(R.id.container_diagnostics)
            val containerHdrMode = layout.findViewById<View?>(R.id.container_hdr_mode)
            val btnClose = layout.findViewById<Button?>(R.id.btn_close)
            val tvTunnelingState = layout.findViewById<TextView?>(R.id.text_tunneling_state)
            val tvStreamFormatState = layout.findViewById<TextView?>(R.id.text_stream_format_state)
            val tvDecoderReuseState = layout.findViewById<TextView?>(R.id.text_decoder_reuse_state)
            val tvSoftAudioState = layout.findViewById<TextView?>(R.id.text_audio_software_state)
            val tvSoftVideoState = layout.findViewById<TextView?>(R.id.text_video_software_state)
            val tvHevcState = layout.findViewById<TextView?>(R.id.text_disable_hevc_hw_state)
            val tvStrictIdrState = layout.findViewById<TextView?>(R.id.text_strict_idr_state)
            val tvSurfaceWorkaroundState = layout.findViewById<TextView?>(R.id.text_surface_workaround_state)
            val tvNativeResState = layout.findViewById<TextView?>(R.id.text_native_resolution_state)
            val tvDiagnosticsState = layout.findViewById<TextView?>(R.id.text_diagnostics_state)
            val tvHdrModeState = layout.findViewById<TextView?>(R.id.text_hdr_mode_state)
            val objectHolder = ObjectHolder.getInstance(this)
            val appPrefs = objectHolder.preferences as SharedPreferences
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
            val overlayForcesSurface = hasVisibleOverlay || LruHashCache.c(this)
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
                layout.findViewById<Switch?>(R.id.switch_auto_resolution)
            val containerAutoRes =
                layout.findViewById<View?>(R.id.container_auto_resolution)
            val tvAutoResState =
                layout.findViewById<TextView?>(R.id.text_auto_resolution_state)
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
            tvHdrModeState?.text = hdrModeLabel(hdrModeSelection[0])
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
                stv.text = getString(R.string.text_erreur_interne_chaîne_invalide)
                stv.visibility = View.VISIBLE
            }
            categoryListView?.visibility = View.GONE
            loadingProgress?.visibility = View.GONE
            // Clear any stale entries in the program adapter for safety
            channelAdapter5?.updateSchedule(ArrayList(), null)
            return
        }
        // S'assurer qu'on ne manipule pas un adapteur null
        if (channelAdapter5 == null) {
            Log.e("VideoPlayerActivity_TV", "loadProgramsForChannel: programListAdapter is null! Cannot proceed for channel " + channel.channelName + " on date " + selectedDate)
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
        channelNameView?.let { cn -> cn.text = channelDisplayName(channel) }
        iconImageView?.let { iv ->
            if (channel.logoUrl != null) {
                com.bumptech.glide.c_2.e(iv)
                    .l(channel.logoUrl)
                    .f(R.drawable.ic_channels).G(iconImageView)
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
        val isToday = selectedDate!!.equals(ProgramDate.y(TimeZoneGuard.systemZone(this)))

        runOnBackground(androidx.fragment.app.h_2(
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
        hideOverlays()
        playerView?.let { pv ->
            pv.hideController()
            pv.setUseController(false)
            pv.clearFocus()
        }
        controlsOverlay?.let { co ->
            co.clearAnimation()
            co.visibility = View.GONE
        }
        hideControllerRunnable?.let { uiHandler.removeCallbacks(it) }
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
        channelListAdapter?.let { delayHandler.removeCallbacks(it) }
        Log.i("VideoPlayerActivity_TV", "[BackPress] Appui long détecté sans panneau visible, fermeture de l'application.")
        hideHandler?.removeCallbacks(pendingRunnable)
        releasePlayer()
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
        db.setTitle(getString(R.string.dialog_décalage_audio))
        val layout = layoutInflater.inflate(R.layout.dialog_audio_offset, null)
        val tvValue = layout.findViewById<TextView>(R.id.textAudioOffsetValue)
        val btnDec = layout.findViewById<Button>(R.id.btnDecrease)
        val btnReset = layout.findViewById<Button>(R.id.btnReset)
        val btnInc = layout.findViewById<Button>(R.id.btnIncrease)
        val btnApply = layout.findViewById<Button>(R.id.btnApply)
        // After initialization the dialog starts from lastSeekPosition instead of audioOffsetMs;
        // both pass through clampSeekOffset.
        val currentOffset = clampSeekOffset(if (initialized) lastSeekPosition else audioOffsetMs)
        setOffsetText(tvValue, currentOffset)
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

}
