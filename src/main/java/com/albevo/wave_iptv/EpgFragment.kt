/*
 * Shows a live TV guide: a menu of the current playlist's visible live groups, plus the chosen
 * group's (or the favourites') channels with each channel's programmes for a chosen day. These
 * appear either as a channel list beside the focused channel's programmes or as an hour-scaled
 * time grid. Data is read from the database on Dispatchers.IO into the fields groups and channels
 * and into programGuideManager, which the adapters read back through schedulesOf. currentGroupId,
 * showingFavorites and selectedDate are the shared keys of every load: showGroup, openFavorites
 * and setDate must change them before loadChannelsForGroup runs, and a load whose keys changed
 * meanwhile drops its result. Broadcast receivers registered in onViewCreated are handed this
 * fragment and are unregistered in onDestroyView.
 */
package com.albevo.wave_iptv

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.SessionManager2
import app.iptv.util.IptvUtils
import app.iptv.util.PremiumGateListener
import app.iptv.util.TimeZoneGuard
import app.EpgScreenState
import app.ui.ChannelCache
import app.ui.ChannelRow
import app.ui.ChannelSidePanel
import app.ui.EpgBackPressCallback
import app.ui.EpgKeyListener
import app.ui.EpgViewMode
import app.ui.FavoriteCheck
import app.ui.GuideChannel
import app.ui.groupLoadErrorCoroutine
import app.ui.OpenSeriesAction
import app.ui.OriginalTimes
import app.ui.ProgramGuideAdapter
import app.ui.ProgramGuideSchedule
import app.ui.ReminderClickListener
import app.ui.ScheduleHolder
import broadcast.BroadcastHelper
import com.albevo.wave_iptv.entity.ChaineFavoriteEntity
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.entity.ReminderEntity
import com.albevo.wave_iptv.viewmodels.NavigationViewModel
import com.albevo.wave_iptv.workers.ReminderWorker
import com.bumptech.glide.Glide
import com.myapp.wave.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The live guide, hosted by MainActivity2: the side menu (channels, favourites, the playlist's live
 * groups), the chosen group's channels with the chosen day's programmes, as a list beside the
 * focused channel's programmes (EPG mode) or as a time grid (GRID mode).
 */
class EpgFragment : ProgramGuideFragment() {
    /**
     * Set in onCreate; DAO calls made from the coroutines in this class run inside
     * withContext(Dispatchers.IO).
     */
    lateinit var database: AppDatabase
    /**
     * The source of userId and playlistId, which are read again on each access, so a playlist
     * switch is seen by the next call.
     */
    lateinit var sessionManager: SessionManager2

    /**
     * Restored from the "viewMode" preference in onCreate and written back by switchMode;
     * selecting a channel opens the side panel only in EPG mode.
     */
    var viewMode = EpgViewMode.EPG
    @JvmField var isEpgFullscreen = false
    @JvmField var focusRestorePending = false
    @JvmField var menuExpanded = true
    var isEpgUpdating = false
    @JvmField var mainContentView: View? = null

    /**
     * The playlist's visible LIVE groups in DAO order, replaced as a whole by loadGroups and
     * reloadGroups; GroupsAdapter indexes into it directly, so each replacement is followed by
     * notifyDataSetChanged.
     */
    val groups = ArrayList<GroupEntity>()
    /**
     * -1 means no group is open, either before the first load or while the favourites are shown;
     * refreshGuide checks it together with showingFavorites.
     */
    var currentGroupId = -1L
    var currentGroupName: String? = null
    var showingFavorites = false
    /**
     * Filled only after a load passes its staleness check; ChannelsAdapter and the details
     * dialog's Watch button look channels up here.
     */
    val channels = ArrayList<ChaineTVEntity>()
    /**
     * May hold a placeholder entity that carries only an id (set by applyEpgTarget or
     * pendingScrollChannelId) until loadChannelsForGroup selects the loaded channel with that id.
     */
    var selectedChannel: ChaineTVEntity? = null
    /**
     * Set again in onCreate once zoneId has been taken from TimeZoneGuard.
     */
    var selectedDate: LocalDate = LocalDate.now(zoneId)
    /**
     * Ids of the groups whose PIN was entered correctly during this fragment's life; openGroup
     * skips the PIN dialog for them. They are kept only in memory.
     */
    val unlockedGroups = HashSet<Long>()
    var detailsDialog: AlertDialog? = null

    /**
     * Built around programList in onViewCreated; getChannelSidePanel throws if it is called before
     * then.
     */
    private var channelSidePanel: ChannelSidePanel? = null
    private var updateReceiver: UpdateStatusReceiver? = null
    private lateinit var groupList: RecyclerView
    private lateinit var channelList: RecyclerView
    private lateinit var programList: RecyclerView
    private lateinit var grid: ProgramGuideGridView
    private lateinit var timelineRow: ProgramGuideRowGridView
    private lateinit var timeButton: Button
    private lateinit var listContainer: View
    private lateinit var gridContainer: View
    private lateinit var titleView: TextView
    private lateinit var stateView: TextView
    private lateinit var dayButton: Button
    private lateinit var modeButton: Button
    private val navigationViewModel: NavigationViewModel by activityViewModels()

    /**
     * Read on each use, so a coroutine that needs stable values copies them first, as
     * toggleFavorite does.
     */
    private val userId get() = sessionManager.getCurrentUserId()
    private val playlistId get() = sessionManager.getCurrentPlaylistId()

