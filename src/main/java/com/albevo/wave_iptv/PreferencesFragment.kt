/*
 * Builds the settings screen. onCreateView inflates the layout and reads the current values from
 * the "IPTVPrefs" shared preferences. It writes them into each row's label or icon, then attaches
 * a click listener that receives the fragment, the preferences and the view it may update. The
 * language choice is kept separately in "wave_iptv_prefs" and is handled by showLanguageDialog and
 * changeLanguage. The companion helpers normalize buffer presets and expand them into four integer
 * preferences. The timezone listener is registered in onStart and removed in onStop, and the
 * single background executor lives until onDestroy shuts it down.
 */
package com.albevo.wave_iptv

import androidx.appcompat.app.AlertDialog

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.RecyclerView

import com.myapp.wave.R
import com.albevo.wave_iptv.workers.BackupWorker

import app.ui.AuthCancelClickListener
import app.ui.BackupStatsTask
import app.ui.CallbackDispatcher
import app.ui.CheckedStateListener
import app.ui.ChoiceRowClickListener
import app.ui.ExpandToggleListener
import app.ui.FavoritesListener
import app.ui.LanguageConfirmClickListener
import app.ui.NetworkTimeouts
import app.ui.PremiumObserver
import app.ui.PreferenceClickListener
import app.ui.PreferenceToggleListener
import app.ui.PreferenceValueClickListener
import app.ui.RestoreResultTask
import app.ui.ScrollRunnable
import app.ui.UserAgentClickListener
import app.ui.ClickWrapperListener

import app.iptv.util.ConfigHolder
import app.iptv.util.IptvUtils
import app.iptv.util.TimezoneConfig


import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

import app.data.CloudUser

import app.callback2.DispatchHolder

import androidx.appcompat.content.res.AppCompatResources

/**
 * Fragment de paramètres de l'application.
 */
class PreferencesFragment : Fragment() {

    /**
     * Assigned in onCreateView and left null if CloudUser.getInstance throws. In that case the
     * safe calls skip both the premium observer and the refresh in onResume.
     */
    var repository: CloudUser? = null

    // Headers pour badges premium
    var playerHeader: LinearLayout? = null

    /**
     * The section headers are kept as fields so refreshSectionTitles can rewrite their titles with
     * the premium badge after the view has been built.
     */
    var historyFavHeader: LinearLayout? = null
    var interfaceHeader: LinearLayout? = null
    var searchHeader: LinearLayout? = null
    var backupHeader: LinearLayout? = null

    /**
     * Shows the current language name; it is filled in onCreateView and replaced by changeLanguage
     * after a confirmed choice.
     */
    var languageLabel: TextView? = null

    var languageSelector: View? = null

    // Timezone picker.
    var timezoneLabel: TextView? = null

    // Catch-up offset label.
    var catchupOffsetLabel: TextView? = null

    var languageDialog: AlertDialog? = null

    // Progress dialog shown while a picked backup is restored.
    var restoreProgressDialog: AlertDialog? = null
    /**
     * Read by addPremiumBadge to dim section titles to 0.7 alpha when false. It is forced to false
     * when the repository cannot be obtained.
     */
    var premium = false

    /**
     * A single worker thread, so background tasks such as the backup tables summary run one at a
     * time. onDestroy calls shutdownNow on it, and the executor rejects any task submitted after
     * that.
     */
    val backgroundExecutor = Executors.newSingleThreadExecutor()

