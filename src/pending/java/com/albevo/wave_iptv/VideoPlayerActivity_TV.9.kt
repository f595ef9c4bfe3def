package com.albevo.wave_iptv

import androidx.appcompat.app.AlertDialog

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.a_2
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.transformer.u_2
import androidx.media3.ui.PlayerView
import app.data.SessionManager2
import app.diagnostics.DiagnosticsDismissListener
import app.diagnostics.DiagnosticsRefreshTask
import app.diagnostics.ImageLoader
import app.diagnostics.ScrollClickListener
import app.iptv.util.IptvUtils
import app.iptv.util.TimezoneConfig
import app.iptv.util.ViewHost
import app.playback.AnalyticsEventListener
import app.playback.PlaybackSessionController
import app.ui.AudioOffsetProcessor
import app.ui.AuthCancelClickListener
import app.ui.AuthDialogShowListener
import app.ui.ChannelCache
import app.ui.ChannelFavManager
import app.ui.ChannelHistoryAdapter
import app.ui.ChannelNavigatorAdapter
import app.ui.ChannelSwitchTask
import app.ui.ChannelSwitchTask2
import app.ui.ControlsRefreshTask
import app.ui.DatabaseHolder
import app.ui.DelayedRunnable
import app.ui.DialogKeyListener
import app.ui.EpgAdapter
import app.ui.FocusStyleListener
import app.ui.GroupNavigatorAdapter
import app.ui.HideKeyboardRunnable
import app.ui.KeyRepeatScroller
import app.ui.KeyWrapperListener
import app.ui.LiveStreamChecker
import app.ui.PlaybackEventListener
import app.ui.PlayerActionTask2
import app.ui.PlayerListener
import app.ui.ProgramGuideAdapter2
import app.ui.TvPlaybackUpdater
import app.ui.TvUiTask
import app.ui.UiTask
import app.ui2.PlayerHost
import com.myapp.wave.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

@UnstableApi
open class VideoPlayerActivity_TV : BaseActivity(), PlaybackEventListener, ViewHost, PlayerHost {

    // --- Main player ---
    var inEpgMode: Boolean = false
    var isFromFavorites = false
    var forceNextSwitchFromFavorites = false // Indicateur pour savoir si la prochaine chaîne sera lancée depuis les favoris
    var player: ExoPlayer? = null
    var playerView: PlayerView? = null

    val dismissInfoRunnable = DelayedRunnable(this, 4)

    // --- UI State ---
    var controlsLocked = false
    var controlsLocked2 = false
    var controllerLocked = false
    val playerListener = PlayerListener(this)
    var lastGroupIndex = -1

    /**
     * -1 means no group and -999 means Favourites. Positive values are real group ids.
     */
    var currentGroupId: Long = -1L // Le groupe actuellement joué
    var currentGroupName: String? = null
    var currentGroupContextId: Long = -1L // L'ID du groupe "contextuel" pour la navigation
    var isCustomGroup = false // Drapeau pour indiquer un groupe personnalisé
    /**
     * Insertion-ordered with no duplicates. A custom group context is kept only for channels
     * listed here.
     */
    val recentChannelIds = LinkedHashSet<Int>()

    var lastChannelId = -1
    var currentChannelName: String? = null

    var lastEpgRefreshMillis = 0L

    var controlsOverlay: View? = null
    var panelView: View? = null

    var audioPassthroughAllowed = false
    var audioFlagEnabled = false
    var passthroughActive = false
    var audioCapabilities: AudioCapabilities? = null

    var currentUrl: String? = null
    val analyticsCollector = ImageLoader()

    var playbackSessionController: PlaybackSessionController? = null