    /** The days offered by the day filter: yesterday, today and the next days. */
    val days: List<LocalDate> get() = (-1L..5L).map { LocalDate.now(zoneId).plusDays(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        database = AppDatabase.getInstance(requireContext())!!
        sessionManager = SessionManager2.getInstance(requireContext())
        // zoneId has to be known before any LocalDate.now(zoneId) below, which is why selectedDate
        // is set again right after.
        zoneId = TimeZoneGuard.systemZone(requireContext())
        val saved = prefs().getString("viewMode", EpgViewMode.EPG.name)
        viewMode = if (saved == EpgViewMode.GRID.name) EpgViewMode.GRID else EpgViewMode.EPG
        selectedDate = LocalDate.now(zoneId)
        // Index 1 of days is today, which matches selectedDate.
        currentDayIndex = 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_epg, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 240 dp per hour, shared through ScheduleHolder: at density 2.0 an hour is 480 px, so the
        // 24 timeline cells span 11520 px. It is set before any adapter binds because cell widths
        // and pixel offsets are derived from it.
        ScheduleHolder.WIDTH_PER_HOUR = (240 * resources.displayMetrics.density).toInt()
        mainContentView = view.findViewById<View>(R.id.epg_main_content)!!
        groupList = view.findViewById<RecyclerView>(R.id.epg_group_list)!!
        channelList = view.findViewById<RecyclerView>(R.id.epg_channel_list)!!
        programList = view.findViewById<RecyclerView>(R.id.epg_program_list)!!
        grid = view.findViewById<ProgramGuideGridView>(R.id.programguide_grid)!!
        timelineRow = view.findViewById<ProgramGuideRowGridView>(R.id.epg_timeline_row)!!
        timeButton = view.findViewById<Button>(R.id.programguide_time_of_day_filter)!!
        // The timeline row gets the fragment so it can reach the guide's time window when it
        // scrolls.
        timelineRow.adapter = TimelineAdapter()
        timelineRow.setProgramGuideFragment(this)
        timeButton.setOnClickListener { showTimeSelector() }
        listContainer = view.findViewById<View>(R.id.epg_list_container)!!
        gridContainer = view.findViewById<View>(R.id.epg_grid_container)!!
        titleView = view.findViewById<TextView>(R.id.epg_group_title)!!
        stateView = view.findViewById<TextView>(R.id.epg_state_text)!!
        dayButton = view.findViewById<Button>(R.id.programguide_day_filter)!!
        modeButton = view.findViewById<Button>(R.id.epg_mode_button)!!
        // The side panel wraps programList, which shows the selected channel's programmes in EPG
        // mode.
        channelSidePanel = ChannelSidePanel(programList)

        groupList.layoutManager = LinearLayoutManager(requireContext())
        groupList.adapter = GroupsAdapter()
        channelList.layoutManager = LinearLayoutManager(requireContext())
        channelList.adapter = ChannelsAdapter()
        programList.layoutManager = LinearLayoutManager(requireContext())
        programList.adapter = ProgramsAdapter()

        // Reopens the first loaded group; with no groups, the click does nothing.
        view.findViewById<View>(R.id.menuChainesClickable)!!.setOnClickListener { groups.firstOrNull()?.let { openGroup(it) } }
        // The other entries of the side menu (the ones EpgBackPressCallback lists) open their screens.
        val screens = listOf<Pair<Int, Class<*>>>(R.id.menuFilmsClickable to FilmsActivity::class.java,
            R.id.menuSearchClickable to GlobalSearchActivity::class.java, R.id.menuSettingsClickable to SettingsActivity::class.java,
            R.id.menuProfileClickableEpg to ProfileSelectionActivity::class.java)
        // Each remaining menu entry starts its activity on top of the guide's host.
        for ((id, screen) in screens) {
            view.findViewById<View>(id)!!.setOnClickListener { startActivity(Intent(requireContext(), screen)) }
        }
        // Launched in the fragment's lifecycleScope, not the view's, so the action is not
        // cancelled by a view teardown.
        view.findViewById<View>(R.id.menuSeriesClickable)!!.setOnClickListener { lifecycleScope.launch { OpenSeriesAction(this@EpgFragment, null).run() } }
        view.findViewById<View>(R.id.menuFavorisClickableEpg)!!.apply {
            // The favourites entry is hidden when the "epg_favorites_menu_enabled" preference is
            // off; the default shows it.
            visibility = if (prefs().getBoolean("epg_favorites_menu_enabled", true)) View.VISIBLE else View.GONE
            setOnClickListener { openFavorites() }
        }
        dayButton.setOnClickListener { showDaySelector() }
        // Header D-pad: Left from the day filter to the menu, Down to the list or grid, across to the mode button.
        dayButton.setOnKeyListener(EpgKeyListener(this, null, null, modeButton, 0))
        modeButton.setOnKeyListener(EpgKeyListener(this, dayButton, null, dayButton, 1))
        // The mode button toggles between the two modes, and switchMode persists the choice.
        modeButton.setOnClickListener { switchMode(if (viewMode == EpgViewMode.EPG) EpgViewMode.GRID else EpgViewMode.EPG) }
        // Tied to viewLifecycleOwner, so the back handling is removed together with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, EpgBackPressCallback(this))
        // A target that arrives before its group is loaded is ignored by applyEpgTarget;
        // loadGroups applies the pending value once the groups are in.
        navigationViewModel.epgTarget.observe(viewLifecycleOwner) { target ->
            if (target != null) applyEpgTarget(target)
        }
        // The mode views and day label are set before loading, so the first load shows in the
        // right container.
        applyModeViews()
        updateDayButton()
        // Registration happens after the load starts; both receivers are unregistered in
        // onDestroyView.
        loadGroups()
        registerGroupChanges()
        registerUpdateStatus()
    }

    /** With the view, as GroupOrderChangedReceiver: the notice it shows under the settings is hidden by UPDATE_COMPLETE. */
    private fun registerUpdateStatus() {
        val receiver = UpdateStatusReceiver(this)
        // One receiver handles both the progress action and the completion action.
        val filter = IntentFilter("com.albevo.wave_iptv.UPDATE_STATUS")
        filter.addAction("com.albevo.wave_iptv.UPDATE_COMPLETE")
        BroadcastHelper.getInstance(requireContext()).registerReceiver(receiver, filter)
        updateReceiver = receiver
    }

    /** Back from the settings: a playlist made active meanwhile gets its own groups. */
    override fun onResume() {
        super.onResume()
        // If any loaded group belongs to another playlist, the list is stale. An empty list never
        // triggers a reload here.
        if (groups.any { it.playlistId != playlistId }) reloadGroups()
    }

    /**
     * One shared preference file holds the view mode, the favourites-menu switch and the last
     * played channel id.
     */
    private fun prefs() = requireContext().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)

