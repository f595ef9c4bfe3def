package com.albevo.wave_iptv

import android.app.Service
import android.content.Context
import android.util.Log
import api.XtreamClient
import app.update.DbSaveTask
import com.albevo.wave_iptv.dao.ContentHashDao
import com.albevo.wave_iptv.entity.ContentHashEntity
import com.albevo.wave_iptv.entity.GroupEntity
import db.UpdateListener
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject
import p3.o_2
import app.ui.UpdateTask2
import app.iptv.util.IptvUtils

open class UpdateService : Service() {

    companion object {
        private const val TAG = "UpdateService"
        private const val UPDATE_FILMS = "update_films"
        private const val UPDATE_SERIES = "update_series"
        private const val UPDATE_CHANNELS = "update_channels"
        private const val PREFS_NAME = "IPTVPrefs"
        private const val KEY_LAST_UPDATE_STATUS = "last_update_status"
        private const val KEY_LAST_UPDATE_PROGRESS = "last_update_progress"
        private const val KEY_IS_UPDATING = "is_updating"
        private const val KEY_DB_IN_USE_BY_SERVICE = "db_in_use_by_service"
    }

    /**
     * Read from worker threads by shouldContinueUpdate; setting it to null stops running loops.
     */
    @Volatile
    var db: AppDatabase? = null
    var apiClient: XtreamClient? = null
    var isUpdating = false
    var cancelRequested = false
    val batchExecutor: ExecutorService = Executors.newFixedThreadPool(2)
    var executor: ExecutorService = Executors.newSingleThreadExecutor()
    val channelIds = HashSet<String>()
    val filmIds = HashSet<Int?>()
    val seriesIds = HashSet<Int?>()
    val activeTasks = ConcurrentHashMap<Future<*>, Boolean>()
    @Volatile
    var stopRequested = false
    /**
     * Maps a playlist id to its normalized channel tvg ids; shouldKeepEpgEntry fills it on first
     * lookup.
     */
    val playlistLocks = ConcurrentHashMap<Long, Set<String>>()
    val categoryMap = HashMap<String, String>()
    var lastStatus: String? = null
    var lastProgress: Int = 0
    val callbacks = ArrayList<UpdateListener>()
    var currentSource: String? = null
    var currentPhase = 0
    var isForeground = false
    @Volatile
    var epgEnabled = false
    /**
     * Limits the EPG mismatch warning to one per service instance.
     */
    val epgMismatchWarned = AtomicBoolean(false)