    var databaseHolder: DatabaseHolder? = null
    var epgRepository: AnalyticsEventListener? = null
    var currentChannel: ChaineTVEntity? = null
    /**
     * This value equals Long.MIN_VALUE + 1, which Media3 uses as C.TIME_UNSET, so it is a "no
     * value" marker and not a real position.
     */
    var pendingSeekPositionMs = -9223372036854775807L
    var channelSwitchTask: ChannelSwitchTask? = null
    var pendingChannel: TvUiTask? = null
    var switchHandler = Handler(Looper.getMainLooper())
    val focusHandler = Handler(Looper.getMainLooper())
    var connectionStatusView: TextView? = null
    var uiHandler = Handler(Looper.getMainLooper())

    var groupAdapter: GroupNavigatorAdapter? = null
    var channelAdapter3: ChannelNavigatorAdapter? = null
    var channelAdapter2: KeyRepeatScroller? = null
    var epgAdapter: KeyRepeatScroller? = null

    var epgAdapter2: EpgAdapter? = null

    var channelAdapter5: ProgramGuideAdapter2? = null
    var clockText: TextView? = null
    var lastEpgRefreshMs = 0L

    val delayHandler2 = Handler(Looper.getMainLooper())
    lateinit var controlsHandler: Handler
    var controlsHider: ChannelFavManager? = null

    lateinit var slideOutAnimation: Animation

    lateinit var fadeInAnimation2: Animation
    lateinit var fadeInAnimation4: Animation
    var timeFormat: SimpleDateFormat? = null
    var dateFormat: SimpleDateFormat? = null
    var cachedDatePattern: String? = null

    var channelHistoryLayout: View? = null
    lateinit var fadeOutAnimation: Animation
    var channelRecycler: ChannelHistoryAdapter? = null
    var lastChannelName: String? = null

    var audioOffsetProcessor: AudioOffsetProcessor? = null
    var pendingRunnable: Runnable? = null

    val mainHandler3 = Handler(Looper.getMainLooper())
    var pendingDolbyCheck: PlayerActionTask2? = null

    var isReleased = false
    var isChannelSwitching = false

    // --- Dolby Vision auto-recovery ---
    // Indicateur pour savoir si un retry Dolby a déjà été effectué sur la chaîne courante
    var hasDolbyRetried = false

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
                ChannelCache.setGroupId(-999L) // Favoris
            } else if (groupToPass > 0) {
                ChannelCache.setGroupId(groupToPass)
                // Sauvegarde aussi dans SessionManager2 pour restauration
                val playlistId = getActivePlaylistId()
                if (playlistId != -1L) {
                    SessionManager2.getInstance(this).saveLastGroupId(playlistId, groupToPass)
                }
            }

            // Toujours sauvegarder la chaîne jouée pour la position
            if (lastChannelId > 0) {
                ChannelCache.setChannelId(lastChannelId.toString())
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
                    ChannelCache.setGroupName(savedGroupName)
                    // Stores a copy, so later changes to the adapter list don't change the cached
                    // channels.
                    ChannelCache.setChannels(ArrayList(channelsForGroup)) // Use copy
                    ChannelCache.setPosition(position)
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
                ChannelCache.setGroupId(groupToCache)
                ChannelCache.setChannelId(channel.id.toString())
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
            val nowUTC = System.currentTimeMillis() - TimezoneConfig.getOffsetMinutes(this) * 60000L
            val activePlaylistId = getActivePlaylistId()

            // Without an active playlist there is nothing to query, so the result is null before
            // any DB access.
            if (activePlaylistId == -1L) return null
            val isoTime = sdf.format(Date(nowUTC))
            Log.d(TAG, "[DB] Query current program at nowUTC=${formatUtcTime(nowUTC)} -> dbTime='$isoTime'")

            currentEpg = getCurrentProgramSafely(u_2(db, activePlaylistId, channel.epgId, isoTime))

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
            val channels = it.getChannels()
            runOnUiThread(TvPlaybackUpdater(this, channels, 2))
        }
        currentChannel?.let { refreshChannelInfo(it) }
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
            dialog.setOnKeyListener(DialogKeyListener(keyState, 2))
            dialog.setOnShowListener(AuthDialogShowListener(closeButton, 8))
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

    companion object {
        private const val TAG = "VideoPlayerActivity_TV"
    }
}
