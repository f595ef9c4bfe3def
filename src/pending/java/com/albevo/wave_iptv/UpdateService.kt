package com.albevo.wave_iptv

import a5.c_2
import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.util.Log
import app.data.SessionManager2
import app.iptv.util.ObjectHolder
import app.ui.FilterConfig
import app.ui.UpdateServiceBinder
import app.ui.UpdateTask
import app.update.ContentFilter
import app.update.M3uPlaylistUpdater
import api.XtreamClient
import com.myapp.wave.R
import com.albevo.wave_iptv.dao.ContentHashDao
import com.albevo.wave_iptv.entity.PlaylistEntity
import com.albevo.wave_iptv.workers.UpdateWorker
import o3.Constraints
import o3.NetworkType
import o3.b0_2
import o3.f0_2
import p3.o_2
import z3.j
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.xmlpull.v1.XmlPullParser

/**
 * Service de mise à jour des playlists : films, séries, chaînes et EPG.
 */
class UpdateService : Service() {

    companion object {
        private const val TAG = "UpdateService"
        private val FORCED_UPDATE_FALLBACK_DELAY_MS = TimeUnit.HOURS.toMillis(12)

        /**
         * Batches stay under SQLite's long-standing default of 999 bound parameters, leaving a few
         * for the other arguments of the query.
         */
        private const val SQLITE_MAX_PARAMS = 900

        fun isDummyName(s: String?): Boolean {
            // Null gives false. The match is case-insensitive and ignores surrounding whitespace.
            return s?.trim()?.lowercase()?.contains("dummy") == true
        }

        fun parseEpgTimestamp(epgTimestamp: String?): Long {
            // 0 is the result for any null, short or unparsable input, and callers cannot tell it
            // from a real epoch value.
            if (epgTimestamp == null || epgTimestamp.length < 14) {
                return 0
            }

            try {
                val year = epgTimestamp.substring(0, 4).toInt()
                // Calendar months are zero-based, so "01" becomes 0 (January).
                val month = epgTimestamp.substring(4, 6).toInt() - 1
                val day = epgTimestamp.substring(6, 8).toInt()
                val hour = epgTimestamp.substring(8, 10).toInt()
                val minute = epgTimestamp.substring(10, 12).toInt()
                val second = epgTimestamp.substring(12, 14).toInt()

                val calendar = Calendar.getInstance()
                calendar.set(year, month, day, hour, minute, second)
                calendar.set(Calendar.MILLISECOND, 0)

                // Gérer le décalage horaire si présent (format: YYYYMMDDHHMMSS +0100)
                if (epgTimestamp.length > 15) {
                    val offset = epgTimestamp.substring(15).trim()
                    if (offset.startsWith("+") || offset.startsWith("-")) {
                        val sign = offset.startsWith("-")
                        val offsetHours = offset.substring(1, 3).toInt()
                        // "+01" alone is read as one hour. An offset such as "+010" throws inside
                        // substring and is caught, so the whole timestamp then yields 0.
                        val offsetMinutes = if (offset.length > 3) offset.substring(3, 5).toInt() else 0

                        var offsetMillis = (offsetHours * 60 + offsetMinutes) * 60 * 1000
                        if (sign) offsetMillis = -offsetMillis

                        // An offset of "+0130" gives (1*60+30)*60*1000 = 5,400,000 ms, which is
                        // subtracted from the parsed time, and "-0200" adds 7,200,000 ms. The date
                        // fields were set in the device's default time zone, not in UTC.
                        calendar.add(Calendar.MILLISECOND, -offsetMillis) // Ajuster pour UTC
                    }
                }

                return calendar.timeInMillis
            } catch (e: Exception) {
                return 0
            }
        }

        fun readTextSafely(
            parser: XmlPullParser,
            tagName: String,
            xmlErrorCount: AtomicInteger
        ): String {
            try {
                // This never throws. On bad content it counts the error, tries to step the parser
                // past it and returns "".
                return parser.nextText() ?: ""
            } catch (e: Exception) {
                xmlErrorCount.incrementAndGet()
                Log.w(
                    TAG,
                    "⚠️ EPG Parsing - Texte invalide dans <$tagName>, contenu ignoré (${e.message})"
                )

                try {
                    parser.next()
                } catch (ignored: Exception) {
                }

                return ""
            }
        }

        fun scheduleAutoUpdate(context: Context, forceTomorrow: Boolean) {
            Log.d(TAG, "🚀 scheduleAutoUpdateWithWorkManager appelé")

            val prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
            var autoUpdateMulti = prefs.getBoolean("auto_update_multi", false)
            val hasSelectedMultiPlaylist = try {
                // Only keys with the auto_update_multi_enabled_ prefix whose value is Boolean true
                // count. Any error counts as no selection.
                prefs.all?.entries?.any { (key, value) ->
                    key != null && key.startsWith("auto_update_multi_enabled_") &&
                        value is Boolean && value
                } == true
            } catch (e: Exception) {
                Log.w(TAG, "Impossible de vérifier les préférences multi-playlists", e)
                false
            }

            // auto_update_multi is kept in line with whether any per-playlist flag is set: it is
            // turned off when none is checked and back on when at least one is.
            if (autoUpdateMulti && !hasSelectedMultiPlaylist) {
                prefs.edit().putBoolean("auto_update_multi", false).apply()
                Log.d(TAG, "♻️ Auto-update multi désactivé (aucune playlist cochée) -> retour mode playlist active")
                autoUpdateMulti = false
            } else if (!autoUpdateMulti && hasSelectedMultiPlaylist) {
                prefs.edit().putBoolean("auto_update_multi", true).apply()
                Log.d(TAG, "♻️ Auto-update multi réactivé via les préférences playlists")
                autoUpdateMulti = true
            }

            // Both flags must be true. auto_update_active_only defaults to true, so auto_update
            // alone enables this mode.
            val activeOnly = prefs.getBoolean("auto_update", false) &&
                prefs.getBoolean("auto_update_active_only", true)

            Log.d(TAG, "📋 Auto-update activé: activeOnly=$activeOnly, multi=$autoUpdateMulti")

            // Multi mode runs the update at once on its own thread and returns. It neither
            // schedules nor cancels "auto_update_work".
            if (autoUpdateMulti) {
                // Déclencher MultiPlaylistUpdateWorker immédiatement
                val context = context.applicationContext
                val executor = Executors.newSingleThreadExecutor()
                executor.execute {
                    MultiPlaylistUpdateWorker.runMultiPlaylistUpdate(context, forceTomorrow)
                }
                return
            }

            if (activeOnly) {
                val hour = prefs.getInt("auto_update_hour", 4)
                val minute = prefs.getInt("auto_update_minute", 0)

                // Calculer le délai initial jusqu'au prochain déclenchement
                val now = Calendar.getInstance()
                val target = Calendar.getInstance()
                target.set(Calendar.HOUR_OF_DAY, hour)
                target.set(Calendar.MINUTE, minute)
                target.set(Calendar.SECOND, 0)

                // Si l'heure cible est passée, programmer pour demain
                if (target.timeInMillis <= now.timeInMillis) {
                    target.add(Calendar.DAY_OF_YEAR, 1)
                    Log.d(TAG, "⚠️ Heure passée, programmation pour demain")
                }

                // This adds to the shift above, so the first run can be up to two days away.
                if (forceTomorrow) {
                    target.add(Calendar.DAY_OF_YEAR, 1)
                    Log.d(TAG, "⏭️ Programmation forcée au lendemain")
                }

                val initialDelay = target.timeInMillis - now.timeInMillis

                // Créer une contrainte réseau
                val constraints = Constraints(
                    NetworkType.CONNECTED, false, false, false, false, -1L, -1L,
                    LinkedHashSet<Nothing>().toSet()
                )

                // Programmer une récurrence quotidienne avec délai initial
                val workRequest = b0_2(UpdateWorker::class.java, 24L, TimeUnit.HOURS)
                    .g(initialDelay, TimeUnit.MILLISECONDS)
                    .e(TimeUnit.SECONDS)
                    .f(constraints)
                    .a("auto_update")
                    .b()

                // Enregistrer le travail périodique unique
                val workManager = o_2.L(context)
                // The unique name "auto_update_work" is the same one cancelled in the else branch
                // below.
                workManager.K("auto_update_work", 1, workRequest)

                // DIAGNOSTIC: Vérifier l'état du work
                val timeUntilUpdate = initialDelay / 1000 / 60 // minutes

                Log.d(TAG, "✅ Mise à jour automatique programmée avec WorkManager pour ${SimpleDateFormat("HH:mm dd/MM").format(target.time)} (délai: $timeUntilUpdate min)")
                Log.d(TAG, "📋 WorkRequest ID: ${workRequest.a}")
                Log.d(TAG, "📋 Heure actuelle: ${SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(now.time)}")
                Log.d(TAG, "📋 Heure prévue: ${SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(target.time)}")
                Log.d(TAG, "📋 Délai initial: ${initialDelay}ms ($timeUntilUpdate minutes)")

                // Vérifier que le work est bien enregistré
                try {
                    val statusRunnable = c_2(workManager)
                    workManager.e.a.execute(statusRunnable)
                    val workInfos = (statusRunnable.b as j<*>).get() as List<f0_2>
                    workInfos.forEach { workInfo ->
                        Log.d(TAG, "📋 Work State: ${workInfo.b}")
                        Log.d(TAG, "📋 Work Tags: ${workInfo.c}")
                        Log.d(TAG, "📋 Work RunAttemptCount: ${workInfo.f}")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Impossible de vérifier l'état du work", e)
                }
            } else {
                // With both modes off, any pending periodic work under this name is removed.
                o_2.L(context).J("auto_update_work")
                Log.d(TAG, "❌ Mise à jour automatique annulée")
            }
        }

        fun deleteObsoleteHashes(
            hashDao: ContentHashDao,
            contentType: String,
            userId: Long,
            playlistId: Long,
            seenIds: ArrayList<String>
        ) {
            // An empty list removes every hash for this user, playlist and content type.
            if (seenIds.isEmpty()) {
                // Sécurité: si aucun ID vu, supprimer TOUT (nettoyage complet)
                hashDao.deleteAllHashes(userId, playlistId, contentType)
                return
            }

            // Traiter par lots (limite de paramètres SQLite)
            for (i in seenIds.indices step SQLITE_MAX_PARAMS) {
                val end = minOf(i + SQLITE_MAX_PARAMS, seenIds.size)
                val batch = seenIds.subList(i, end)
                try {
                    hashDao.deleteHashesNotIn(contentType, userId, playlistId, batch)
                    Log.v(
                        TAG, String.format(
                            "Hash obsolètes supprimés pour %s - chunk %d/%d (%d IDs)",
                            contentType,
                            (i / SQLITE_MAX_PARAMS) + 1,
                            (seenIds.size + SQLITE_MAX_PARAMS - 1) / SQLITE_MAX_PARAMS,
                            batch.size
                        )
                    )
                } catch (e: Exception) {
                    Log.e(
                        TAG,
                        String.format(
                            "Erreur lors de la suppression des hash obsolètes pour %s (chunk %d)",
                            contentType,
                            (i / SQLITE_MAX_PARAMS) + 1
                        ),
                        e
                    )
                }
            }
        }
        fun commitPreferences(editor: SharedPreferences.Editor) {
            try {
                // commit() writes synchronously. A false result or an exception is logged and
                // never propagated.
                if (!editor.commit()) {
                    Log.w(TAG, "Échec de la persistance des préférences")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Erreur lors de la persistance des préférences", e)
            }
        }

        fun formatDuration(durationMs: Long): String {
            // 0 or negative gives "0 ms", 999 gives "999 ms", and 1500 gives "1.5 s". Locale.US
            // keeps the decimal separator a dot.
            if (durationMs <= 0) return "0 ms"
            if (durationMs < 1_000) return "$durationMs ms"
            return String.format(Locale.US, "%.1f s", durationMs / 1000.0)
        }

        fun logEpgDurations(downloadMs: Long, parseMs: Long, stagingMs: Long, promotionMs: Long) {
            val downloadFormatted = formatDuration(downloadMs)
            val parseFormatted = formatDuration(parseMs)
            val stagingFormatted = formatDuration(stagingMs)
            val promotionFormatted = formatDuration(promotionMs)
            Log.i(
                "UpdateService",
                "[EPG] durations download=$downloadFormatted | parse=$parseFormatted | stagingInsert=$stagingFormatted | promotion=$promotionFormatted"
            )
        }

    }


    @Volatile
    var database: AppDatabase? = null
    var apiClient: XtreamClient? = null
    val binder = UpdateServiceBinder(this)
    var isUpdating: Boolean = false
    var cancelRequested: Boolean = false
    val workerExecutor = Executors.newFixedThreadPool(3)
    /**
     * Up to four UpdateTask instances go to this pool, but at most two run at the same time.
     */
    val batchExecutor = Executors.newFixedThreadPool(2)
    var executor = Executors.newSingleThreadExecutor()
    val channelIds: MutableSet<String> = HashSet()
    val filmIds: MutableSet<String> = HashSet()
    val pendingSeries: MutableSet<String> = HashSet()
    val activeTasks: ConcurrentHashMap<String, Any> = ConcurrentHashMap()
    @Volatile
    var stopRequested: Boolean = false
    val cache: ConcurrentHashMap<String, Any> = ConcurrentHashMap()
    val playlistLocks: ConcurrentHashMap<String, Any> = ConcurrentHashMap()

    val tempCache: MutableMap<String, Any> = HashMap()
    val categoryMap: MutableMap<String, Any> = HashMap()
    val channelCache: MutableMap<String, Any> = HashMap()

    var lastStatus: String = ""
    var lastProgress: Int = 0
    var userId: Long = -1
    var playlistId: Long = -1
    var lastBroadcastTime: Long = 0
    val callbacks: MutableList<Any> = ArrayList()
    val progressByContent: ConcurrentHashMap<String, Any> = ConcurrentHashMap()
    val lastProgressBroadcast = AtomicLong(0)
    var currentSource: String = ""
    var currentPhase: Int = -1
    var isForeground: Boolean = false
    @Volatile var epgEnabled: Boolean = true
    val epgMismatchWarned = AtomicBoolean(false)

    fun performM3uUpdate(): Boolean {
        userId = SessionManager2.getInstance(applicationContext).currentUserId()
        playlistId = SessionManager2.getInstance(applicationContext).currentPlaylistId()
        // -1 marks an unset user or playlist, and both must be set.
        if (userId != -1L && playlistId != -1L) {
            ensureDatabaseOpen()
            // ensureDatabaseOpen may leave the field null, so the result is checked before use.
            if (database == null) {
                abortUpdate(getString(R.string.update_database_init_failed))
                return false
            }

            val database = this.database!!
            val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)

            // Vérifier si c'est une mise à jour automatique
            val isAutoUpdate = prefs.getBoolean("is_auto_update_in_progress", false)

            // Pour la mise à jour automatique, tout synchroniser; sinon, suivre les préférences utilisateur
            val syncFilms = isAutoUpdate || prefs.getBoolean("update_films", true)
            val syncSeries = isAutoUpdate || prefs.getBoolean("update_series", true)
            val syncChannels = isAutoUpdate || prefs.getBoolean("update_channels", true)
            val syncEpg = isAutoUpdate || prefs.getBoolean("update_epg", true)
            val keepFavorites = prefs.getBoolean("keep_favorites", true)

            val current: PlaylistEntity? = database.getPlaylistDao().getPlaylistById(playlistId)
            if (current == null) {
                abortUpdate(getString(R.string.update_error_invalid_playlist))
                return false
            }

            val serverUrl = current.serverUrl
            if (TextUtils.isEmpty(serverUrl)) {
                abortUpdate(getString(R.string.update_error_invalid_playlist))
                return false
            }

            val updater = M3uPlaylistUpdater(applicationContext, database, userId, playlistId)
            val filters = ContentFilter(syncFilms, syncSeries, syncChannels)
            val success = booleanArrayOf(true)
            val parsed = updater.fetchPlaylist(serverUrl, filters, ObjectHolder(this, success, 10))
            // Success needs both the return value and the flag carried in the holder to be true.
            if (!parsed || !success[0]) {
                return false
            }

            // The EPG is skipped, and the update still reports success, when it is disabled or the
            // update should stop.
            return if (!syncEpg || !shouldContinueUpdate2()) true else this.updateEpgOptimized()
        } else {
            abortUpdate(getString(R.string.update_error_user_playlist))
            return false
        }
    }

    fun performUpdate(): Boolean {
        userId = SessionManager2.getInstance(applicationContext).currentUserId()
        playlistId = SessionManager2.getInstance(applicationContext).currentPlaylistId()
        if (userId == -1L || playlistId == -1L) {
            abortUpdate(getString(R.string.update_error_user_playlist))
            return false
        }
        Log.d(TAG, "performUpdate: Démarrage avec userId=$userId, playlistId=$playlistId")

        ensureDatabaseOpen()
        val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)

        // Vérifier si c'est une mise à jour automatique
        val isAutoUpdate = prefs.getBoolean("is_auto_update_in_progress", false)

        // Si mise à jour automatique, tout synchroniser!
        val syncFilms: Boolean
        val syncSeries: Boolean
        val syncChannels: Boolean
        val syncEpg: Boolean

        if (isAutoUpdate) {
            // Mise à jour automatique : TOUT synchroniser
            syncFilms = true
            syncSeries = true
            syncChannels = true
            syncEpg = true
            Log.d(TAG, "🤖 PERFORMUPDATE - Mise à jour AUTOMATIQUE : tous les contenus seront mis à jour")
        } else {
            // Mise à jour manuelle : respecter les préférences de l'utilisateur
            syncFilms = prefs.getBoolean("update_films", true)
            syncSeries = prefs.getBoolean("update_series", true)
            syncChannels = prefs.getBoolean("update_channels", true)
            syncEpg = prefs.getBoolean("update_epg", true)
            Log.d(TAG, "👤 PERFORMUPDATE - Mise à jour MANUELLE : films=$syncFilms, series=$syncSeries, channels=$syncChannels, epg=$syncEpg")
        }

        val lastUpdateTime = prefs.getLong("last_update_time", 0)

        try {
            val running = AtomicBoolean(true)
            val taskCount = (if (syncFilms) 1 else 0) + (if (syncSeries) 1 else 0) + (if (syncChannels) 1 else 0) + (if (syncEpg) 1 else 0)
            // A latch cannot usefully start at zero here, so with no tasks it starts at 1 and is
            // counted down below. The await then returns at once.
            val latch = CountDownLatch(if (taskCount > 0) taskCount else 1)

            if (syncFilms) batchExecutor.execute(UpdateTask(this, lastUpdateTime, running, latch, 0))
            if (syncSeries) batchExecutor.execute(UpdateTask(this, lastUpdateTime, running, latch, 1))
            if (syncChannels) batchExecutor.execute(UpdateTask(this, lastUpdateTime, running, latch, 2))
            if (syncEpg) batchExecutor.execute(UpdateTask(this, running, latch))

            if (taskCount == 0) {
                latch.countDown()
            }

            val finished = try {
                // The wait ends after 30 minutes at most. A timeout or an interrupt leaves
                // finished false, which reports the update as failed.
                latch.await(30, TimeUnit.MINUTES)
            } catch (e: InterruptedException) {
                Log.w(TAG, "CountDownLatch interrompu, mais on continue (normal lors de l'arrêt du service)")
                false
            }

            // Content listeners are notified only when every task finished and running was never
            // cleared.
            if (running.get() && finished) FilterConfig.onContentUpdated()
            clearCaches()

            // Outcomes: running and finished means success. Finished with running cleared still
            // counts as success, with warnings. Unfinished means failure. No tasks at all counts
            // as success.
            var finalSuccess = running.get() && finished
            var message = ""
            if (taskCount != 0) {
                if (finalSuccess) {
                    message = getString(R.string.update_completed_success)
                } else if (finished) {
                    message = getString(R.string.update_completed_warnings)
                    finalSuccess = true
                } else {
                    message = getString(R.string.update_completed_failed)
                }
            } else {
                message = getString(R.string.update_completed_no_tasks)
                finalSuccess = true
            }

            // Ne persister last_update_time que si succès
            if (finalSuccess) {
                val editor = prefs.edit()
                editor.putLong("last_update_time", System.currentTimeMillis())
                commitPreferences(editor)
                Log.d(TAG, "✅ Mise à jour réussie - last_update_time mis à jour")
            } else {
                Log.d(TAG, "❌ Mise à jour échouée - last_update_time pas mis à jour")
            }

            broadcastUpdateStatus(100, message)
            return finalSuccess
        } catch (e: Exception) {
            Log.e(TAG, "❌ Erreur critique dans performUpdate", e)
            broadcastUpdateStatus(0, getString(R.string.update_error_critical, e.message))
            try {
                completeUpdate(getString(R.string.update_error_critical, e.message))
            } catch (cleanupError: Exception) {
                Log.e(TAG, "❌ Erreur lors du nettoyage après erreur critique", cleanupError)
                // This path runs only if completeUpdate itself threw. It resets the in-memory flag
                // and the persisted is_updating flag by hand so the update is not left marked as
                // running.
                isUpdating = false
                val errorPrefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
                val editor = errorPrefs.edit()
                editor.putBoolean("is_updating", false)
                commitPreferences(editor)
                broadcastUpdateStatus(0, getString(R.string.update_error_critical_generic))
            }
            return false
        }
    }

}