    fun processFilmEntries(
        entries: ArrayList<JSONObject>,
        categoryNames: HashMap<String, String>,
        existingHashes: Map<Int, String>,
        groups: HashMap<String, GroupEntity>,
        groupCache: HashSet<String>,
        seenFilmIds: HashSet<Int>,
        pendingFilms: ArrayList<FilmEntity>,
        pendingFilmUpdates: ArrayList<FilmEntity>,
        pendingFilmHashUpdates: ArrayList<ContentHashEntity>,
        addedCount: IntArray,
        updatedCount: IntArray,
        unchangedCount: IntArray,
        totalCount: IntArray,
        indicatorCap: Int,
        localBatchSize: Int,
        database: AppDatabase,
        contentHashDao: ContentHashDao,
        service: UpdateService,
        playlistId: Long,
        userId: Long
    ): Boolean {
        // An empty page does no work but still reports whether the update should go on, so the
        // caller can stop between pages.
        if (entries.isEmpty()) return shouldContinueUpdate()

        // The first pass resolves or creates every group before any film is built, so the second
        // pass can take group ids from `groups`.
        for (filmJson in entries) {
            if (!shouldContinueUpdate()) return false
            // A missing category_id becomes "", and unknown ids fall back to the shared "Autres"
            // name.
            val categoryId = filmJson.optString("category_id", "")
            val categoryName = categoryNames.getOrDefault(categoryId, "Autres")
            // For playlist 3, category "12" named "Action", the key is "3_12_Action_VOD", so the
            // same category id under a new name resolves to a different group.
            val groupKey = "${playlistId}_${categoryId}_$categoryName" + "_VOD"
            // add() is false for a key already tried, so each group is looked up once per run,
            // even when that lookup failed.
            if (groupCache.add(groupKey)) {
                try {
                    var group = database.getGroupDao().findByPlaylistCategoryOriginalAndType(playlistId, categoryId, categoryName, "VOD")
                    if (group == null) {
                        group = GroupEntity()
                        group.playlistId = playlistId
                        group.categoryId = categoryId
                        group.originalName = categoryName
                        group.customName = categoryName
                        group.type = "VOD"
                        group.addedOn = Date()
                        group.isVisible = true
                        group.userId = userId
                        val groupId = database.getGroupDao().insertGroup(group)
                        if (groupId > 0) {
                            group.id = groupId
                        }
                    }
                    // A group is cached only with a positive id; otherwise its films are skipped
                    // in the second pass and get no hash, so they come back as new next run.
                    if (group.id > 0) {
                        groups[groupKey] = group
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "[Films] Exception lors de la gestion du groupe: $groupKey", e)
                }
            }
        }

        for (filmJson in entries) {
            if (!shouldContinueUpdate()) return false
            try {
                val streamId = filmJson.optInt("stream_id", -1)
                // Entries without stream_id are neither counted nor marked as seen.
                if (streamId == -1) continue
                // Unchanged films are marked as seen too, not only new or changed ones.
                seenFilmIds.add(streamId)
                totalCount[0]++
                val fingerprint = IptvUtils.vodFingerprint(filmJson)
                val existingHash = existingHashes[streamId]
                if (!IptvUtils.differs(existingHash, fingerprint)) {
                    unchangedCount[0]++
                } else {
                    val categoryId = filmJson.optString("category_id", "")
                    val categoryName = categoryNames.getOrDefault(categoryId, "Autres")
                    val groupKey = "${playlistId}_${categoryId}_$categoryName" + "_VOD"
                    val group = groups[groupKey]
                    val groupId = group?.id
                    if (groupId != null) {
                        val film = buildFilmEntity(filmJson, userId, playlistId, groupId)
                        // No stored hash means the film is inserted; a differing hash means it is
                        // updated.
                        if (existingHash == null) {
                            pendingFilms.add(film)
                            addedCount[0]++
                        } else {
                            pendingFilmUpdates.add(film)
                            updatedCount[0]++
                        }
                        val hashEntity = ContentHashEntity()
                        hashEntity.contentType = "film"
                        hashEntity.contentId = streamId
                        hashEntity.userId = userId
                        hashEntity.playlistId = playlistId
                        hashEntity.hash = fingerprint
                        hashEntity.lastChecked = Date()
                        pendingFilmHashUpdates.add(hashEntity)
                    }
                }
                // The threshold counts films only; the hash list grows with them and is cleared
                // with them.
                if (pendingFilms.size + pendingFilmUpdates.size >= localBatchSize) {
                    // Saves the pending batch inside a database transaction
                    try {
                        database.r(
                            DbSaveTask(
                                pendingFilms,
                                database,
                                pendingFilmUpdates,
                                pendingFilmHashUpdates,
                                contentHashDao,
                                4
                            )
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "[Films] Erreur lors de la sauvegarde du lot", e)
                    }
                    // The lists are cleared even when the save threw, so a failed batch is
                    // dropped, not retried. Entries left below localBatchSize stay in the lists
                    // when this method returns.
                    pendingFilms.clear()
                    pendingFilmUpdates.clear()
                    pendingFilmHashUpdates.clear()
                    Log.d(TAG, "[Films] Lot intermédiaire sauvegardé (total=" + totalCount[0] + ") - ajouts=" + addedCount[0] + ", mises à jour=" + updatedCount[0] + ", inchangés=" + unchangedCount[0])
                }
                // Progress is reported once per 500 counted entries.
                if (totalCount[0] % 500 == 0) {
                    val denom = if (indicatorCap > 0) indicatorCap else max(1, totalCount[0])
                    // Films map to 15..65 %. With indicatorCap 10000 and 2000 counted: 15 +
                    // 2000*50/10000 = 25. Without a cap the denominator is the count itself, so
                    // the value is always 65.
                    val percent = 15 + min(50, totalCount[0] * 50 / max(1, denom))
                    val totalHint = if (indicatorCap > 0) indicatorCap else -1
                    reportProgress(
                        "films",
                        percent,
                        totalCount[0],
                        service.getString(com.myapp.wave.R.string.update_processing_films, totalCount[0]),
                        totalHint
                    )
                }
            } catch (e: Exception) {
                // A failing entry is logged and the loop moves on to the next one.
                Log.e(TAG, "[Films] Erreur lors du traitement d'un film", e)
            }
        }
        return shouldContinueUpdate()
    }