    // Picker for the backup file to restore.
    val restoreFileLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument(), CallbackDispatcher(this, 2) as androidx.activity.result.ActivityResultCallback<android.net.Uri?>)

    // Listener registered with TimezoneConfig while the fragment is started.
    val changeListener: FavoritesListener = FavoritesListener(this, 0)

    companion object {
        // MIME types accepted when picking a backup file.
        @JvmField
        val MIME_TYPES = arrayOf(
            "application/zip",
            "application/x-zip-compressed",
            "application/json",
            "application/octet-stream",
            "text/plain",
            "*/*"
        )

        // Maps any stored preset string to one of nine known keys, and the match is
        // case-sensitive. For example, null or "" gives "auto", "custom" gives "custom_2", and
        // "Fast" or "turbo" gives "auto".
        @JvmStatic
        fun normalizePreset(value: String?): String {
            if (value.isNullOrEmpty()) return "auto"
            return when (value) {
                "auto", "fast", "balanced", "conservative",
                "custom_0", "custom_1", "custom_2", "custom_3", "custom_4" -> value
                // "custom" est mappé vers custom_2
                "custom" -> "custom_2"
                else -> "auto"
            }
        }

        // Normalizes the preset, picks a NetworkTimeouts tuple for it, then writes the preset key
        // and four integers through one editor. For "balanced" it stores 320, 15000, 26000 and
        // 650. Because the normalized key is what gets saved, a legacy "custom" is written back as
        // "custom_2".
        @JvmStatic
        fun applyBufferPreset(prefs: SharedPreferences, preset: String?) {
            val normalized = normalizePreset(preset)
            // The else branch serves "auto", which is also what every unknown input normalizes to;
            // its tuple is 280, 14000, 26000 and 600.
            val t: NetworkTimeouts = when (normalized) {
                "balanced" -> NetworkTimeouts(320, 15000, 26000, 650)

                "fast" -> NetworkTimeouts(180, 9000, 17000, 350)

                // Valeurs personnalisées prédéfinies exposées directement dans l'UI.
                "custom_0" -> NetworkTimeouts(150, 8000, 16000, 350)
                "custom_1" -> NetworkTimeouts(230, 12000, 21000, 550)
                "custom_2" -> NetworkTimeouts(320, 17000, 30000, 850)
                "custom_3" -> NetworkTimeouts(450, 24000, 42000, 1200)
                "custom_4" -> NetworkTimeouts(600, 34000, 60000, 1800)

                "conservative" -> NetworkTimeouts(480, 23000, 38000, 1100)

                // "auto"
                else -> NetworkTimeouts(280, 14000, 26000, 600)
            }

            // The mapping is fixed: pollInterval goes to buffer_playback_ms, connectTimeout to
            // buffer_min_ms, readTimeout to buffer_max_ms and retryDelay to buffer_rebuffer_ms.
            // Anything reading these keys depends on that pairing.
            val editor = prefs.edit()
            editor.putString("buffer_preset", normalized)
            editor.putInt("buffer_playback_ms", t.pollInterval)
            editor.putInt("buffer_min_ms", t.connectTimeout)
            editor.putInt("buffer_max_ms", t.readTimeout)
            editor.putInt("buffer_rebuffer_ms", t.retryDelay)
            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // so a read made right after this already sees the new values.
            editor.apply()
        }

        /** Posts a scroll of [view] to [position], clamped to 0. */
        @JvmStatic
        fun postScrollToPosition(view: RecyclerView, position: Int) {
            // Negative positions are clamped to 0, so -1 scrolls to the top. Posting runs the
            // scroll later on the view's message queue rather than inline.
            val target = if (position < 0) 0 else position
            view.post(ScrollRunnable(view, target, 3))
        }
    }

    /**
     * Each row is filled from the stored value before its listener is attached, so what the user
     * first sees matches what is saved. All of this runs again whenever the view is recreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_preferences, container, false)

        // The premium observer is bound to viewLifecycleOwner, so it stops receiving updates once
        // the view is destroyed, even if the fragment survives. Any exception here leaves premium
        // false, and the rest of the screen still builds.
        try {
            repository = CloudUser.getInstance(requireContext())
            repository?.premiumStatus?.observe(
                viewLifecycleOwner,
                PremiumObserver(this, 4)
            )
        } catch (_: Exception) {
            premium = false
        }

        val tvCurrentUserAgent = view.findViewById<TextView>(R.id.tvCurrentUserAgent)!!
        val etCustomUserAgent = view.findViewById<EditText>(R.id.etCustomUserAgent)!!
        val btnSaveUserAgent = view.findViewById<Button>(R.id.btnSaveUserAgent)!!
        val btnResetUserAgent = view.findViewById<Button>(R.id.btnResetUserAgent)!!
        val btnShowPresets = view.findViewById<Button>(R.id.btnShowPresets)!!

        // The same ConfigHolder instance goes to the presets, save and reset listeners. Save and
        // reset use the same listener class, told apart only by the order of their arguments, and
        // both get the current User-Agent label so it can be refreshed.
        val configHolder = ConfigHolder.getInstance(requireContext())

        // Affichage du User-Agent actuel
        tvCurrentUserAgent.text = configHolder.getUserAgent()

        // Bouton pour afficher les presets
        btnShowPresets.setOnClickListener(ClickWrapperListener(this, configHolder, etCustomUserAgent))

        // Bouton pour sauvegarder le User-Agent
        btnSaveUserAgent.setOnClickListener(UserAgentClickListener(this, etCustomUserAgent, configHolder, tvCurrentUserAgent))

        // Bouton pour réinitialiser le User-Agent
        btnResetUserAgent.setOnClickListener(UserAgentClickListener(this, configHolder, tvCurrentUserAgent, etCustomUserAgent))

        // Header Player section
        playerHeader = view.findViewById<LinearLayout>(R.id.headerPlayer)!!
        // Each collapsible section is a header, a content layout and an arrow view. The header's
        // ExpandToggleListener receives the content and the arrow together with a distinct index,
        // from 0 for player to 4 for backup.
        val contentPlayer = view.findViewById<LinearLayout>(R.id.contentPlayer)!!
        val arrowPlayer = view.findViewById<View>(R.id.arrowPlayer)!!

        playerHeader?.setOnClickListener(ExpandToggleListener(contentPlayer, arrowPlayer, 0))

        // Header History & Favorites section (premium)
        historyFavHeader = view.findViewById<LinearLayout>(R.id.headerHistoryFav)!!
        val contentHistoryFav = view.findViewById<LinearLayout>(R.id.contentHistoryFav)!!
        val arrowHistoryFav = view.findViewById<View>(R.id.arrowHistoryFav)!!

        historyFavHeader?.setOnClickListener(ExpandToggleListener(contentHistoryFav, arrowHistoryFav, 1))

        // Header Interface section (premium)
        interfaceHeader = view.findViewById<LinearLayout>(R.id.headerInterface)!!
        val contentInterface = view.findViewById<LinearLayout>(R.id.contentInterface)!!
        val arrowInterface = view.findViewById<View>(R.id.arrowInterface)!!

        interfaceHeader?.setOnClickListener(ExpandToggleListener(contentInterface, arrowInterface, 2))

        // Header Search section (premium)
        searchHeader = view.findViewById<LinearLayout>(R.id.headerSearch)!!
        val contentSearch = view.findViewById<LinearLayout>(R.id.contentSearch)!!
        val arrowSearch = view.findViewById<View>(R.id.arrowSearch)!!

        searchHeader?.setOnClickListener(ExpandToggleListener(contentSearch, arrowSearch, 3))

        // Header Backup section (premium)
        backupHeader = view.findViewById<LinearLayout>(R.id.headerBackup)!!
        val contentBackup = view.findViewById<LinearLayout>(R.id.contentBackup)!!
        val arrowBackup = view.findViewById<View>(R.id.arrowBackup)!!

        backupHeader?.setOnClickListener(ExpandToggleListener(contentBackup, arrowBackup, 4))

        // Par défaut : toutes les sections sont fermées
        contentInterface.visibility = View.GONE
        // All five sections start collapsed with the arrow at 0 degrees, whatever state they had
        // before the view was recreated.
        arrowInterface.rotation = 0f

        contentHistoryFav.visibility = View.GONE
        arrowHistoryFav.rotation = 0f

        contentSearch.visibility = View.GONE
        arrowSearch.rotation = 0f

        contentPlayer.visibility = View.GONE
        arrowPlayer.rotation = 0f

        if (contentBackup != null) {
            contentBackup.visibility = View.GONE
            arrowBackup.rotation = 0f
        }

        // ========== HISTORY & FAVORITES SECTION ==========
        val layoutMaxFavorites = view.findViewById<View>(R.id.layoutMaxFavorites)!!
        val tvMaxFavoritesValue = view.findViewById<TextView>(R.id.tvMaxFavoritesValue)!!

        val layoutHistoryThreshold = view.findViewById<View>(R.id.layoutHistoryThreshold)!!
        val tvHistoryThresholdValue = view.findViewById<TextView>(R.id.tvHistoryThresholdValue)!!

        val layoutMaxHistory = view.findViewById<View>(R.id.layoutMaxHistory)!!
        val tvMaxHistoryValue = view.findViewById<TextView>(R.id.tvMaxHistoryValue)!!

        val layoutWatchedBadge = view.findViewById<View>(R.id.layoutWatchedBadge)!!
        val ivWatchedBadge = view.findViewById<ImageView>(R.id.ivWatchedBadge)!!

        val layoutWatchedThreshold = view.findViewById<View>(R.id.layoutWatchedThreshold)!!
        val tvWatchedThresholdValue = view.findViewById<TextView>(R.id.tvWatchedThresholdValue)!!

        // ========== STREAM FORMAT PREFERENCE ==========
        // Read existing prefs needed by the stream format + buffer presets below.
        val prefs = requireContext().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)

        val layoutStreamFormat = view.findViewById<View>(R.id.layoutStreamFormat)!!
        val tvStreamFormatValue = view.findViewById<TextView>(R.id.tvStreamFormatValue)!!
        if (layoutStreamFormat != null && tvStreamFormatValue != null) {
            // Display current preference label
            val currentFormat = prefs.getString("stream_delivery_format", "ts")
            // Only "hls", in any letter case, selects the HLS label. The default "ts" and every
            // other stored value show the TS label.
            tvStreamFormatValue.text = if ("hls".equals(currentFormat, ignoreCase = true)) {
                getString(R.string.prefs_stream_format_hls_label)
            } else {
                getString(R.string.prefs_stream_format_ts_label)
            }

            // The stream format, buffer, favorites, history, history threshold and backup-now rows
            // share PreferenceValueClickListener, told apart by the trailing integer.
            layoutStreamFormat.setOnClickListener(PreferenceValueClickListener(this, prefs, tvStreamFormatValue, 1))
        }

        // ========== BUFFER SETTINGS PRESET (AUTO / CONSERVATIVE / CUSTOM) ==========
        val layoutBufferSettings = view.findViewById<View?>(R.id.layoutBufferSettings)
        val tvBufferSettingsValue = view.findViewById<TextView?>(R.id.tvBufferSettingsValue)
        if (layoutBufferSettings != null && tvBufferSettingsValue != null) {
            val current = prefs.getString("buffer_preset", "auto")
            // showBufferPreset normalizes before choosing a label, so an old stored "custom" is
            // shown as the standard preset.
            showBufferPreset(tvBufferSettingsValue, current)

            layoutBufferSettings.setOnClickListener(PreferenceValueClickListener(this, prefs, tvBufferSettingsValue, 2))
        }

        // ========== SUBTITLES DEFAULT VISIBILITY ==========
        val layoutSubtitlesEnabled = view.findViewById<View?>(R.id.layoutSubtitlesEnabled)
        val ivSubtitlesEnabled = view.findViewById<ImageView?>(R.id.ivSubtitlesEnabled)
        if (layoutSubtitlesEnabled != null && ivSubtitlesEnabled != null) {
            // The checkmark icon's visibility is the only on-screen state of this toggle; the
            // default is off.
            val enabled = prefs.getBoolean("subtitles_enabled_default", false)
            ivSubtitlesEnabled.visibility = if (enabled) View.VISIBLE else View.GONE

            // Click anywhere on the row to toggle
            layoutSubtitlesEnabled.setOnClickListener(PreferenceToggleListener(this, prefs, ivSubtitlesEnabled, 1))
        }

        // Chargement des valeurs
        var maxFavorites = prefs.getInt("favorites_max_count", 50)
        // These defaults apply when a key has never been written: 50 favorites, 10 history
        // entries, a 60000 ms threshold (shown as "1m"), startup screen "last" and search filter
        // "all".
        var maxHistory = prefs.getInt("history_max_count", 10)
        var historyThreshold = prefs.getLong("history_watch_threshold_ms", 60000L)
        var historyDisabled = prefs.getBoolean("history_disabled", false)
        var startupScreen = prefs.getString("startup_screen", "last")
        var defaultSearchFilter = prefs.getString("default_search_filter", "all")

        tvMaxFavoritesValue.text = "$maxFavorites"
        tvMaxHistoryValue.text = "$maxHistory"
        tvHistoryThresholdValue.text = formatHistoryThreshold(historyThreshold, historyDisabled)

        // Reads the same "IPTVPrefs" file through the application context. The badge icon shows
        // only when the flag is true, and the default is false.
        ivWatchedBadge?.let { icon ->
            val enabled = requireContext().applicationContext
                .getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
                .getBoolean("watched_movies_badge_enabled", false)
            icon.visibility = if (enabled) View.VISIBLE else View.GONE
        }

        tvWatchedThresholdValue?.let { valueView ->
            val threshold = IptvUtils.getWatchedThreshold(requireContext())
            // The threshold is formatted as an integer followed by a literal percent sign, so 90
            // is shown as "90%".
            valueView.text = String.format(Locale.getDefault(), "%d%%", threshold)
        }

        // ========== INTERFACE SECTION ==========
        val tvStartupScreenValue = view.findViewById<TextView>(R.id.tvStartupScreenValue)!!
        tvStartupScreenValue.text = startupScreenLabel(startupScreen)

        val tvDefaultSearchFilterValue = view.findViewById<TextView>(R.id.tvDefaultSearchFilterValue)!!
        tvDefaultSearchFilterValue.text = searchFilterLabel(defaultSearchFilter)

        layoutMaxFavorites.setOnClickListener(PreferenceValueClickListener(this, prefs, tvMaxFavoritesValue, 3))

        layoutMaxHistory.setOnClickListener(PreferenceValueClickListener(this, prefs, tvMaxHistoryValue, 4))

        layoutWatchedBadge?.let { row ->
            val toggle = ivWatchedBadge ?: return@let
            // This listener receives only the icon view; it is not handed the prefs object the
            // other rows use.
            row.setOnClickListener(ClickWrapperListener(this, toggle, 24))
        }

        layoutWatchedThreshold?.let { row ->
            val valueView = tvWatchedThresholdValue ?: return@let
            row.setOnClickListener(ClickWrapperListener(this, valueView, 25))
        }

        layoutHistoryThreshold.setOnClickListener(PreferenceValueClickListener(this, prefs, tvHistoryThresholdValue, 5))

        // The startup-screen and search-filter rows pass the value read when the view was built,
        // not a value read again at click time.
        view.findViewById<View>(R.id.layoutStartupScreen)!!.setOnClickListener(ChoiceRowClickListener(this, startupScreen, prefs, tvStartupScreenValue, 2))

        // Time format picker.
        val layoutTimeFormat = view.findViewById<View?>(R.id.layoutTimeFormat)
        val tvTimeFormatValue = view.findViewById<TextView?>(R.id.tvTimeFormatValue)
        layoutTimeFormat?.let { row ->
            tvTimeFormatValue?.let { valueView ->
            val mode = requireContext().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
                .getString("time_format_preference", "system")
            // The label comes from IptvUtils.getTimeFormatLabel, while the raw mode read above
            // (default "system") is what the listener receives.
            valueView.text = IptvUtils.getTimeFormatLabel(requireContext())
            row.setOnClickListener(ChoiceRowClickListener(this, prefs, valueView, mode))
            }
        }

        view.findViewById<View>(R.id.layoutDefaultSearchFilter)!!.setOnClickListener(ChoiceRowClickListener(this, defaultSearchFilter, prefs, tvDefaultSearchFilterValue, 1))

        // ========== BACKUP SECTION ==========
        // Auto-backup rows are hidden and the auto-backup flag is cleared.
        val layoutBackupTables = view.findViewById<View>(R.id.layoutBackupTables)!!
        val layoutBackupAuto = view.findViewById<View>(R.id.layoutBackupAuto)!!
        val layoutBackupNow = view.findViewById<View?>(R.id.layoutBackupNow)
        val layoutBackupRestore = view.findViewById<View?>(R.id.layoutBackupRestore)

        val tvBackupTables = view.findViewById<TextView?>(R.id.tvBackupTables)
        val tvBackupAuto = view.findViewById<TextView?>(R.id.tvBackupAuto)
        val tvBackupStatus = view.findViewById<TextView?>(R.id.tvBackupStatus)

        // The backup tables summary is computed on the background executor.
        tvBackupTables?.let { valueView ->
            backgroundExecutor.execute(BackupStatsTask(this, valueView, 0))
        }

        // Auto-backup is not surfaced in the UI and the BackupWorker is
        // switched off.
        tvBackupAuto?.visibility = View.GONE
        // Filled from backup_last_at right away. The backup-now listener below receives this same
        // view, which may be null because its lookup is nullable.
        tvBackupStatus?.let { showBackupStatus(it, prefs) }
        layoutBackupTables?.visibility = View.GONE
        layoutBackupAuto?.visibility = View.GONE
        // Every time the view is created, backup_auto_enabled is rewritten to false and
        // backup_auto_hours to 0, then BackupWorker.schedule is called with false and 0. Any
        // exception, including one from requireContext, is logged as a warning and the screen
        // carries on.
        try {
            prefs.edit()
                .putBoolean("backup_auto_enabled", false)
                .putLong("backup_auto_hours", 0L)
                .apply()
            BackupWorker.schedule(requireContext(), false, 0L)
        } catch (e: Exception) {
            Log.w("PreferencesFragment", "Unable to disable auto-backup", e)
        }

        layoutBackupNow?.setOnClickListener(PreferenceValueClickListener(this, prefs, tvBackupStatus, 0))

        // PreferenceClickListener is shared by the restore, language selector, language label,
        // timezone and catch-up rows, using indices 0 to 4 in that order.
        layoutBackupRestore?.let { row ->
            row.setOnClickListener(PreferenceClickListener(this, 0))
        }

        // ========== LANGUAGE SECTION ==========
        languageSelector = view.findViewById<View>(R.id.layoutLanguageSelector)!!
        languageLabel = view.findViewById<TextView>(R.id.tvCurrentLanguage)!!

        languageSelector?.setOnClickListener(PreferenceClickListener(this, 1))

        languageLabel?.setOnClickListener(PreferenceClickListener(this, 2))

        if (languageLabel != null) {
            val currentLang = getSelectedLanguage()
            // Codes other than the ten listed fall into the else branch and show the French name.
            // For example, "de" shows German, while "fr" or a saved code not listed here shows
            // French.
            val languageName = when (currentLang) {
                "en" -> getString(R.string.ui_anglais)
                "es" -> getString(R.string.ui_espagnol)
                "it" -> getString(R.string.ui_italien)
                "de" -> getString(R.string.ui_allemand)
                "pt" -> getString(R.string.ui_portugais)
                "pl" -> getString(R.string.ui_polonais)
                "tr" -> getString(R.string.ui_turc)
                "nl" -> getString(R.string.ui_neerlandais)
                "ar" -> getString(R.string.ui_arabe)
                "hr" -> getString(R.string.ui_croate)
                else -> getString(R.string.ui_francais)
            }
            languageLabel?.text = languageName
        }

        // ========== TIMEZONE SECTION ==========
        val layoutTimezoneSelector = view.findViewById<View?>(R.id.layoutTimezoneSelector)
        timezoneLabel = view.findViewById<TextView?>(R.id.tvCurrentTimezone)
        layoutTimezoneSelector?.setOnClickListener(PreferenceClickListener(this, 3))
        // Both offset labels are filled right away and can be refreshed later. refreshTimezone and
        // refreshCatchupOffset return early if their label was not found.
        refreshTimezone()

        // ========== CATCH-UP OFFSET SECTION ==========
        val layoutCatchupOffset = view.findViewById<View?>(R.id.layoutCatchupOffset)
        catchupOffsetLabel = view.findViewById<TextView?>(R.id.tvCurrentCatchupOffset)
        layoutCatchupOffset?.setOnClickListener(PreferenceClickListener(this, 4))
        refreshCatchupOffset()

        // Toggle "show All group in VOD categories" preference
        val rowVodAllGroup = view.findViewById<View?>(R.id.layoutVodGroupAll)
        val ivVodAll = view.findViewById<ImageView?>(R.id.ivVodGroupAllEnabled)
        if (rowVodAllGroup != null && ivVodAll != null) {
            val enabled = prefs.getBoolean("vod_all_group_enabled", false)
            ivVodAll.visibility = if (enabled) View.VISIBLE else View.GONE
            rowVodAllGroup.setOnClickListener(PreferenceToggleListener(this, prefs, ivVodAll, 0))
        }

        val rowEpgFavoritesMenu = view.findViewById<View?>(R.id.layoutEpgFavoritesMenu)
        val ivEpgFavoritesMenu = view.findViewById<ImageView?>(R.id.ivEpgFavoritesMenuEnabled)
        if (rowEpgFavoritesMenu != null && ivEpgFavoritesMenu != null) {
            // Unlike the other toggles here, the EPG favorites menu defaults to shown.
            val enabled = prefs.getBoolean("epg_favorites_menu_enabled", true)
            ivEpgFavoritesMenu.visibility = if (enabled) View.VISIBLE else View.GONE
            rowEpgFavoritesMenu.setOnClickListener(ClickWrapperListener(this, prefs, ivEpgFavoritesMenu))
        }

        // Exit without confirmation switch; the whole row toggles it.
        val rowExitWithoutConfirmation = view.findViewById<View?>(R.id.layoutExitWithoutConfirmation)
        val switchExitWithoutConfirmation = view.findViewById<SwitchCompat?>(R.id.switchExitWithoutConfirmation)
        if (rowExitWithoutConfirmation != null && switchExitWithoutConfirmation != null) {
            // isChecked is set before the listener is attached, so restoring the saved state does
            // not trigger a write. Clicking the row calls toggle, which fires the same checked
            // listener, so tapping the row or the switch saves through one path. The default is
            // true.
            val current = prefs.getBoolean("exit_without_confirmation", true)
            switchExitWithoutConfirmation.isChecked = current
            switchExitWithoutConfirmation.setOnCheckedChangeListener(CheckedStateListener(prefs, 2))
            rowExitWithoutConfirmation.setOnClickListener { switchExitWithoutConfirmation.toggle() }
        }

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        backgroundExecutor.shutdownNow()
    }

    override fun onResume() {
        super.onResume()
        // Asks for a premium status refresh on every resume; the answer reaches the screen through
        // the observer attached in onCreateView.
        repository?.updatePremiumStatus(true)
    }

    /**
     * Registers [changeListener] with [TimezoneConfig] while the fragment
     * is started.
     */
    override fun onStart() {
        super.onStart()
        // isAdded guards requireContext, which throws when there is no host. Together with the
        // removal in onStop, this limits timezone callbacks to the time the fragment is started.
        if (isAdded) {
            TimezoneConfig.addListener(requireContext(), changeListener)
        }
    }

    override fun onStop() {
        super.onStop()
        // The listener is removed directly from the shared TimezoneConfig.listeners collection, so
        // the fragment gets no timezone callbacks while it is stopped.
        TimezoneConfig.listeners.remove(changeListener)
    }

    /** Re-renders the timezone row label. */
    fun refreshTimezone() {
        // Returns quietly when the layout has no timezone label or the fragment is detached, since
        // requireContext and getString need a host.
        val label = timezoneLabel ?: return
        if (!isAdded) return
        val ctx = requireContext()
        TimezoneConfig.getEffectiveOffset(ctx)
        // When following the system, the current system offset is wrapped in the "system default"
        // string. Otherwise the fixed offsetMinutes is formatted on its own.
        val text = if (TimezoneConfig.followSystem) {
            val current = TimezoneConfig.currentOffsetMinutes()
            getString(
                R.string.prefs_timezone_system_default_label,
                TimezoneConfig.formatOffsetLabel(current, ctx)
            )
        } else {
            TimezoneConfig.formatOffsetLabel(TimezoneConfig.offsetMinutes, ctx)
        }
        label.text = text
    }

    /**
     * Re-renders the catch-up offset row label, wrapped in the
     * "follow EPG" text when that option is enabled.
     */
    fun refreshCatchupOffset() {
        val label = catchupOffsetLabel ?: return
        if (!isAdded) return
        val ctx = requireContext()
        val offsetMinutes = IptvUtils.getCatchupOffset(ctx)
        // When follow-EPG is on, the formatted offset is nested inside that string, so one label
        // shows both the offset and the mode.
        var text = TimezoneConfig.formatOffsetLabel(offsetMinutes, ctx)
        if (IptvUtils.isCatchupFollowEpg(ctx)) {
            text = ctx.getString(R.string.prefs_catchup_offset_follow_epg, text)
        }
        label.text = text
    }

    /**
     * Returns the saved code if it is not empty. Otherwise it returns the device language when
     * that is one of the eleven supported codes, and "en" if not. With nothing saved, a device set
     * to "pt" gives "pt" and one set to "ja" gives "en". A saved value is returned as stored,
     * without being checked against the list.
     */
    fun getSelectedLanguage(): String {
        val savedLang = requireContext().getSharedPreferences("wave_iptv_prefs", Context.MODE_PRIVATE)
            .getString("selected_language", "") ?: ""
        if (savedLang.isNotEmpty()) {
            return savedLang
        }

        val systemLang = Locale.getDefault().language
        val supportedLanguages = listOf("fr", "en", "es", "it", "de", "pt", "pl", "tr", "nl", "ar", "hr")
        return if (systemLang in supportedLanguages) systemLang else "en"
    }

    /**
     * Matching ignores case. null, "all" and any unknown value all show the "all" label.
     */
    fun searchFilterLabel(value: String?): String {
        return when {
            "movies".equals(value, true) -> getString(R.string.pref_search_filter_movies)
            "series".equals(value, true) -> getString(R.string.pref_search_filter_series)
            "channels".equals(value, true) -> getString(R.string.pref_search_filter_channels)
            "programs".equals(value, true) -> getString(R.string.pref_search_filter_programs)
            else -> getString(R.string.pref_search_filter_all)
        }
    }

    /**
     * "last", "epg" and "series" match regardless of case. Everything else, including null, shows
     * the films label.
     */
    fun startupScreenLabel(value: String?): String {
        return when {
            "last".equals(value, true) -> getString(R.string.prefs_startup_screen_last)
            "epg".equals(value, true) -> getString(R.string.prefs_startup_screen_epg)
            "series".equals(value, true) -> getString(R.string.prefs_startup_screen_series)
            else -> getString(R.string.prefs_startup_screen_films)
        }
    }

    fun showLanguageDialog() {
        val builder = AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_language_selector, null)
        builder.setView(dialogView)

        val dialog = builder.create()

        val radioGroup = dialogView.findViewById<RadioGroup>(R.id.radioGroupLanguages)!!
        val rbFrench = dialogView.findViewById<RadioButton>(R.id.rbFrench)!!
        val rbEnglish = dialogView.findViewById<RadioButton>(R.id.rbEnglish)!!
        val rbSpanish = dialogView.findViewById<RadioButton>(R.id.rbSpanish)!!
        val rbItalian = dialogView.findViewById<RadioButton>(R.id.rbItalian)!!
        val rbGerman = dialogView.findViewById<RadioButton>(R.id.rbGerman)!!
        val rbPortuguese = dialogView.findViewById<RadioButton>(R.id.rbPortuguese)!!
        val rbPolish = dialogView.findViewById<RadioButton>(R.id.rbPolish)!!
        val rbTurkish = dialogView.findViewById<RadioButton>(R.id.rbTurkish)!!
        val rbDutch = dialogView.findViewById<RadioButton>(R.id.rbDutch)!!
        val rbArabic = dialogView.findViewById<RadioButton>(R.id.rbArabic)!!
        val rbCroatian = dialogView.findViewById<RadioButton>(R.id.rbCroatian)!!
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)!!
        val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirm)!!

        // The three arrays are parallel: index i of languageCodes, languageRadios and
        // languageNames must describe the same language, and the confirm listener receives all
        // three. Adding a language means extending each array at the same position, as well as the
        // supported list in getSelectedLanguage.
        val languageCodes = arrayOf("fr", "en", "es", "it", "de", "pt", "pl", "tr", "nl", "ar", "hr")
        val languageRadios = arrayOf(rbFrench, rbEnglish, rbSpanish, rbItalian, rbGerman, rbPortuguese, rbPolish, rbTurkish, rbDutch, rbArabic, rbCroatian)
        val languageNames = arrayOf(
            getString(R.string.ui_francais),
            getString(R.string.ui_anglais),
            getString(R.string.ui_espagnol),
            getString(R.string.ui_italien),
            getString(R.string.ui_allemand),
            getString(R.string.ui_portugais),
            getString(R.string.ui_polonais),
            getString(R.string.ui_turc),
            getString(R.string.ui_neerlandais),
            getString(R.string.ui_arabe),
            getString(R.string.ui_croate)
        )

        val currentLang = getSelectedLanguage()
        // If the current code is not in languageCodes, no radio starts checked.
        for (i in languageCodes.indices) {
            if (languageCodes[i] == currentLang) {
                languageRadios[i].isChecked = true
                break
            }
        }

        btnCancel.setOnClickListener(AuthCancelClickListener(dialog, 5))

        btnConfirm.setOnClickListener(LanguageConfirmClickListener(this, radioGroup, languageRadios, languageCodes, languageNames, currentLang, dialog))

        rbFrench.requestFocus()
        dialog.show()
    }

    /**
     * Saves the code and clears any postponed_language entry for that same code. It then updates
     * the label, shows a toast, and posts a RestoreResultTask on the main looper to run 500 ms
     * later. Any exception shows an error toast, but only while the fragment is added, because
     * requireContext would throw otherwise.
     */
    fun changeLanguage(lang: String, languageName: String) {
        try {
            requireContext().getSharedPreferences("wave_iptv_prefs", Context.MODE_PRIVATE)
                .edit().putString("selected_language", lang).apply()
            requireContext().getSharedPreferences("wave_iptv_prefs", Context.MODE_PRIVATE)
                .edit().remove("postponed_language_$lang").apply()

            languageLabel?.text = languageName

            Toast.makeText(requireContext(), getString(R.string.ui_langue_changee), Toast.LENGTH_SHORT).show()

            Handler(Looper.getMainLooper()).postDelayed(RestoreResultTask(this, 3), 500)

        } catch (e: Exception) {
            if (isAdded) {
                Toast.makeText(requireContext(), getString(R.string.text_erreur), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The disabled flag wins over any duration, and 0 or less shows the no-delay label. Otherwise
     * ms is truncated to whole seconds, shown in seconds below 60 and in whole minutes above. So
     * 45000 gives "45s", 60000 gives "1m", and 90000 also gives "1m" because the division
     * truncates.
     */
    fun formatHistoryThreshold(ms: Long, disabled: Boolean): String {
        return when {
            disabled -> getString(R.string.prefs_disable_history)
            ms <= 0L -> getString(R.string.prefs_no_delay)
            else -> {
                val seconds = ms / 1000
                if (seconds < 60) {
                    "${seconds}s"
                } else {
                    "${seconds / 60}m"
                }
            }
        }
    }

    /**
     * Sizes the dialog window to 85% of the display width with wrap-content height; a
     * 1080-pixel-wide display gives 918 pixels. Nothing happens if the dialog has no window or the
     * fragment has no activity.
     */
    fun adjustDialogWidth(dialog: AlertDialog) {
        val window = dialog.window
        val act = activity
        if (window != null && act != null) {
            val displayMetrics = DisplayMetrics()
            act.windowManager.defaultDisplay.getMetrics(displayMetrics)
            val width = (displayMetrics.widthPixels * 0.85f).toInt()
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    fun addPremiumBadge(header: LinearLayout?, titleResId: Int) {
        if (header == null) return
        try {
            // récupérer le TextView du titre
            var titleView: TextView? = null
            // Only the first TextView child is used, and a header with none is left unchanged.
            for (i in 0 until header.childCount) {
                val child = header.getChildAt(i)
                if (child is TextView) {
                    titleView = child
                    break
                }
            }
            // The title is rebuilt from its string resource on each call, so repeated calls never
            // stack badges. Titles of non-premium users are dimmed to 0.7 alpha, icon included.
            if (titleView != null) {
                val titleText = getString(titleResId)

                // utiliser l'icône premium
                val drawable: Drawable? = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_premium)

                if (drawable != null) {
                    // Conserve les couleurs de l'icône (ne pas appliquer de teinte)
                    val icon = drawable.mutate()
                    // Ajuste la taille en pixels
                    val size = Math.round(resources.displayMetrics.density * 18f)
                    icon.setBounds(0, 0, size, size)
                    // S'assurer que l'icône soit pleinement opaque
                    icon.alpha = 255

                    val sb = SpannableStringBuilder(titleText)
                    sb.append(" ")
                    // The icon follows a space and sits on the single U+FFFC object replacement
                    // character. The ImageSpan covers exactly that one character, from start to
                    // the end of the builder.
                    val start = sb.length
                    sb.append("\uFFFC") // object replacement char

                    val imageSpan = ImageSpan(icon, ImageSpan.ALIGN_BOTTOM)
                    sb.setSpan(imageSpan, start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                    titleView.text = sb
                } else {
                    // fallback sur texte + astérisque
                    titleView.text = "$titleText *"
                }

                // si pas premium, rendre la ligne moins opaque (l'icône reste visible)
                titleView.alpha = if (premium) 1.0f else 0.7f
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Badges all five headers, returning early when detached because addPremiumBadge needs the
     * context and resources. Exceptions are swallowed so a failure here never breaks the screen.
     * The search header takes its title from the default-search-filter string.
     */
    fun refreshSectionTitles() {
        if (!isAdded) return

        try {
            // mettre à jour les titres avec les icônes premium
            addPremiumBadge(playerHeader, R.string.prefs_section_player)
            addPremiumBadge(historyFavHeader, R.string.prefs_history_favorites)
            addPremiumBadge(interfaceHeader, R.string.prefs_interface)
            addPremiumBadge(searchHeader, R.string.pref_search_default_filter)
            addPremiumBadge(backupHeader, R.string.prefs_backup_title)
        } catch (_: Exception) {
        }
    }

    /**
     * The custom keys have named labels: custom_0 ultra fast, custom_1 gaming, custom_2 standard,
     * custom_3 stable and custom_4 maximum. The label is chosen after normalizing, so a raw
     * "custom" shows standard.
     */
    fun showBufferPreset(view: TextView, preset: String?) {
        val label = when (normalizePreset(preset)) {
            "auto" -> getString(R.string.prefs_buffer_auto)
            "fast" -> getString(R.string.prefs_buffer_fast)
            "balanced" -> getString(R.string.prefs_buffer_balanced)
            "conservative" -> getString(R.string.prefs_buffer_conservative)
            "custom_0" -> getString(R.string.prefs_buffer_ultra_fast)
            "custom_1" -> getString(R.string.prefs_buffer_gaming)
            "custom_2" -> getString(R.string.prefs_buffer_standard)
            "custom_3" -> getString(R.string.prefs_buffer_stable)
            "custom_4" -> getString(R.string.prefs_buffer_maximum)
            else -> getString(R.string.prefs_buffer_auto)
        }
        view.text = label
    }

    /**
     * Runs the premium check for [sectionName] before the restore action.
     */
    fun confirmAndRestore(sectionName: String) {
        // Returns when detached, because requireActivity would throw. Otherwise it passes a
        // DispatchHolder built from this fragment as the callback for the paywall check on the
        // named section.
        if (!isAdded) return
        IptvUtils.showPremiumSectionPaywall(requireActivity(), sectionName, DispatchHolder(this, 13))
    }

    /** Shows the date of the last backup, or the "never" label. */
    fun showBackupStatus(statusView: TextView?, prefs: SharedPreferences) {
        // A stored value of 0 or less, which is the default when no backup was recorded, shows the
        // "never" label.
        if (statusView == null) return
        val lastEpoch = prefs.getLong("backup_last_at", 0L)
        if (lastEpoch <= 0L) {
            statusView.setText(R.string.prefs_backup_status_never)
            return
        }
        // Epoch milliseconds are formatted as day/month and hours:minutes in the default locale,
        // with no year, then inserted into the status string.
        val formatted = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(lastEpoch))
        statusView.text = getString(R.string.prefs_backup_status_value, formatted)
    }
}
