package com.albevo.wave_iptv

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.i_2
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.myapp.wave.R
import epg.ProgramDate
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import app.ui2.PlayerHost
import app.playback.PlaybackWatchdog
import remote.KeyAction
import remote.KeyBindings
import remote.KeyCode
import remote.KeyCommand
import app.ui.ChannelFavManager
import app.ui.ChannelHistoryAdapter
import app.ui.ChannelSwitchTask
import ui.ChannelTimeoutTask
import ui.ControllerHideTask
import app.ui.DaySelectorAdapter
import app.ui.DelayedRunnable
import app.ui.EpgProgram
import app.ui.GroupNavigatorAdapter
import app.ui.KeyRepeatScroller
import app.ui.PlaybackEventListener
import app.ui.PremiumAccessListener
import app.ui.ProgramLoadBlock
import app.ui.SurfaceFlowLogger
import app.ui.TvUiTask
import app.ui.ViewActionTask
import app.iptv.util.IptvUtils
import app.iptv.util.ObjectHolder
import app.iptv.util.TimeZoneGuard
import app.iptv.util.ViewHost

@UnstableApi
open class VideoPlayerActivity_TV : BaseActivity(),
    PlaybackEventListener,
    ViewHost,
    PlayerHost {
    var clockText: TextView? = null
    var controlsOverlay: View? = null
    var channelLogo: ImageView? = null
    var channelId: String? = null
    var scheduledExecutor: ScheduledExecutorService? = null
    var keyRepeatScroller: KeyRepeatScroller? = null
    var audioFlagEnabled = false
    var audioPassthroughAllowed = false
    var passthroughActive = false
    var surfaceFlowLogger: SurfaceFlowLogger? = null

    // Passe à true une fois le passthrough coupé automatiquement pour les pistes MPEG Layer
    var isFullscreen = false
    var hideControllerRunnable: ControllerHideTask? = null
    var channelGridView: RecyclerView? = null
    var longPressRunnable: TvUiTask? = null
    var daySelectorAdapter: DaySelectorAdapter? = null
    var selectedDate: ProgramDate? = null
    var connectionStatusView: TextView? = null
    var overlayView: View? = null
    var playbackWatchdog: PlaybackWatchdog? = null
    var descriptionView: TextView? = null
    var dateTimeFormat: SimpleDateFormat? = null
    var lastChannelName: String? = null
    var groupAdapter: GroupNavigatorAdapter? = null
    var fadeOutAnimation: Animation? = null
    var channelHistoryAdapter: ChannelHistoryAdapter? = null
    var statsTextView: TextView? = null
    var playerView: PlayerView? = null
    var controllerCountdown: ChannelFavManager? = null
    var channelListView: View? = null
    var errorTextView: TextView? = null
    var categoryListView: RecyclerView? = null
    var currentChannel: ChaineTVEntity? = null
    val hideHintTask = DelayedRunnable(this, 2)
    /**
     * This value is Long.MIN_VALUE + 1, the same value as Media3's C.TIME_UNSET.
     */
    var pendingTimeOffset: Long = -9223372036854775807L
    var controllerLocked = false
    var inEpgMode = false
    var isPreviewing = false
    var isFromFavorites = false
    var forceNextSwitchFromFavorites = false
    var uiHandler: Handler = Handler(Looper.getMainLooper())

    // downTime du BACK dont le KeyUp doit être avalé, -1 sinon
    var isSwitching: Long = -1L
    var isChannelLocked = false
    var isEpgVisible = false
    val delayHandler = Handler(Looper.getMainLooper())
    var activeTab = 0
    var controlsLocked = false
    var clockHandler: Handler = Handler(Looper.getMainLooper())
    var isChannelChanging = false
    var lastEpgRefreshMs = 0L
    var retryCount = 0
    val catchupHandler = Handler(Looper.getMainLooper())
    var pendingChannel: TvUiTask? = null
    val controlsHandler = Handler(Looper.getMainLooper())
    /**
     * -1 means no key currently has a long press armed.
     */
    var pendingChannelKeyCode = -1

    // Passe à true quand l'action de long press a été exécutée
    var controlsHidden = false
    var groupSession: ViewActionTask? = null
    var pendingChannelEntity: ChaineTVEntity? = null
    var lastGroupIndex = -1
    val backgroundExecutor: ExecutorService
    var pendingTimeoutTask: ChannelTimeoutTask? = null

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
        if (IptvUtils.isPremiumDialogShowing()) {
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
                            val adapter = this.daySelectorAdapter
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
                                        ProgramDate.fromDate(it.year, it.monthValue, it.dayOfMonth)
                                    }

                                    channelGridView?.s0(newIndex)
                                    this.currentChannel?.let {
                                        updateProgramPanel(it, this.selectedDate)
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
                    showAudioOffset()
                }
                return true
            }

            if (isAnyControllerVisible && !isProgramPanelFocused) {
                prepareControls()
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
                    this.hideControllerRunnable?.let { uiHandler.removeCallbacks(it) }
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

        hideOverlays()

        val overlay: View? = overlayView
        if (overlay != null) {
            val titleView: TextView? = errorTextView
            if (titleView != null) {
                val formattedTitle = formatChannelTitle(channel)
                titleView.text = formattedTitle
                titleView.visibility = View.VISIBLE
            }

            updateClock()
            val clock: TextView? = clockText
            if (clock != null) {
                clock.visibility = View.VISIBLE
            }

            this.runOnBackground(ChannelSwitchTask(this, channel, 3))

            // Any running animation is cleared before the view is made visible, so an earlier fade
            // cannot hide it again.
            overlay.clearAnimation()

            overlay.visibility = View.VISIBLE

            revealOverlay()
        }

        // prepareControls runs even when overlayView is null.
        prepareControls()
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
            val epgProgramsResult: List<EpgProgram>? =
                runBlocking(Dispatchers.IO, ProgramLoadBlock(this, playlistId, startMillis, channel, date!!, null))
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
            val today = ProgramDate.today(TimeZoneGuard.systemZone(this))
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
}