    fun processSeriesEntries(
        entries: ArrayList<JSONObject>,
        categoryNames: HashMap<String, String>,
        existingHashes: Map<Int, String>,
        groups: HashMap<String, GroupEntity>,
        groupCache: HashSet<String>,
        seenSerieIds: HashSet<Int>,
        pendingSeries: ArrayList<SerieEntity>,
        pendingSerieUpdates: ArrayList<SerieEntity>,
        pendingSerieHashUpdates: ArrayList<ContentHashEntity>,
        addedCount: IntArray,
        updatedCount: IntArray,
        unchangedCount: IntArray,
        totalCount: IntArray,
        indicatorCap: Int,
        localBatchSize: Int,
        database: AppDatabase,
        contentHashDao: ContentHashDao,
        service: UpdateService,
        playlistId: Long,
        userId: Long
    ): Boolean {
        if (entries.isEmpty()) return shouldContinueUpdate()

        for (serieJson in entries) {
            if (!shouldContinueUpdate()) return false
            val categoryId = serieJson.optString("category_id", "")
            val categoryName = categoryNames.getOrDefault(categoryId, "Autres")
            val groupKey = "${playlistId}_${categoryId}_$categoryName" + "_SERIE"
            if (groupCache.add(groupKey)) {
                try {
                    // Unlike films, series groups are made only for positive playlist and user
                    // ids; otherwise no group is cached and every series of that page is skipped.
                    if (playlistId > 0L && userId > 0L) {
                        var group = database.getGroupDao().findByPlaylistCategoryOriginalAndType(playlistId, categoryId, categoryName, "SERIE")
                        if (group == null) {
                            group = GroupEntity()
                            group.playlistId = playlistId
                            group.categoryId = categoryId
                            group.originalName = categoryName
                            group.customName = categoryName
                            group.type = "SERIE"
                            group.addedOn = Date()
                            group.isVisible = true
                            group.userId = userId
                            val groupId = database.getGroupDao().insertGroup(group)
                            if (groupId > 0) {
                                group.id = groupId
                            }
                        }
                        if (group.id > 0) {
                            groups[groupKey] = group
                        }
                    } else {
                        Log.e(TAG, "[Séries] IDs invalides: playlistId=$playlistId, userId=$userId")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "[Séries] Exception lors de la gestion du groupe: $groupKey", e)
                }
            }
        }

        for (serieJson in entries) {
            if (!shouldContinueUpdate()) return false
            try {
                val serieId = serieJson.optInt("series_id", -1)
                // Entries without series_id are neither counted nor marked as seen.
                if (serieId == -1) continue
                seenSerieIds.add(serieId)
                totalCount[0]++
                val fingerprint = IptvUtils.seriesFingerprint(serieJson)
                val existingHash = existingHashes[serieId]
                if (IptvUtils.differs(existingHash, fingerprint)) {
                    val categoryId = serieJson.optString("category_id", "")
                    val categoryName = categoryNames.getOrDefault(categoryId, "Autres")
                    val groupKey = "${playlistId}_${categoryId}_$categoryName" + "_SERIE"
                    val group = groups[groupKey]
                    val groupId = group?.id
                    if (groupId != null) {
                        val serie = buildSerieEntity(serieJson, userId, playlistId, groupId)
                        if (existingHash == null) {
                            pendingSeries.add(serie)
                            addedCount[0]++
                        } else {
                            pendingSerieUpdates.add(serie)
                            updatedCount[0]++
                        }
                        val hashEntity = ContentHashEntity()
                        hashEntity.contentType = "serie"
                        hashEntity.contentId = serieId
                        hashEntity.userId = userId
                        hashEntity.playlistId = playlistId
                        hashEntity.hash = fingerprint
                        hashEntity.lastChecked = Date()
                        pendingSerieHashUpdates.add(hashEntity)
                    }
                } else {
                    unchangedCount[0]++
                }
                if (pendingSeries.size + pendingSerieUpdates.size >= localBatchSize) {
                    // Saves the pending batch inside a database transaction
                    try {
                        database.r(
                            DbSaveTask(
                                pendingSeries,
                                database,
                                pendingSerieUpdates,
                                pendingSerieHashUpdates,
                                contentHashDao,
                                5
                            )
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "[Séries] Erreur lors de la sauvegarde du lot", e)
                    }
                    pendingSeries.clear()
                    pendingSerieUpdates.clear()
                    pendingSerieHashUpdates.clear()
                    Log.d(TAG, "[Séries] Lot intermédiaire sauvegardé (total=" + totalCount[0] + ") - ajouts=" + addedCount[0] + ", mises à jour=" + updatedCount[0] + ", inchangées=" + unchangedCount[0])
                }
                if (totalCount[0] % 500 == 0) {
                    val denom = if (indicatorCap > 0) indicatorCap else max(1, totalCount[0])
                    // Series map to 35..65 %. With indicatorCap 6000 and 1500 counted: 35 +
                    // 1500*30/6000 = 42.
                    val percent = 35 + min(30, totalCount[0] * 30 / max(1, denom))
                    val totalHint = if (indicatorCap > 0) indicatorCap else -1
                    reportProgress(
                        "series",
                        percent,
                        totalCount[0],
                        service.getString(com.myapp.wave.R.string.update_processing_series, totalCount[0]),
                        totalHint
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "[Séries] Erreur lors du traitement d'une série", e)
            }
        }
        return shouldContinueUpdate()
    }

    /**
     * Any failure is logged and swallowed; suppress_followup is written only when every preceding
     * call succeeded.
     */
    fun cancelAutoUpdateWork() {
        try {
            val manager = o_2.L(applicationContext)
            manager.J("auto_update_followup")
            manager.I("auto_update_followup")
            manager.J("auto_update_work")
            manager.J("auto_update_chunked_by_type")
            manager.I("auto_update")
            manager.I("auto_update_daily_scheduled")
            applicationContext?.let { ctx ->
                val prefs = ctx.getSharedPreferences("AutoUpdateCoordinator", Context.MODE_PRIVATE)
                prefs.edit().putBoolean("suppress_followup", true).apply()
            }
        } catch (e: Exception) {
            Log.e(TAG, "requestAutoUpdateCancellation: échec de l'annulation WorkManager", e)
        }
    }

    fun setUpdatingState(updating: Boolean) {
        isUpdating = updating
        val sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(KEY_IS_UPDATING, updating)
        // Only stopping clears the saved status and progress; starting keeps whatever was last
        // stored.
        if (!updating) {
            lastStatus = ""
            lastProgress = 0
            editor.putString(KEY_LAST_UPDATE_STATUS, "")
            editor.putInt(KEY_LAST_UPDATE_PROGRESS, 0)
        }
        applyEditor(editor)
    }

    /**
     * Checked before each entry: a stop request, an interrupted thread or a closed database all
     * end the loops.
     */
    fun shouldContinueUpdate(): Boolean {
        val shouldContinue = !stopRequested && !Thread.currentThread().isInterrupted && db != null
        if (!shouldContinue) {
            Log.w(TAG, "🛑 shouldContinueUpdate() = false - stopRequested:" + stopRequested + ", threadInterrupted:" + Thread.currentThread().isInterrupted() + ", dbNull:" + (db == null))
        }
        return shouldContinue
    }

    fun shouldKeepEpgEntry(programme: EPGEntity): Boolean {
        // Entries are dropped only for a blank or ignored tvg id or name, or a missing or
        // non-positive playlist id; every other path keeps them.
        val normalizedTvgId = programme.tvgId?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return false
        if (isIgnoredValue(normalizedTvgId)) return false
        if (isIgnoredValue(programme.tvgName)) return false

        val playlistId = programme.playlistId ?: return false
        if (playlistId <= 0L) return false

        // Normalized tvg ids of the playlist's channels, cached per playlist
        val allowedForPlaylist = playlistLocks.getOrPut(playlistId) {
            if (db == null) {
                try {
                    ensureDatabaseOpen()
                } catch (e: Exception) {
                    return true
                }
            }
            val localDb = db ?: return true
            localDb.getChaineTVDao().getTvgIdsForPlaylist(playlistId)
                .mapNotNull { id -> id?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() && !isIgnoredValue(it) } }
                .toSet()
        }

        // A playlist with no usable channel tvg ids keeps all its programmes.
        if (allowedForPlaylist.isEmpty()) {
            return true
        }

        if (allowedForPlaylist.contains(normalizedTvgId)) {
            return true
        }

        // The mismatch is logged once per service instance; the programme is still kept.
        if (epgMismatchWarned.compareAndSet(false, true)) {
            Log.w(
                TAG,
                "[EPG] Aucun tvgId correspondant pour '$normalizedTvgId' sur playlist=$playlistId. Conservation des programmes mais vérifier l'association des chaînes."
            )
        }
        return true
    }

