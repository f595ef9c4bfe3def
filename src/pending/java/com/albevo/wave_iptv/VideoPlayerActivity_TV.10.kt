package com.albevo.wave_iptv

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.transformer.i_2
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.n0_2
import com.myapp.wave.R
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.ui.views.PreviewDotsLoadingView
import app.ui.ListScrollRunnable
import ui.CacheUtils
import app.ui.RecyclerFocusRunnable
import app.ui.EpgProgram
import app.ui.DatabaseHolder
import app.ui.ViewActionTask
import app.ui.SurfaceFlowLogger
import app.ui.PlaylistAdapter2
import ui.OverlayHelper
import app.ui.EpgAdapter
import app.ui.ChannelNavigatorAdapter
import app.ui.PlaybackEventListener
import app.ui.GroupNavigatorAdapter
import app.ui.KeyRepeatScroller
import app.ui.DaySelectorAdapter
import app.ui.PlayerActionTask2
import app.ui.ProgramGuideAdapter2
import ui.TabFocusRunnable
import app.ui.ChannelSwitchTask2
import app.ui.DelayedRunnable
import app.iptv.util.ViewHost
import app.iptv.util.IptvUtils
import util.ClockHelper
import app.data.SessionManager2
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import player.DataSourceProvider
import app.playback.PlaybackWatchdog
import app.playback.AnalyticsEventListener
import app.playback.PlaybackSessionController
import iptv.ProgramDate
import app.ui2.PlayerHost

/**
 * Player screen for TV: it holds the channel, group and EPG
 * state and the handlers that react to selections, playback errors and
 * the on-screen overlays.
 */
@UnstableApi
open class VideoPlayerActivity_TV : BaseActivity(), PlaybackEventListener, ViewHost, PlayerHost {

    // ───────────────── Navigation rail ─────────────────
    var channelListView: RecyclerView? = null
    lateinit var categoryListView: RecyclerView
    var channelsRecyclerView: RecyclerView? = null
    var epgRecyclerView: RecyclerView? = null

    // Adapters
    lateinit var channelAdapter2: KeyRepeatScroller
    var groupAdapter: GroupNavigatorAdapter? = null
    var channelAdapter3: ChannelNavigatorAdapter? = null
    lateinit var programGuideAdapter: ProgramGuideAdapter2
    var epgAdapter2: EpgAdapter? = null
    var channelGridView: RecyclerView? = null
    var channelAdapter4: DaySelectorAdapter? = null

    var isReady = false
    var isLoaded = false

    // Date state

    lateinit var selectedDate: ProgramDate
    var hideHandler: Handler? = null
    var pendingRunnable: Runnable? = null
    lateinit var dateFormat: SimpleDateFormat
    var cachedLabel: String? = null
    lateinit var lastChannelName: TextView

    // ───────────────── Playback & playlist state ─────────────────
    var playbackWatchdog: PlaybackWatchdog? = null
    lateinit var fadeInAnimation2: Animation
    var groupSession: ViewActionTask? = null

    lateinit var epgRepository: AnalyticsEventListener
    lateinit var fadeInAnimation3: Animation

    var currentGroupName: String? = null
    lateinit var analyticsListener2: SurfaceFlowLogger
    lateinit var fadeOutAnimation: Animation
    var currentChannelName: String? = null
    lateinit var dataSourceProvider: DataSourceProvider
    lateinit var playbackSessionController: PlaybackSessionController
    lateinit var playerControllerFactory: DatabaseHolder
    var player: ExoPlayer? = null
    lateinit var slideOutAnimation: Animation
    var bufferingTextView: TextView? = null
    lateinit var overlayHelper: OverlayHelper
    var loadingView: PreviewDotsLoadingView? = null
    lateinit var channelListFadeOutAnimation: Animation



    /**
     * Set to true whenever the player is released.
     */
    var hasDolbyRetried = false


    // État courant
    @JvmField
    var currentChannel: ChaineTVEntity? = null
    /** Chaîne momentanément focalisée pendant la navigation EPG/liste. */
    var navigatorFocusedChannel: ChaineTVEntity? = null

    val mainHandler2 = Handler(Looper.getMainLooper())

    /**
     * Cancelled by setHintVisible(false).
     */
    val hideHintTask = DelayedRunnable(this, 2)

    var isRestarting = false

    var isFromFavorites = false

    var forceNextSwitchFromFavorites = false

    // Opérations asynchrones
    lateinit var backgroundExecutor: ExecutorService

    var uiHandler = Handler(Looper.getMainLooper())

    var isEpgVisible = false

    /**
     * 0 is groups, 1 is channels and 2 is EPG, as mapped in selectTab.
     */
    var activeTab = 0

    val refreshTask = DelayedRunnable(this, 5)

    var controlsLocked2 = false

    var isPreviewOpen = false

    /**
     * -1 until set. -999 marks favorites and positive values are real groups.
     */
    @JvmField
    var currentGroupId = -1L

    /**
     * -1 until a channel has been played from the EPG.
     */
    var lastChannelId = -1

