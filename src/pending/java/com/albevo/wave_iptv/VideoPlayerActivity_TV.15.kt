package com.albevo.wave_iptv

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.myapp.wave.R
import app.ui.ChannelSwitchTask2
import app.ui.LiveStreamChecker
import app.ui.PlaybackEventListener
import app.ui.ProgramGuideAdapter2
import app.iptv.util.ViewHost
import app.data.SessionManager2
import app.playback.PlaybackSessionController
import app.playback.PlaybackWatchdog
import app.ui2.PlayerHost
import broadcast.BroadcastHelper
import framerate.FramerateStatus
import display.CursorUtil
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService

@UnstableApi
class VideoPlayerActivity_TV : BaseActivity(), PlaybackEventListener, ViewHost, PlayerHost {

    // === Lecteur et flux ExoPlayer
    var player: ExoPlayer? = null
    var buildAudioSink: LinearLayout? = null
    var pendingRunnable: Runnable? = null
    var delayHandler3 = Handler(Looper.getMainLooper())
    var lastPlaybackTime: Long = 0L
    /**
     * preloadEpg uses this as the uptime of its last EPG broadcast, which is the start of the 450
     * ms window.
     */
    var lastSeekPosition: Long = 0L

    // === UI et layout
    var playerView: PlayerView? = null
    var channelListView2: View? = null
    var errorTextView: TextView? = null
    var descriptionView2: TextView? = null
    var controlBar: View? = null
    var categoryListView: RecyclerView? = null
    var channelAdapter5: ProgramGuideAdapter2? = null
    var isSearchActive = false
    val bufferingHandler = Handler(Looper.getMainLooper())

    // === Modes courants ===
    var isCustomGroup = false

    // === Données et cache
    val recentChannelIds = LinkedHashSet<String>()
    var channelCache3: PlaybackWatchdog? = null

    // === Gestion du stream actif
    var isLoadingUrl = false

    var fadeOutAnimation: android.view.animation.Animation? = null
    var bandwidthMeter: PlaybackSessionController? = null
    var clockView: TextView? = null
    var channelNameView: TextView? = null
    var timeFormat: java.text.SimpleDateFormat? = null


    // Centralized executors / handlers
    val backgroundExecutor2: ExecutorService
    val callbackHandler: Handler

    var channelSwitchTask: ChannelSwitchTask2? = null

    // Anti-rebond du préchargement EPG
    var lastEpgRefreshMillis: Long = 0L
    var lastPreloadChannel: String? = null

    fun updateLiveFocus() {
        val btnLive = buildAudioSink ?: return
        try {
            val exoFfwd = playerView?.findViewById<View?>(R.id.exo_ffwd)
            val exoPlay = playerView?.findViewById<View?>(R.id.exo_play_pause)
            val exoRew = playerView?.findViewById<View?>(R.id.exo_rew)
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
        ctrl?.applyFramerateMode()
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
        // lastEpgRefreshMillis holds the last group id, not a time, and lastSeekPosition holds the
        // uptime of that send. A null channelId never counts as a change, so a repeat with null
        // channel inside 450 ms is dropped.
        if (target != lastEpgRefreshMillis || now - lastSeekPosition >= 450L || (channelId != null && channelId != lastPreloadChannel)) {
            lastEpgRefreshMillis = target
            lastSeekPosition = now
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
    override fun updateLiveVisibility() {
        val btnLive = buildAudioSink ?: return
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
                CursorUtil.resetDisplayMode(pv.activity.playerView)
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
            fw.closeChannelList()
            ctrl.lastRenderedFrames = -1
            ctrl.lastSampleTime = 0


            // Réinitialiser les métriques locales
            fw.closeChannelList()
            ctrl.lastRenderedFrames = -1
            ctrl.lastSampleTime = 0L
        } catch (e: Exception) {
            Log.e("AutoFramerateCtrl", "Erreur lors de la réinitialisation auto-framerate", e)
        }
    }

     fun showFramerateStatus(label: TextView?, status: FramerateStatus?) {
        if (label == null) return
        // A null status shows the pending text instead of an fps value.
        if (status != null) {
            label.text = getString(R.string.auto_framerate_status_manual, status.fps)
        } else {
            label.text = getString(R.string.auto_framerate_status_manual_pending)
        }
    }

}