    private fun groupName(group: GroupEntity): String =
        group.customName?.takeIf { it.isNotBlank() } ?: group.originalName ?: ""

    // ---- Groups and channels -------------------------------------------------------------

    fun loadGroups() {
        // Runs in the view's scope, so it is cancelled if the view is destroyed before the query
        // returns.
        viewLifecycleOwner.lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                // Only groups flagged visible are kept; hidden groups never reach the menu.
                database.getGroupDao().findByPlaylistAndType(playlistId, "LIVE").filter { it.isVisible }
            }
            groups.clear()
            groups.addAll(loaded)
            groupList.adapter?.notifyDataSetChanged()
            val target = navigationViewModel.epgTarget.value
            // A pending deep-link target wins over the default first group, but only when its
            // group is among the loaded ones.
            val targetGroup = groups.firstOrNull { target != null && it.id == target.groupId }
            if (targetGroup != null) {
                applyEpgTarget(target!!)
            } else if (groups.isNotEmpty()) {
                openGroup(groups.first())
            } else {
                // With no visible groups, only the state text is shown and no channel load starts.
                showState(getString(R.string.guide_no_channels))
            }
        }
    }

    /** Opens a live group, asking for the parental PIN first when the group is locked. */
    fun openGroup(group: GroupEntity) {
        viewLifecycleOwner.lifecycleScope.launch {
            val locked = withContext(Dispatchers.IO) {
                // Comparing with == true treats a null result from the lock DAO as unlocked.
                database.getGroupLockDao().isGroupLocked(group.id, userId, playlistId) == true
            }
            // A locked group that was already unlocked in this session opens without asking again.
            if (locked && group.id !in unlockedGroups) askGroupPin(group) else showGroup(group)
        }
    }

    private fun askGroupPin(group: GroupEntity) {
        val input = EditText(requireContext())
        // The PIN is typed on a numeric keypad with the digits masked.
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.dialog_unlock_group_title, groupName(group)))
            .setMessage(getString(R.string.dialog_unlock_group_message))
            .setView(input)
            .setPositiveButton(getString(R.string.dialog_unlock_group_button)) { _, _ -> checkGroupPin(group, input.text.toString()) }
            .setNegativeButton(getString(R.string.text_annuler)) { _, _ -> showLockedGroup(group) }
            .show()
    }

    private fun checkGroupPin(group: GroupEntity, entered: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            val code = withContext(Dispatchers.IO) { database.getParentalCodeDao().getParentalCode(userId) }
            // When no parental code is stored for the user, no entry can match, so a locked group
            // stays locked.
            if (code != null && code.pinCode == entered) {
                // Remembered so the group opens without the dialog next time, for example after
                // reloadGroups reopens it.
                unlockedGroups.add(group.id)
                showGroup(group)
            } else {
                Toast.makeText(requireContext(), R.string.error_pin_incorrect, Toast.LENGTH_SHORT).show()
                showLockedGroup(group)
            }
        }
    }

    private fun showLockedGroup(group: GroupEntity) {
        // Only the channel list, title and state text change; currentGroupId and the guide data
        // keep their previous values.
        channels.clear()
        channelList.adapter?.notifyDataSetChanged()
        titleView.text = groupName(group)
        showState(getString(R.string.text_group_locked_placeholder, groupName(group)))
    }

    private fun showGroup(group: GroupEntity) {
        // The keys are set before loadChannelsForGroup because that load snapshots them and later
        // compares against them.
        showingFavorites = false
        currentGroupId = group.id
        currentGroupName = groupName(group)
        // Persists the last opened group for this playlist.
        sessionManager.saveLastGroupId(playlistId, group.id)
        loadChannelsForGroup()
    }

    /** The favourites category, behind the premium gate (unpaid: the paywall dialog). */
    fun openFavorites() {
        IptvUtils.showPremiumSectionPaywall(requireActivity(), getString(R.string.favoris), object : PremiumGateListener {
            override fun onAccessGranted() {
                showingFavorites = true
                // Favourites use the -1 group id, so refreshGuide and reloadGroups tell them apart
                // through showingFavorites.
                currentGroupId = -1L
                currentGroupName = getString(R.string.favoris)
                loadChannelsForGroup()
            }

            override fun onAccessDenied() {
                Log.d(TAG, "Favourites refused: not premium")
            }
        })
    }

    /** Loads the current group's (or the favourites') channels and their programmes of the chosen day. */
    fun loadChannelsForGroup() {
        // A snapshot of the three keys the IO work is based on, compared with the live fields when
        // the work returns.
        val favourites = showingFavorites
        val groupId = currentGroupId
        val date = selectedDate
        titleView.text = currentGroupName
        view?.findViewById<ProgressBar>(R.id.programguide_loading)?.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Any failure in the queries is captured here and handled by getOrElse on the main
                // thread.
                runCatching {
                    @Suppress("UNCHECKED_CAST")
                    val list = if (favourites) {
                        database.getChaineFavoriteDao().getVisibleFavoriteChannels(userId, playlistId) as ArrayList<ChaineTVEntity>
                    } else {
                        loadChannelsForGroup(userId, playlistId, groupId, null)
                    }
                    // Pairs the channel list with a map from each channel's string id to its
                    // programmes for the day; if two channels share an id, the later one's
                    // programmes are kept.
                    list to list.associate { toRow(it).id to loadSchedules(it, date) }
                }
            }
            // The view may be gone by the time the IO work returns.
            if (view == null) return@launch
            // A group, the favourites or a day chosen meanwhile has its own load: this one is dropped.
            if (groupId != currentGroupId || favourites != showingFavorites || date != selectedDate) return@launch
            view?.findViewById<ProgressBar>(R.id.programguide_loading)?.visibility = View.GONE
            // On failure the previous channels and guide data stay in place and
            // groupLoadErrorCoroutine reports the error.
            val (loaded, schedules) = result.getOrElse {
                Log.e(TAG, "Channels of the group could not be loaded", it)
                groupLoadErrorCoroutine(this@EpgFragment)
                return@launch
            }
            channels.clear()
            channels.addAll(loaded)
            val (start, end) = dayWindow(date)
            // The guide data is keyed by ChannelRow ids and bounded by the day's local midnights.
            programGuideManager.setData(loaded.map { toRow(it) }, schedules, start, end)
            channelList.adapter?.notifyDataSetChanged()
            timelineRow.adapter?.notifyDataSetChanged()
            // Today opens half an hour before now (at 14:10 the axis starts at 13:40); other days
            // open at their start. placeTimeline clamps either value into the day.
            placeTimeline(if (date == LocalDate.now(zoneId)) System.currentTimeMillis() - 30 * 60_000L else start)
            // A fresh grid adapter per load, so the grid rebinds against the new data.
            grid.adapter = ProgramGuideAdapter(requireContext(), this@EpgFragment, null)
            // The player's preloaded channel waits for the load that holds it; a load in between keeps it pending.
            val keep = channels.firstOrNull { it.id == (pendingScrollChannelId ?: selectedChannel?.id) } ?: channels.firstOrNull()
            // The pending id is cleared only when this load actually contains that channel.
            if (keep != null && keep.id == pendingScrollChannelId) pendingScrollChannelId = null
            selectChannel(keep)
            if (channels.isEmpty()) {
                // The empty message depends on whether the favourites or a group was loaded.
                showState(if (favourites) getString(R.string.text_vous_navez_aucune_chaine_en_favori) else getString(R.string.guide_no_channels))
            } else {
                stateView.visibility = View.GONE
            }
        }
    }

    /**
     * ChannelRow ids are the channel id as text, the same key schedulesOf uses; only a tvArchive
     * of 1 maps to true.
     */
    private fun toRow(channel: ChaineTVEntity) = ChannelRow(
        channel.id.toString(), channel.displayName ?: "", channel.logoUrl, channel.urlStream, channel.tvgId, channel.tvArchive == 1,
    )

    private fun dayWindow(date: LocalDate): Pair<Long, Long> {
        // Local midnight to the next local midnight in zoneId, in epoch millis; on a
        // daylight-saving change day the window is 23 or 25 hours long rather than 24.
        val start = date.atStartOfDay(zoneId).toInstant().toEpochMilli()
        return start to date.plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli()
    }

    /** The channel's programmes (by its XMLTV id) that overlap the day, oldest first. */
    private fun loadSchedules(channel: ChaineTVEntity, date: LocalDate): List<ProgramGuideSchedule> {
        // A channel without a tvgId has no programmes in the guide.
        val tvgId = channel.tvgId ?: return emptyList()
        val (dayStart, dayEnd) = dayWindow(date)
        // Expects fourteen digits from year down to seconds, a space, then a numeric offset such
        // as +0100; a new formatter is created on each call.
        val parser = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val row = toRow(channel)
        return database.getEpgDao().getProgramsForChannel(playlistId, tvgId).mapNotNull { epg ->
            val start = epg.start?.let { runCatching { parser.parse(it)?.time }.getOrNull() } ?: return@mapNotNull null
            val end = epg.stop?.let { runCatching { parser.parse(it)?.time }.getOrNull() } ?: return@mapNotNull null
            // Keeps any programme that overlaps the window: one running 23:30 to 00:30 appears on
            // both days, while one ending exactly at midnight is left out of the next day.
            if (end <= dayStart || start >= dayEnd) return@mapNotNull null
            ProgramGuideSchedule(
                epg.id, start, end, OriginalTimes(start, end), true, epg.title, GuideChannel(row, epg),
                channel.logoUrl, channel.urlStream ?: "", false, start, end,
            )
        }.sortedBy { it.startsAtMillis }
    }

    fun schedulesOf(channel: ChaineTVEntity?): List<ProgramGuideSchedule> =
        if (channel == null) emptyList() else programGuideManager.getPrograms(channel.id.toString())

    private fun selectChannel(channel: ChaineTVEntity?) {
        selectedChannel = channel
        // The programme list is rebuilt from the new selection through schedulesOf.
        programList.adapter?.notifyDataSetChanged()
        // In GRID mode the selection changes but the side panel is left as it is.
        if (channel != null && viewMode == EpgViewMode.EPG) channelSidePanel?.open()
    }

    fun showState(message: String) {
        stateView.text = message
        stateView.visibility = View.VISIBLE
    }

    fun showUpdateView(show: Boolean) {
        view?.findViewById<View>(R.id.epg_update_view)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    // ---- Day and mode --------------------------------------------------------------------

    private fun dayLabel(date: LocalDate): String {
        val today = LocalDate.now(zoneId)
        // Yesterday, today and tomorrow get words; other days are formatted like "Sat 9 Mar" in
        // the device locale.
        return when (date) {
            today -> getString(R.string.guide_today)
            today.minusDays(1) -> getString(R.string.guide_yesterday)
            today.plusDays(1) -> getString(R.string.guide_tomorrow)
            else -> date.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault()))
        }
    }

    private fun updateDayButton() {
        dayButton.text = dayLabel(selectedDate)
    }

    private fun showDaySelector() {
        val choices = days
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.programguide_day_selector_title))
            .setItems(choices.map { dayLabel(it) }.toTypedArray()) { _, which -> selectDay(which) }
            .show()
    }

    fun selectDay(index: Int) {
        // days is recomputed here, so the index is read against the current date's list.
        loadEpg(days[index])
    }

    /** Shows the day (its programmes, for the open group or the favourites). */
    fun loadEpg(date: LocalDate) {
        setDate(date)
        loadChannelsForGroup()
    }

    private fun setDate(date: LocalDate) {
        // A date outside the seven offered gives an index of -1.
        currentDayIndex = days.indexOf(date)
        selectedDate = date
        updateDayButton()
    }

    fun switchMode(mode: EpgViewMode) {
        viewMode = mode
        // Stored so that onCreate restores the mode on the next visit.
        prefs().edit().putString("viewMode", mode.name).apply()
        applyModeViews()
    }

    private fun applyModeViews() {
        val isGrid = viewMode == EpgViewMode.GRID
        gridContainer.visibility = if (isGrid) View.VISIBLE else View.GONE
        listContainer.visibility = if (isGrid) View.GONE else View.VISIBLE
        // The button is labelled with the mode it switches to, not the current one.
        modeButton.text = getString(if (isGrid) R.string.guide_mode_list else R.string.guide_mode_grid)
    }

    /**
     * Null until onViewCreated has set timelineRow.
     */
    override fun getTimelineRow(): ProgramGuideRowGridView? = if (::timelineRow.isInitialized) timelineRow else null

    /** Moves the grid's time axis (and so every row, when bound) to the time, inside the shown day. */
    private fun placeTimeline(millis: Long) {
        val timeline = programGuideManager
        // Keeps at least the day's last hour visible: on a 24-hour day a request for 23:40 becomes
        // 23:00. If the window is shorter than an hour, maxOf pins the time to its start.
        val clamped = millis.coerceIn(timeline.startTimeMillis, maxOf(timeline.startTimeMillis, timeline.endTimeMillis - 3_600_000L))
        // The offset is the clamped time's distance from the day's start, converted to pixels at
        // WIDTH_PER_HOUR.
        timelineRow.scrollToOffset(ScheduleHolder.convertMillisToPixel(timeline.startTimeMillis, clamped), ScheduleHolder.WIDTH_PER_HOUR)
        timeButton.text = DateTimeFormatter.ofPattern("HH:mm").format(localTime(clamped))
    }

    /** The time-of-day filter: now (today) or a time of the shown day; the grid follows. */
    private fun showTimeSelector() {
        val dayStart = programGuideManager.startTimeMillis
        val hours = listOf(0, 6, 12, 18, 21)
        val today = selectedDate == LocalDate.now(zoneId)
        // On today the list gets "now" at position 0, ahead of the five fixed hours.
        val labels = (if (today) listOf(getString(R.string.guide_time_now)) else emptyList()) + hours.map { String.format(Locale.US, "%02d:00", it) }
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.programguide_day_time_selector_title))
            .setItems(labels.toTypedArray()) { _, which ->
                val index = if (today) which - 1 else which
                // The raw dialog position is kept, including the "now" entry when it is offered.
                currentTimeOfDayIndex = which
                placeTimeline(if (index < 0) System.currentTimeMillis() - 30 * 60_000L else dayStart + hours[index] * 3_600_000L)
                grid.refresh(null)
            }
            .show()
    }

    override fun refreshGuide() {
        // Does nothing while neither a group nor the favourites is open.
        if (currentGroupId != -1L || showingFavorites) loadChannelsForGroup()
    }

    override fun scrollToCurrentTime() {
        // Only switches back to today, which is index 1 of days; when today is already shown,
        // nothing happens.
        if (selectedDate != LocalDate.now(zoneId)) selectDay(days.indexOf(LocalDate.now(zoneId)))
    }

    // ---- Deep link -----------------------------------------------------------------------

    private fun applyEpgTarget(target: NavigationViewModel.EpgTarget) {
        val group = groups.firstOrNull { it.id == target.groupId } ?: return
        // A placeholder with only the id, which the load that follows replaces with the loaded
        // channel of that id.
        selectedChannel = ChaineTVEntity().also { it.id = target.channelId }
        // Goes through openGroup, so a locked target group still asks for its PIN.
        openGroup(group)
    }

    // ---- Playing, programmes, reminders, favourites ----------------------------------------

    fun isChannelPlaying(channelId: String?): Boolean =
        channelId != null && channelId == prefs().getInt("last_channel_id", -1).toString()

    /** Opens the live player on the channel. */
    fun playChannel(channel: ChaineTVEntity) {
        // Stored before the player starts, so isChannelPlaying reflects the new channel.
        prefs().edit().putInt("last_channel_id", channel.id).apply()
        val intent = Intent(requireContext(), VideoPlayerActivity_TV::class.java)
        intent.putExtra("videoUrl", channel.urlStream)
        intent.putExtra("filmName", channel.nom)
        intent.putExtra("channelId", channel.id.toString())
        intent.putExtra("actualChannelId", channel.id)
        intent.putExtra("actualGroupId", channel.groupId ?: -1L)
        intent.putExtra("currentGroup", currentGroupName)
        intent.putExtra("epgChannelTvgId", channel.tvgId)
        startActivity(intent)
    }

    override fun onScheduleClicked(schedule: ProgramGuideSchedule) {
        showProgramDetails(schedule)
    }

    fun showProgramDetails(schedule: ProgramGuideSchedule) {
        val view = layoutInflater.inflate(R.layout.dialog_program_details, null)
        // The schedule's program is the GuideChannel built by loadSchedules, which holds the EPG
        // entry and the channel row.
        val guideChannel = schedule.program as GuideChannel?
        val time = DateTimeFormatter.ofPattern("HH:mm")
        view.findViewById<TextView>(R.id.programguide_detail_title)!!.text = schedule.displayTitle
        // Shows, for example, "Today 20:30 - 21:45", with times in zoneId.
        view.findViewById<TextView>(R.id.programguide_detail_time)!!.text =
            "${dayLabel(localDate(schedule.startsAtMillis))} ${time.format(localTime(schedule.startsAtMillis))} - ${time.format(localTime(schedule.endsAtMillis))}"
        view.findViewById<TextView>(R.id.programguide_detail_description)!!.text = guideChannel?.epg?.desc
        view.findViewById<View>(R.id.programguide_detail_watch)!!.setOnClickListener {
            closeProgramDetails()
            // The channel is found by its text id among the loaded channels; if it is not loaded,
            // the click only closes the dialog.
            channels.firstOrNull { it.id.toString() == guideChannel?.channel?.id }?.let { playChannel(it) }
        }
        view.findViewById<View>(R.id.programguide_detail_reminder)!!.setOnClickListener(ReminderClickListener(this, userId, schedule))
        // Kept so that closeProgramDetails can dismiss it from elsewhere.
        detailsDialog = AlertDialog.Builder(requireContext()).setView(view).show()
    }

    fun closeProgramDetails() {
        detailsDialog?.dismiss()
        detailsDialog = null
    }

    private fun localTime(millis: Long) = ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), zoneId)

    private fun localDate(millis: Long) = localTime(millis).toLocalDate()

    /** Stores the reminder of a coming programme, due at its start, and tells the user (called off the main thread). */
    suspend fun scheduleReminder(reminder: ReminderEntity, schedule: ProgramGuideSchedule) {
        // The id returned by the DAO is stored on the reminder before ReminderWorker schedules it.
        reminder.id = database.getReminderDao().saveReminder(reminder)
        ReminderWorker.schedule(requireContext().applicationContext, reminder)
        withContext(Dispatchers.Main) {
            // The fragment may be detached by now; in that case no toast is shown.
            context?.let { Toast.makeText(it, getString(R.string.guide_reminder_set, schedule.displayTitle), Toast.LENGTH_SHORT).show() }
        }
    }

    /** Adds the channel to the favourites, or removes it when it is one. */
    fun toggleFavorite(channel: ChaineTVEntity) {
        // Copied before the coroutine so that both the check and the write use the same user and
        // playlist.
        val user = userId
        val playlist = playlistId
        viewLifecycleOwner.lifecycleScope.launch {
            val wasFavorite = withContext(Dispatchers.IO) {
                // The current state decides the action and is returned, so the toast says which
                // way the toggle went.
                val favorite = FavoriteCheck(user, playlist, this@EpgFragment, channel.id)()
                val dao = database.getChaineFavoriteDao()
                if (favorite) {
                    dao.removeFavoriteChannel(channel.id, user, playlist)
                } else {
                    val entity = ChaineFavoriteEntity()
                    entity.userId = user
                    entity.playlistId = playlist
                    entity.chaineId = channel.id
                    dao.saveFavoriteChannel(entity)
                }
                favorite
            }
            val message = if (wasFavorite) R.string.item_removed_from_favorites else R.string.item_added_to_favorites
            Toast.makeText(requireContext(), getString(message, channel.nom), Toast.LENGTH_SHORT).show()
            // When the favourites are shown, a reload makes a removed channel disappear from the
            // list.
            if (showingFavorites) loadChannelsForGroup()
        }
    }

    // ---- Back handling -------------------------------------------------------------------

    fun exitEpgFullscreen(then: Runnable) {
        isEpgFullscreen = false
        // The flag is cleared before the caller's follow-up runs.
        then.run()
    }

    fun getChannelSidePanel(): ChannelSidePanel = channelSidePanel!!

    fun closeChannelSidePanel() {
        channelSidePanel?.close()
    }

    fun focusSideMenu(focus: Boolean) {
        // The menu is marked expanded even when focus is not requested.
        menuExpanded = true
        if (focus) view?.findViewById<View>(R.id.menuChainesClickable)?.requestFocus()
    }

    /** Two BACK presses on the menu, or a long BACK: the exit dialog. */
    fun onDoubleBackPressed() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_exit_app, null)
        val dialog = AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme).setView(dialogView).setCancelable(true).create()
        dialogView.findViewById<Button>(R.id.btnCancel)?.setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<Button>(R.id.btnConfirm)?.setOnClickListener {
            dialog.dismiss()
            // Confirming closes every activity of this task.
            requireActivity().finishAffinity()
        }
        dialog.show()
        // Focus is requested after show(), once the dialog's views are attached.
        dialogView.findViewById<Button>(R.id.btnConfirm)?.requestFocus()
    }

    // ---- Adapters ------------------------------------------------------------------------

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    private inner class GroupsAdapter : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = groups.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_channel_group_navigator, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val group = groups[position]
            holder.itemView.findViewById<TextView>(R.id.group_name)!!.text = groupName(group)
            // Rows are made focusable so the D-pad can reach them on TV.
            holder.itemView.isFocusable = true
            holder.itemView.setOnClickListener { openGroup(group) }
        }
    }

    private inner class ChannelsAdapter : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = channels.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_epg_channel, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val channel = channels[position]
            val item = holder.itemView
            item.findViewById<TextView>(R.id.epg_channel_name)!!.text = channel.displayName
            val now = System.currentTimeMillis()
            val schedules = schedulesOf(channel)
            // Shows the programme airing now, or else the channel's first programme of the shown
            // day, or nothing.
            val shown = schedules.firstOrNull { now >= it.startsAtMillis && now < it.endsAtMillis } ?: schedules.firstOrNull()
            item.findViewById<TextView>(R.id.epg_channel_program)!!.text = shown?.let {
                "${DateTimeFormatter.ofPattern("HH:mm").format(localTime(it.startsAtMillis))} ${it.displayTitle}"
            } ?: ""
            val logo = item.findViewById<ImageView>(R.id.epg_channel_logo)!!
            // A null logo clears the image, so a recycled row does not keep another channel's
            // logo.
            if (channel.logoUrl != null) Glide.with(logo).load(channel.logoUrl).into(logo) else logo.setImageDrawable(null)
            // Moving focus onto a row selects that channel and refreshes the programme list beside
            // it.
            item.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) selectChannel(channel) }
            item.setOnClickListener { playChannel(channel) }
            // A long press toggles the favourite; returning true consumes the press so no click
            // follows.
            item.setOnLongClickListener {
                toggleFavorite(channel)
                true
            }
        }
    }

    /** The grid's time axis: one cell an hour from the shown day's start. */
    private inner class TimelineAdapter : RecyclerView.Adapter<Holder>() {
        /**
         * Always 24 cells of one hour each, counted from the day's start.
         */
        override fun getItemCount() = 24
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_timeline, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Each cell is exactly one hour wide, which keeps the labels aligned with the pixel
            // offsets placeTimeline scrolls to.
            holder.itemView.layoutParams = RecyclerView.LayoutParams(ScheduleHolder.WIDTH_PER_HOUR, ViewGroup.LayoutParams.WRAP_CONTENT)
            val millis = programGuideManager.startTimeMillis + position * 3_600_000L
            holder.itemView.findViewById<TextView>(R.id.timeTextView)!!.text = DateTimeFormatter.ofPattern("HH:mm").format(localTime(millis))
        }
    }

    private inner class ProgramsAdapter : RecyclerView.Adapter<Holder>() {
        /**
         * Count and rows both come from schedulesOf(selectedChannel), so they change together
         * after notifyDataSetChanged.
         */
        override fun getItemCount() = schedulesOf(selectedChannel).size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.program_list_item, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val schedule = schedulesOf(selectedChannel)[position]
            val item = holder.itemView
            val time = DateTimeFormatter.ofPattern("HH:mm")
            val now = System.currentTimeMillis()
            val onAir = now >= schedule.startsAtMillis && now < schedule.endsAtMillis
            item.findViewById<TextView>(R.id.programTime)!!.text =
                "${time.format(localTime(schedule.startsAtMillis))} - ${time.format(localTime(schedule.endsAtMillis))}"
            // Whole minutes, rounded down: a 90-minute programme reads "90 min".
            item.findViewById<TextView>(R.id.programDuration)!!.text = "${(schedule.endsAtMillis - schedule.startsAtMillis) / 60000} min"
            item.findViewById<View>(R.id.programLiveIndicator)!!.visibility = if (onAir) View.VISIBLE else View.GONE
            item.findViewById<TextView>(R.id.programTitle)!!.text = schedule.displayTitle
            item.findViewById<TextView>(R.id.programDescription)!!.text = (schedule.program as GuideChannel?)?.epg?.desc
            // Percent elapsed: a 60-minute programme 15 minutes in gives 25; programmes not on air
            // show no bar.
            val progress = if (onAir) ((now - schedule.startsAtMillis) * 100 / (schedule.endsAtMillis - schedule.startsAtMillis)).toInt() else 0
            item.findViewById<ProgressBar>(R.id.programProgressBar)!!.apply {
                visibility = if (onAir) View.VISIBLE else View.GONE
                this.progress = progress
            }
            item.findViewById<TextView>(R.id.programProgressText)!!.text = if (onAir) "$progress%" else ""
            item.setOnClickListener { onScheduleClicked(schedule) }
        }
    }

    companion object {
        const val TAG = "com.albevo.wave_iptv.EpgFragment"
    }

    // ---- Changes made in the settings (groups and channels) ----------------------------------

    private var groupChangeReceiver: android.content.BroadcastReceiver? = null

    /**
     * Listens, while the view lives, for the settings' group and channel changes, the guide data's
     * updates and the player's preload (GroupOrderChangedReceiver).
     */
    private fun registerGroupChanges() {
        val filter = IntentFilter()
        // Each short action name gets the package prefix.
        listOf("ACTION_GROUP_NAME_CHANGED", "ACTION_FAVORITES_ORDER_CHANGED", "ACTION_CHANNEL_METADATA_CHANGED",
            "ACTION_GROUP_VISIBILITY_CHANGED", "ACTION_GROUP_ORDER_CHANGED", "ACTION_EPG_UPDATE_IN_PROGRESS", "ACTION_EPG_UPDATED",
            "ACTION_PRELOAD_EPG").forEach { filter.addAction("com.albevo.wave_iptv.$it") }
        val receiver = GroupOrderChangedReceiver(this)
        BroadcastHelper.getInstance(requireContext()).registerReceiver(receiver, filter)
        groupChangeReceiver = receiver
    }

    override fun onDestroyView() {
        // Both receivers are unregistered before super.onDestroyView, while requireContext still
        // works.
        groupChangeReceiver?.let { BroadcastHelper.getInstance(requireContext()).unregisterReceiver(it) }
        groupChangeReceiver = null
        updateReceiver?.let { BroadcastHelper.getInstance(requireContext()).unregisterReceiver(it) }
        updateReceiver = null
        super.onDestroyView()
    }

    /**
     * Reads the visible live groups again (names, order, visibility) and reloads the open group's
     * channels, or opens the first group when the open one is now hidden; a lock is checked again.
     */
    fun reloadGroups() {
        viewLifecycleOwner.lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                // The same query and filter as loadGroups, so names, order and visibility reflect
                // the settings.
                database.getGroupDao().findByPlaylistAndType(playlistId, "LIVE").filter { it.isVisible }
            }
            groups.clear()
            groups.addAll(loaded)
            groupList.adapter?.notifyDataSetChanged()
            val current = groups.firstOrNull { it.id == currentGroupId }
            when {
                showingFavorites -> Unit // GroupOrderChangedReceiver reloads the favourites
                // Reopened through openGroup, so the lock is checked again and the channels
                // reload.
                current != null -> openGroup(current)
                groups.isNotEmpty() -> openGroup(groups.first())
                else -> {
                    // With no visible group left, the guide resets to its empty state.
                    currentGroupId = -1L
                    channels.clear()
                    channelList.adapter?.notifyDataSetChanged()
                    showState(getString(R.string.guide_no_channels))
                }
            }
        }
    }

    // ---- What the first commit's guide helpers (GroupOrderChangedReceiver, RefreshChannelCache) call ----

    /** The visible channels of a live group, in the user's order. */
    fun loadChannelsForGroup(userId: Long, playlistId: Long, groupId: Long, group: GroupEntity?): ArrayList<ChaineTVEntity> =
        database.getChaineTVDao().getVisibleGroupChannelsOrdered(userId, playlistId, groupId)

    val epgGrid get() = programGuideManager
    val groupName: String get() = currentGroupName ?: ""
    var pendingReload = false
    var pendingReloadDate: LocalDate? = null

    /** The guide has no search field. */
    val searchText: String? = null
    val isSearchActive get() = searchText != null
    val restoreTarget get() = navigationViewModel.epgTarget.value
    val favoritesEnabled get() = prefs().getBoolean("epg_favorites_menu_enabled", true)
    /**
     * The same -1 that currentGroupId holds while no group is open.
     */
    val allChannelsGroupId = -1L

    /** The channel to select once the group's channels are loaded. */
    var pendingScrollChannelId: Int? = null
        set(value) {
            field = value
            // Setting an id also puts a placeholder selection with that id, so the next load
            // selects it.
            if (value != null) selectedChannel = ChaineTVEntity().also { it.id = value }
        }

    fun channelListView(): RecyclerView = channelList

    /** Where Down from the header goes: the grid, or the channel list. */
    val gridFocusView: View get() = grid

    fun listFocusView(): View = channelList

    fun showScreenState(state: EpgScreenState) {
        // Only LOADING changes the view, by showing the progress bar; other states leave it as it
        // is.
        if (state == EpgScreenState.LOADING) view?.findViewById<ProgressBar>(R.id.programguide_loading)?.visibility = View.VISIBLE
    }

    /**
     * Reloads the given day for whichever group or favourites are open at the time.
     */
    fun refreshGroupChannels(date: LocalDate, keepFocus: Boolean) = loadEpg(date)

    fun loadBroadcastForGroup(groupId: Long, date: LocalDate) = loadEpg(date)

    /** The favourites and the guide's live groups keep their id; any other group stands for all channels. */
    fun resolveGroupId(groupId: Long): Long =
        if (groupId == ChannelCache.FAVORITES_GROUP_ID || groups.any { it.id == groupId }) groupId else allChannelsGroupId

    fun setSelectedGroupId(groupId: Long) = sessionManager.saveLastGroupId(playlistId, groupId)

    /** Opens the group (the first one for all channels, the favourites behind their gate); a lock asks for the PIN. */
    fun startEpgLoad(channelId: String?, mode: String, groupId: Long, playlistId: Long) {
        // An unknown group id falls back to the first loaded group; with no groups loaded, nothing
        // opens.
        if (groupId == ChannelCache.FAVORITES_GROUP_ID) openFavorites()
        else (groups.firstOrNull { it.id == groupId } ?: groups.firstOrNull())?.let { openGroup(it) }
    }

    /**
     * Only "grid" selects GRID; any other text selects EPG.
     */
    fun switchMode(mode: String) = switchMode(if (mode == "grid") EpgViewMode.GRID else EpgViewMode.EPG)

    /**
     * Shows the day; another day than the shown one is loaded for the group open by then. openGroup
     * may open the group at once (its lock read before the coroutine suspended), with a load of the
     * former day that the new day drops.
     */
    fun loadPrograms(playlistId: Long, groupId: Long, date: LocalDate) = if (date == selectedDate) Unit else loadEpg(date)
}