    fun isPlaylistPresent(playlistId: Long): Boolean {
        val db = this.db ?: return true
        // Any negative id, like a closed database, counts as present without a query.
        if (playlistId <= -1L) return true
        return IptvUtils.hasLiveEpgRows(db, playlistId)
    }

    fun startUpdate() {
        // Without an API client the update starts only when cancelRequested is set.
        if (apiClient == null && !cancelRequested) return
        if (isUpdating) {
            // The running loops get 200 ms to see the flag before it is cleared; nothing waits for
            // them to end.
            stopRequested = true
            try { Thread.sleep(200) } catch (e: InterruptedException) { }
        }
        stopRequested = false
        isUpdating = true
        broadcastUpdateStatus(1, getString(com.myapp.wave.R.string.update_preparation))
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val keepFavorites = prefs.getBoolean("keep_favorites", true)
        val updateFilms = prefs.getBoolean(UPDATE_FILMS, true)
        val updateSeries = prefs.getBoolean(UPDATE_SERIES, true)
        val updateChannels = prefs.getBoolean(UPDATE_CHANNELS, true)
        val updateEpg = prefs.getBoolean("update_epg", true)
        reopenDatabase()
        // Task 5 is queued only while one of the id sets is still empty.
        if (channelIds.isEmpty() || filmIds.isEmpty() || seriesIds.isEmpty()) {
            batchExecutor.execute(UpdateTask2(this, 5))
        }
        batchExecutor.execute(UpdateTask2(this, 6))
        try {
            // A second open attempt is made before giving up on the update.
            if (db == null) {
                reopenDatabase()
                if (db == null) {
                    Log.e(TAG, "❌ Échec d'initialisation de la base de données - mise à jour annulée")
                    broadcastUpdateStatus(0, getString(com.myapp.wave.R.string.update_database_init_failed))
                    finishUpdate(false)
                    return
                }
            }
            isUpdating = true
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean("keep_favorites", true)
            // A shut-down executor rejects new tasks, so a fresh single-thread one replaces it;
            // update runs therefore execute one at a time.
            if (executor.isShutdown) executor = Executors.newSingleThreadExecutor()
            setUpdatingState(true)
            lastProgress = 0
            lastStatus = getString(com.myapp.wave.R.string.update_starting)
            val startEditor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            startEditor.putBoolean(KEY_IS_UPDATING, true)
            startEditor.putString(KEY_LAST_UPDATE_STATUS, getString(com.myapp.wave.R.string.update_starting))
            startEditor.putInt(KEY_LAST_UPDATE_PROGRESS, 0)
            applyEditor(startEditor)
            broadcastUpdateStatus(0, getString(com.myapp.wave.R.string.update_starting))
            executor.execute(UpdateTask2(this, 7))
        } catch (e: Exception) {
            broadcastUpdateStatus(0, getString(com.myapp.wave.R.string.update_error_critical, e.message))
            finishUpdate(false)
            isUpdating = false
            setUpdatingState(false)
        }
    }