    /**
     * The group the playing channel came from. -999 is favorites and -1 is reset.
     */
    var currentGroupContextId = -1L

    var isCustomGroup = false

    // ─────────────────────────────────────────────────────────────────────

    fun showLoading() {
        val loading = loadingView ?: return
        loading.visibility = View.VISIBLE
        loading.startLoading()
    }

    /**
     * Fournit le conteneur racine de l'écran.
     */
    override fun getContainer(): ViewGroup {
        return findViewById(android.R.id.content)
    }

    // ─── Gestion du cycle de vie de la lecture ──────────────

    fun releasePlayer() {
        hasDolbyRetried = true
        cancelHideRunnable()
        val playbackHelper = getPlaybackHelper()
        val currentPlayer = player
        // If the helper watches this activity's player, monitoring is switched off in place and
        // that player is detached from the session controller. For any other player, the helper's
        // own stopMonitoring is used. When nothing is monitored, nothing happens.
        if (playbackHelper.isMonitoring) {
            if (currentPlayer != null && currentPlayer === playbackHelper.monitoredPlayer) {
                playbackHelper.isMonitoring = false
                val handler = playbackHelper.handler
                handler.removeCallbacks(playbackHelper.monitorTask)
                PlaybackSessionController.detach(currentPlayer)
            } else {
                playbackHelper.stopMonitoring()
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
        val todayPosition = adapter.positionOf(toLocalDate(ProgramDate.from(ClockHelper.now(this))))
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
        this.groupAdapter?.selectPosition(position)

        // The "all" value -1 is stored as -999. Both -1 and -999 enter favorites mode. Group 0 and
        // other negative ids leave the favorites flags unchanged.
        val groupIdToSave = if (group == -1L) -999L else group
        try {
            CacheUtils.saveGroupId(groupIdToSave)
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

            val tvDialogTitle = dialog.findViewById<TextView>(R.id.tvDialogTitle)
            val tvDialogSubtitle = dialog.findViewById<TextView>(R.id.tvDialogSubtitle)
            val rvChoices = dialog.findViewById<RecyclerView>(R.id.rvChoices)
            val btnOk = dialog.findViewById<Button>(R.id.btnOk)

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
        var activeList: n0_2? = null
        var activeListCurrent = -1
        var activeView: View? = null
        var activeAdapter: n0_2? = null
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
                    androidx.media3.exoplayer.audio.b_2(activeListCurrent, activeList)
                )
            }
            // Posted to the view so that focus is applied after the view's pending layout.
            activeView.post(TabFocusRunnable(this, activeView, activeAdapter, tab, activeCurrent, focus, 0))
        }
    }

    fun onPlaybackError(exception: Exception) {
        Log.e("VideoPlayerActivity_TV", "Playback failed after 5 attempts", exception)

        // The watchdog is stopped before the player, so its check task cannot fire again after the
        // terminal error.
        val channelLoader = playbackWatchdog
        if (channelLoader != null) {
            channelLoader.isRunning = false
            channelLoader.handler.removeCallbacks(channelLoader.checkTask)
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
        channelLoader.isRunning = true
        val handler = channelLoader.handler
        val runnable = channelLoader.checkTask
        // The pending check is removed before reposting, so repeated calls keep a single check in
        // the queue. The counter restarts at 0.
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, channelLoader.intervalMs)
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
                    CacheUtils.saveGroupId(groupIdToSave)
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
                val channelIdFromEpg = program.channelId
                val channelIdFromTarget = targetChannel.epgChannelId
                val mismatch = channelIdFromTarget != null && channelIdFromTarget != channelIdFromEpg
                val missingFromTarget = channelIdFromTarget == null || channelIdFromTarget.trim().isEmpty()

                // A mismatch already implies a non-null id. A blank id therefore never takes this
                // early branch; it falls through to the normal path. This branch plays without
                // updating the group state or the persisted group and channel.
                if (mismatch && !missingFromTarget) {
                    // On lit quand même targetChannel, avec un log d'avertissement.
                    Log.w("VideoPlayerActivity_TV", "Divergence entre EPG sélectionné (${program.channelId}) et targetChannel (${targetChannel.epgChannelId}). Tentative de lecture quand même.")
                    setCurrentChannel(targetChannel)
                    switchToChannel(currentChannel)
                    resetPlaybackState()
                    return
                }

                Log.d("VideoPlayerActivity_TV", "onEpgSelected: Utilisation de ${if(navigatorFocusedChannel != null) "navigatorFocusedChannel" else "currentChannelEntity"} (${describeChannel(targetChannel)}) pour le programme: ${program.title}")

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
                        CacheUtils.saveGroupId(groupIdToSave)
                        CacheUtils.saveChannelId(currentChannel!!.id.toString())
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
                        CacheUtils.saveGroupId(savedGroupId)
                    }
                    CacheUtils.saveChannelId(currentChannel!!.id.toString())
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
                if (channelToPlay == null || !channelToPlay.hasReplay()) {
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
                            program.description,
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
}