    fun cancelUpdate() {
        // Cancelling when no update runs does nothing.
        if (!isUpdating) return
        try {
            stopRequested = true
            isUpdating = false
            broadcastUpdateStatus(0, getString(com.myapp.wave.R.string.update_cancelled))
            // The interrupt flag is restored so the calling thread still sees the interruption.
            try { Thread.sleep(200) } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
            val sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            val ed = sp.edit()
            ed.putBoolean(KEY_IS_UPDATING, false)
            ed.putString(KEY_LAST_UPDATE_STATUS, getString(com.myapp.wave.R.string.update_cancelled))
            ed.putInt(KEY_LAST_UPDATE_PROGRESS, 0)
            applyEditor(ed)
            val sp2 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            val ed2 = sp2.edit()
            ed2.putBoolean(KEY_DB_IN_USE_BY_SERVICE, true)
            applyEditor(ed2)
            broadcastUpdateStatus(0, getString(com.myapp.wave.R.string.update_cancelled))
            abortUpdate(getString(com.myapp.wave.R.string.update_cancelled_by_user))
            // Callbacks are notified from a copy, so a listener removing itself during the loop
            // cannot break the iteration.
            val copy = ArrayList(callbacks)
            for (cb2 in copy) {
                if (cb2 != null) {
                    // A failing callback is logged and the remaining ones are still notified.
                    try {
                        cb2.onUpdateFinished(getString(com.myapp.wave.R.string.update_cancelled_by_user), false)
                        cb2.onUpdateStatus(0, getString(com.myapp.wave.R.string.update_cancelled))
                    } catch (e: Exception) { Log.w(TAG, "Erreur lors de la notification du callback", e) }
                }
            }
        } catch (e: Exception) {
            // If any step above throws, the flags still end in the cancelled state.
            isUpdating = false
            stopRequested = true
            broadcastUpdateStatus(0, getString(com.myapp.wave.R.string.update_cancelled))
        }
    }

}
