/*
 * Keeps a playlist's live channels, films, series and TV guide in the app database in step with
 * its server. onStartCommand stores the run mode and the chosen content types in the "IPTVPrefs"
 * preferences and queues work on the executors. performUpdate starts one UpdateTask per chosen
 * type on batchExecutor and waits on a shared latch. Each sync compares a per-item fingerprint
 * with the stored content hash, saves changes in lots inside transactions, and deletes items the
 * server no longer lists only when it received something. Progress goes through
 * reportContentProgress to broadcastUpdateStatus, which throttles, persists, broadcasts and
 * updates the foreground notification; finishUpdate, abortUpdate or completeUpdate then clear the
 * flags. Worker threads share stopRequested, database, userId and playlistId, and check them
 * through shouldContinueUpdate.
 */
package com.albevo.wave_iptv

import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.util.Log
import app.data.SessionManager2
import app.iptv.util.ObjectHolder
import app.ui.FilterConfig
import app.ui.UpdateTask
import app.update.ImportTargets
import app.update.M3uPlaylistUpdater
import api.XtreamClient
import com.myapp.wave.R
import com.albevo.wave_iptv.dao.ContentHashDao
import com.albevo.wave_iptv.entity.PlaylistEntity
import com.albevo.wave_iptv.workers.UpdateWorker
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.xmlpull.v1.XmlPullParser
import app.update.DbSaveTask
import com.albevo.wave_iptv.entity.ContentHashEntity
import com.albevo.wave_iptv.entity.GroupEntity
import db.UpdateListener
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject
import app.ui.UpdateTask2
import app.iptv.util.IptvUtils
import app.ui.ChannelStreamCallback
import app.update.ContentHashMap
import org.json.JSONArray
import android.content.Intent
import android.os.SystemClock
import broadcast.BroadcastHelper
import com.albevo.wave_iptv.dao.PlaylistDao
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import ui.UpdateServiceHelper
import app.update.EpgProgressHandler
import app.iptv.util.EpgTimeUtils
import app.iptv.util.ManualUpdateState
import app.iptv.util.TrafficCounters
import app.iptv.util.UpdateMode
import app.iptv.util.UpdateStateGuard
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import android.content.res.Configuration
import app.iptv.util.LanguageUtils
import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.database.sqlite.SQLiteConstraintException
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.iptv.util.DateUtils
import app.iptv.util.NetworkUtils
import org.json.JSONException
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.FileOutputStream
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.locks.ReentrantLock
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.os.IBinder
import android.os.PowerManager
import app.ui.ViewActionTask
import app.UpdateBinder
import app.iptv.util.UrlUtils
import java.io.InputStream

/**
 * Service de mise à jour des playlists : films, séries, chaînes et EPG.
 */
/**
 * Service de mise à jour en arrière-plan pour les playlists IPTV.
 * Gère le téléchargement et le parsing des chaînes, films, séries et EPG.
 */
open class UpdateService : Service() {
    /**
     * Static helpers that need no running service: guide timestamp parsing and text reading, the
     * daily WorkManager schedule, hash cleanup by lots, synchronous preference commits, and the
     * start and stop entry points that send intents to this service.
     */
    companion object {
        private const val TAG = "UpdateService"

        /**
         * Twelve hours in milliseconds, that is 43,200,000.
         */
        private val FORCED_UPDATE_FALLBACK_DELAY_MS = TimeUnit.HOURS.toMillis(12)

        /**
         * Lot size for deleteHashesIn, so each IN list stays under the 999 host-parameter limit of
         * older SQLite builds.
         */
        private const val SQLITE_MAX_PARAMS = 900

        /**
         * Trims and lowercases the text and looks for "dummy" anywhere in it, so "My Dummy Feed"
         * and "dummyfeed" both match; null gives false.
         */
        fun isDummyName(s: String?): Boolean {
            return s?.trim()?.lowercase()?.contains("dummy") == true
        }

        /**
         * Turns a "YYYYMMDDHHMMSS" guide time, with an optional signed "HHMM" offset after one
         * separator character, into epoch milliseconds. Null input, input under 14 characters, or
         * any part that fails to parse gives 0.
         */
        fun parseEpgTimestamp(epgTimestamp: String?): Long {
            if (epgTimestamp == null || epgTimestamp.length < 14) {
                return 0
            }

            try {
                val year = epgTimestamp.substring(0, 4).toInt()
                // Calendar months run from 0, so "01" in the text becomes 0.
                val month = epgTimestamp.substring(4, 6).toInt() - 1
                val day = epgTimestamp.substring(6, 8).toInt()
                val hour = epgTimestamp.substring(8, 10).toInt()
                val minute = epgTimestamp.substring(10, 12).toInt()
                val second = epgTimestamp.substring(12, 14).toInt()

                // The sign is looked for from index 15 after trimming, so the offset must follow
                // one separator character after the 14 digits. Without a sign the fields are read
                // as device local time.
                val hasOffset = epgTimestamp.length > 15 &&
                    epgTimestamp.substring(15).trim().let { it.startsWith("+") || it.startsWith("-") }
                // With an offset the fields are set in a UTC calendar, so subtracting the offset
                // below yields the UTC instant; without one the default zone is used.
                val calendar = if (hasOffset) Calendar.getInstance(TimeZone.getTimeZone("UTC")) else Calendar.getInstance()
                calendar.set(year, month, day, hour, minute, second)
                // Calendar.getInstance keeps the current milliseconds, which would otherwise leak
                // into the result.
                calendar.set(Calendar.MILLISECOND, 0)

                // Gérer le décalage horaire si présent (format: YYYYMMDDHHMMSS +0100)
                if (epgTimestamp.length > 15) {
                    val offset = epgTimestamp.substring(15).trim()
                    if (offset.startsWith("+") || offset.startsWith("-")) {
                        val sign = offset.startsWith("-")
                        // A sign with fewer than two digits after it throws here; the catch below
                        // then returns 0 for the whole timestamp.
                        val offsetHours = offset.substring(1, 3).toInt()
                        val offsetMinutes = if (offset.length > 3) offset.substring(3, 5).toInt() else 0

                        var offsetMillis = (offsetHours * 60 + offsetMinutes) * 60 * 1000
                        if (sign) offsetMillis = -offsetMillis

                        // An offset of "+0130" gives (1*60+30)*60*1000 = 5,400,000 ms, which is
                        // subtracted from the parsed time, and "-0200" adds 7,200,000 ms. The date
                        // fields were set in UTC, so the result is the UTC instant.
                        calendar.add(Calendar.MILLISECOND, -offsetMillis) // Ajuster pour UTC
                    }
                }

                return calendar.timeInMillis
            } catch (e: Exception) {
                // A caller that filters on time sees 0 as far in the past, so an unparsable stop
                // time drops the programme as too old.
                return 0
            }
        }

        /**
         * Reads the text of the element the parser is on. Null text gives "". On an error it
         * counts one into xmlErrorCount, which the guide parser logs at the end, and moves the
         * parser one event on so the loop does not stop on the same broken node.
         */
        fun readTextSafely(
            parser: XmlPullParser,
            tagName: String,
            xmlErrorCount: AtomicInteger
        ): String {
            try {
                return parser.nextText() ?: ""
            } catch (e: Exception) {
                xmlErrorCount.incrementAndGet()
                Log.w(
                    TAG,
                    "⚠️ EPG Parsing - Texte invalide dans <$tagName>, contenu ignoré (${e.message})"
                )

                try {
                    // An error from this extra step is ignored; the next read in the caller's loop
                    // runs into it and is handled there.
                    parser.next()
                } catch (ignored: Exception) {
                }

                return ""
            }
        }

        /**
         * Reconciles the multi-playlist flag with the per-playlist keys, then picks one of three
         * paths. Multi mode runs the multi-playlist update at once, active-only mode schedules a
         * daily unique job at the stored hour, and otherwise the daily job is cancelled.
         */
        fun scheduleAutoUpdate(context: Context, forceTomorrow: Boolean) {
            Log.d(TAG, "🚀 scheduleAutoUpdateWithWorkManager appelé")

            val prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
            var autoUpdateMulti = prefs.getBoolean("auto_update_multi", false)
            // True when any preference key starts with "auto_update_multi_enabled_" and holds
            // Boolean true; reading all preferences failing counts as false.
            val hasSelectedMultiPlaylist = try {
                prefs.all?.entries?.any { (key, value) ->
                    key != null && key.startsWith("auto_update_multi_enabled_") &&
                        value is Boolean && value
                } == true
            } catch (e: Exception) {
                Log.w(TAG, "Impossible de vérifier les préférences multi-playlists", e)
                false
            }

            // The stored flag follows the per-playlist keys: checked playlists turn it on, none
            // checked turns it off, so the branch below never runs multi mode with nothing to
            // update.
            if (autoUpdateMulti && !hasSelectedMultiPlaylist) {
                prefs.edit().putBoolean("auto_update_multi", false).apply()
                Log.d(TAG, "♻️ Auto-update multi désactivé (aucune playlist cochée) -> retour mode playlist active")
                autoUpdateMulti = false
            } else if (!autoUpdateMulti && hasSelectedMultiPlaylist) {
                prefs.edit().putBoolean("auto_update_multi", true).apply()
                Log.d(TAG, "♻️ Auto-update multi réactivé via les préférences playlists")
                autoUpdateMulti = true
            }

            // Both keys must be true, and "auto_update_active_only" counts as true when unset.
            val activeOnly = prefs.getBoolean("auto_update", false) &&
                prefs.getBoolean("auto_update_active_only", true)

            Log.d(TAG, "📋 Auto-update activé: activeOnly=$activeOnly, multi=$autoUpdateMulti")

            if (autoUpdateMulti) {
                // Déclencher MultiPlaylistUpdateWorker immédiatement
                val context = context.applicationContext
                // A new single-thread executor per call; shutdown right after execute still lets
                // the queued run finish, and then the thread ends.
                val executor = Executors.newSingleThreadExecutor()
                executor.execute {
                    MultiPlaylistUpdateWorker.runMultiPlaylistUpdate(context, forceTomorrow)
                }
                executor.shutdown()
                // Multi mode returns before the WorkManager branch, so an existing
                // "auto_update_work" job is neither replaced nor cancelled here.
                return
            }

            if (activeOnly) {
                // Defaults give a daily run at 04:00 when the user never picked a time.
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

                // Only applied while the target is still today, so the first run is tomorrow.
                if (forceTomorrow && target.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                    target.add(Calendar.DAY_OF_YEAR, 1)
                    Log.d(TAG, "⏭️ Programmation forcée au lendemain")
                }

                // At 03:00 with a 04:00 target and forceTomorrow, the target moves to the next
                // day, so the delay is 25 hours, 90,000,000 ms. Without forceTomorrow it is 1
                // hour, 3,600,000 ms.
                val initialDelay = target.timeInMillis - now.timeInMillis

                // Créer une contrainte réseau
                val constraints = Constraints(
                    NetworkType.CONNECTED, false, false, false, false, -1L, -1L,
                    LinkedHashSet<Nothing>().toSet()
                )

                // Programmer une récurrence quotidienne avec délai initial
                val workRequest = PeriodicWorkRequest.Builder(UpdateWorker::class.java, 24L, TimeUnit.HOURS)
                    .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.SECONDS)
                    .setConstraints(constraints)
                    .addTag("auto_update")
                    .build()

                // Enregistrer le travail périodique unique
                val workManager = WorkManager.getInstance(context)
                // REPLACE drops any earlier schedule, so each call restarts the timer from the
                // newly computed initial delay.
                workManager.enqueueUniquePeriodicWork("auto_update_work", ExistingPeriodicWorkPolicy.REPLACE, workRequest)

                // DIAGNOSTIC: Vérifier l'état du work
                val timeUntilUpdate = initialDelay / 1000 / 60 // minutes

                Log.d(TAG, "✅ Mise à jour automatique programmée avec WorkManager pour ${SimpleDateFormat("HH:mm dd/MM").format(target.time)} (délai: $timeUntilUpdate min)")
                Log.d(TAG, "📋 WorkRequest ID: ${workRequest.id}")
                Log.d(TAG, "📋 Heure actuelle: ${SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(now.time)}")
                Log.d(TAG, "📋 Heure prévue: ${SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(target.time)}")
                Log.d(TAG, "📋 Délai initial: ${initialDelay}ms ($timeUntilUpdate minutes)")

                // Vérifier que le work est bien enregistré
                try {
                    // get() blocks the calling thread until WorkManager answers; the result is
                    // only logged.
                    val workInfos: List<WorkInfo> = workManager.getWorkInfosForUniqueWork("auto_update_work").get()
                    workInfos.forEach { workInfo ->
                        Log.d(TAG, "📋 Work State: ${workInfo.state}")
                        Log.d(TAG, "📋 Work Tags: ${workInfo.tags}")
                        Log.d(TAG, "📋 Work RunAttemptCount: ${workInfo.runAttemptCount}")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Impossible de vérifier l'état du work", e)
                }
            } else {
                WorkManager.getInstance(context).cancelUniqueWork("auto_update_work")
                Log.d(TAG, "❌ Mise à jour automatique annulée")
            }
        }

        /**
         * Deletes stored hashes whose content ids are missing from seenIds. Each stored key is
         * compared by its string form with the seen strings, so stored 1, 2 and 3 with seen "2"
         * deletes 1 and 3.
         */
        fun deleteObsoleteHashes(
            hashDao: ContentHashDao,
            contentType: String,
            userId: Long,
            playlistId: Long,
            seenIds: ArrayList<String>
        ) {
            // An empty list is taken as nothing kept, so every hash of this content type for the
            // user and playlist is removed in one call.
            if (seenIds.isEmpty()) {
                // Sécurité: si aucun ID vu, supprimer TOUT (nettoyage complet)
                hashDao.deleteAllHashes(userId, playlistId, contentType)
                return
            }

            // The stored ids that were not seen are deleted by lots (SQLite parameter limit): a
            // NOT IN per lot of seen ids would delete the hashes the other lots keep.
            val seen = HashSet(seenIds)
            val obsolete = hashDao.getHashes(userId, playlistId, contentType).keys.filter { !seen.contains(it.toString()) }
            // With 1,901 obsolete ids the lots hold 900, 900 and 1, and the log shows chunks 1/3
            // to 3/3. A failed lot is logged and the later lots still run.
            for (i in obsolete.indices step SQLITE_MAX_PARAMS) {
                val end = minOf(i + SQLITE_MAX_PARAMS, obsolete.size)
                val batch = obsolete.subList(i, end)
                try {
                    hashDao.deleteHashesIn(contentType, userId, playlistId, batch)
                    Log.v(
                        TAG, String.format(
                            "Hash obsolètes supprimés pour %s - chunk %d/%d (%d IDs)",
                            contentType,
                            (i / SQLITE_MAX_PARAMS) + 1,
                            (obsolete.size + SQLITE_MAX_PARAMS - 1) / SQLITE_MAX_PARAMS,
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

        /**
         * Writes with commit() so the values are on disk before the caller broadcasts or reads
         * them again. A false result or an exception is only logged and never reaches the caller.
         */
        @JvmStatic
        fun commitPreferences(editor: SharedPreferences.Editor) {
            try {
                if (!editor.commit()) {
                    Log.w(TAG, "Échec de la persistance des préférences")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Erreur lors de la persistance des préférences", e)
            }
        }

        /**
         * 0 or less gives "0 ms", 999 gives "999 ms", and 1,234 gives "1.2 s". Locale.US keeps the
         * decimal point a dot in every device language.
         */
        fun formatDuration(durationMs: Long): String {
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

        private const val UPDATE_FILMS = "update_films"

        private const val UPDATE_SERIES = "update_series"

        private const val UPDATE_CHANNELS = "update_channels"

        /**
         * All preference keys below live in this one file, which the companion and instance
         * methods also open by its literal name.
         */
        private const val PREFS_NAME = "IPTVPrefs"

        private const val KEY_LAST_UPDATE_STATUS = "last_update_status"

        private const val KEY_LAST_UPDATE_PROGRESS = "last_update_progress"

        private const val KEY_IS_UPDATING = "is_updating"

        private const val KEY_DB_IN_USE_BY_SERVICE = "db_in_use_by_service"

        /**
         * Must equal the id given to the channel created in onCreate, or notifications built with
         * it would not post.
         */
        private const val NOTIFICATION_CHANNEL_ID = "update_service_channel"

        /**
         * Same keys as KEY_IS_UPDATING, KEY_LAST_UPDATE_STATUS and KEY_LAST_UPDATE_PROGRESS, so
         * writes under either name change the same stored values.
         */
        private const val PREF_IS_UPDATING = "is_updating"

        private const val PREF_LAST_STATUS = "last_update_status"

        private const val PREF_PROGRESS = "last_update_progress"

        @JvmField
        val updateRequestCode: Int = 0

        /**
         * The start-up update check (splash): with "update_on_startup" set, or when forced, starts
         * a manual update of the active playlist with the stored content choices, unless one runs.
         */
        @JvmStatic
        fun checkForUpdates(context: Context, force: Boolean) {
            // Returns without starting anything when startup updates are off and not forced, when
            // an update is already flagged, or when there is no active user or playlist. -1 means
            // none.
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            if (!force && !prefs.getBoolean("update_on_startup", false)) return
            if (prefs.getBoolean("is_updating", false)) return
            val session = SessionManager2.getInstance(context)
            if (session.getActiveUserId() == -1L || session.getActivePlaylistId() == -1L) return
            val intent = Intent(context, UpdateService::class.java).setAction("com.albevo.wave_iptv.UPDATE_ACTION")
            // Each stored choice defaults to true. onStartCommand writes these extras back into
            // the same keys before the manual run starts.
            for (key in arrayOf(UPDATE_FILMS, UPDATE_SERIES, UPDATE_CHANNELS, "update_epg")) {
                intent.putExtra(key, prefs.getBoolean(key, true))
            }
            try {
                // startService can throw when the app is in the background on newer Android
                // versions; the failure is logged and the check simply ends.
                context.startService(intent)
            } catch (e: Exception) {
                Log.w(TAG, "checkForUpdates: service not started", e)
            }
        }

        /**
         * Asks the service to stop an automatic update (a manual one is left running): with force,
         * the stop is sent while an automatic update is marked in progress.
         */
        fun requestStop(context: Context, force: Boolean) {
            // Without force, or when no automatic run is flagged, nothing is sent, so a manual
            // update is never stopped through this path.
            val auto = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("is_auto_update_in_progress", false)
            if (force && auto) {
                try {
                    context.startService(Intent(context, UpdateService::class.java).setAction("com.albevo.wave_iptv.STOP_UPDATE"))
                } catch (e: Exception) {
                    Log.w(TAG, "requestStop: service not reachable", e)
                }
            }
        }
    }

    /**
     * Null while the database is closed or not yet open. shouldContinueUpdate reads a null here as
     * a stop, and ensureDatabaseOpen checks it again after each reopenDatabase call.
     */
    @Volatile
    @JvmField
    var database: AppDatabase? = null

    /**
     * Used with !! throughout the server sync paths, so those paths throw if it is null;
     * startUpdate refuses to start without it unless useM3u is set.
     */
    @JvmField
    var apiClient: XtreamClient? = null

    /** Set by UpdateTask2 for an M3U playlist: the update then runs performM3uUpdate. */
    @JvmField
    var useM3u: Boolean = false

    /**
     * Returned by onBind to every binding client.
     */
    val binder = UpdateBinder(this)

    /**
     * Kept in step with the stored "is_updating" flag through setUpdatingState; onCreate reloads
     * it from that flag.
     */
    @JvmField
    var isUpdating: Boolean = false

    @JvmField
    var cancelRequested: Boolean = false

    /**
     * Three threads, shut down with a one-second grace in onDestroy.
     */
    val workerExecutor: ExecutorService = Executors.newFixedThreadPool(3)

    /**
     * Two threads run both the per-content UpdateTask jobs and the guide's lot saves, so with four
     * content types selected at most two run at once and the rest wait in the queue.
     */
    val batchExecutor: ExecutorService = Executors.newFixedThreadPool(2)

    // Executors
    var executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * startUpdate checks this and the other id sets for emptiness before it queues UpdateTask2
     * kind 5; clearCaches empties them.
     */
    @JvmField
    val channelIds: MutableSet<String> = HashSet()

    @JvmField
    val filmIds: MutableSet<String> = HashSet()

    @JvmField
    val pendingSeries: MutableSet<Int> = HashSet()

    @JvmField
    val activeTasks: ConcurrentHashMap<Any, Any> = ConcurrentHashMap()

    @Volatile
    @JvmField
    var stopRequested: Boolean = false

    val cache: ConcurrentHashMap<String, Any> = ConcurrentHashMap()

    /**
     * Maps a playlist id to the normalized tvg ids of that playlist's channels, filled on demand
     * by shouldKeepEpgEntry. syncChannels removes the entry when it finishes, so the next guide
     * parse reads the ids afresh.
     */
    val playlistLocks = ConcurrentHashMap<Long, Set<String>>()

    @JvmField
    val tempCache: MutableMap<String, Any> = HashMap()

    /**
     * updateFilms and updateSeries declare a local of the same name, so they never fill this map;
     * only clearCaches touches it.
     */
    @JvmField
    val categoryMap = HashMap<String, Int>()

    @JvmField
    var channelCache = HashMap<String, Int>()

    /**
     * lastStatus, lastProgress and lastBroadcastTime are written by both reportContentProgress and
     * broadcastUpdateStatus.
     */
    @JvmField
    var lastStatus: String? = null

    @JvmField
    var lastProgress: Int = 0

    /**
     * -1 means no user. performUpdate and performM3uUpdate set it from SessionManager2 before any
     * sync runs.
     */
    @JvmField
    var userId: Long = -1

    @JvmField
    var playlistId: Long = 0

    @JvmField
    var lastBroadcastTime: Long = 0

    /**
     * Listeners told of status and completion. Every notifier iterates over a copy, so a listener
     * may unregister while being called.
     */
    val callbacks = ArrayList<UpdateListener>()

    /**
     * Last percent per content type. reportContentProgress broadcasts the whole-number mean of all
     * entries, so films at 50 and series at 30 broadcast 40.
     */
    val progressByContent: ConcurrentHashMap<String, Int> = ConcurrentHashMap()

    val lastProgressBroadcast = AtomicLong(0)

    /**
     * currentSource and currentPhase hold the last status and progress passed to
     * broadcastUpdateStatus, so an exact repeat is dropped before any throttling or disk write.
     */
    var currentSource: String = ""

    var currentPhase: Int = -1

    /**
     * True once startForeground ran. Every stopForeground call in this class resets it, and
     * showNotification uses it to choose between startForeground and a plain notify.
     */
    @set:JvmName("setForegroundShown")
    var isForeground: Boolean = false

    /**
     * Set from isPlaylistPresent at the start of each guide update and passed on to
     * IptvUtils.insertEpgPrograms.
     */
    @Volatile var epgEnabled: Boolean = true

    /**
     * Lets the tvg id mismatch warning in shouldKeepEpgEntry be logged once per service instance.
     */
    val epgMismatchWarned = AtomicBoolean(false)


    /**
     * Runs one full update for the session's current user and playlist and returns whether it
     * counts as a success. Each selected content type gets its own UpdateTask on batchExecutor;
     * the method waits up to 30 minutes on a latch shared by the tasks, then picks the final
     * message, stores the run time when the run counts as a success, and broadcasts 100%.
     */
    fun performUpdate(): Boolean {
        userId = SessionManager2.getInstance(applicationContext).currentUserId()
        playlistId = SessionManager2.getInstance(applicationContext).currentPlaylistId()
        if (userId == -1L || playlistId == -1L) {
            abortUpdate(getString(R.string.update_error_user_playlist))
            return false
        }
        Log.d(TAG, "performUpdate: Démarrage avec userId=$userId, playlistId=$playlistId")

        // Opens or reopens the database before any task reads the database field.
        ensureDatabaseOpen()
        val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)

        // Vérifier si c'est une mise à jour automatique
        val isAutoUpdate = prefs.getBoolean("is_auto_update_in_progress", false)

        // Si mise à jour automatique, tout synchroniser!
        val syncFilms: Boolean
        val syncSeries: Boolean
        val syncChannels: Boolean
        val syncEpg: Boolean

        // An automatic run ignores the user's content choices and syncs all four types.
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

        // Passed to the content tasks; it is only moved forward below, after a run that counts as
        // a success.
        val lastUpdateTime = prefs.getLong("last_update_time", 0)

        try {
            // Shared with every task: running stays true unless a task sets it false, which turns
            // a completed run into a run with warnings.
            val running = AtomicBoolean(true)
            // One per selected type: films and guide only gives 2, so the latch waits for two
            // count-downs.
            val taskCount = (if (syncFilms) 1 else 0) + (if (syncSeries) 1 else 0) + (if (syncChannels) 1 else 0) + (if (syncEpg) 1 else 0)
            // The count is at least 1 so a latch always exists; with no tasks the single count is
            // released just below, and the wait returns at once.
            val latch = CountDownLatch(if (taskCount > 0) taskCount else 1)

            // Kinds 0, 1 and 2 stand for films, series and channels as ordered here; the guide
            // task uses the other constructor, without lastUpdateTime.
            if (syncFilms) batchExecutor.execute(UpdateTask(this, lastUpdateTime, running, latch, 0))
            if (syncSeries) batchExecutor.execute(UpdateTask(this, lastUpdateTime, running, latch, 1))
            if (syncChannels) batchExecutor.execute(UpdateTask(this, lastUpdateTime, running, latch, 2))
            if (syncEpg) batchExecutor.execute(UpdateTask(this, running, latch))

            if (taskCount == 0) {
                latch.countDown()
            }

            val finished = try {
                // Returns false when the 30 minutes pass before the count reaches zero. An
                // interrupt is treated the same way.
                latch.await(30, TimeUnit.MINUTES)
            } catch (e: InterruptedException) {
                Log.w(TAG, "CountDownLatch interrompu, mais on continue (normal lors de l'arrêt du service)")
                false
            }

            // Filters are told of new content only when every task finished and none cleared the
            // running flag.
            if (running.get() && finished) FilterConfig.onContentUpdated()
            clearCaches()

            // Outcomes: all done with running true gives success; all done with running false
            // gives warnings but still counts as success; a timeout or interrupt gives failure; no
            // selected type gives the no-task message and counts as success.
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

    /**
     * Element type is nullable Int. startUpdate checks this set for emptiness, and clearCaches
     * leaves it untouched.
     */
    val seriesIds = HashSet<Int?>()

    /**
     * Works through one lot of film JSON in two passes. The first pass makes sure a VOD group row
     * exists for each category. The second compares each film's fingerprint with existingHashes
     * and queues new films, changed films and their hash rows. Counters are one-element arrays so
     * the caller sees them change; the result is false as soon as a stop is seen.
     */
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
        // An empty lot changes nothing and just reports whether the update may go on.
        if (entries.isEmpty()) return shouldContinueUpdate()

        for (filmJson in entries) {
            if (!shouldContinueUpdate()) return false
            val categoryId = filmJson.optString("category_id", "")
            val categoryName = categoryNames.getOrDefault(categoryId, "Autres")
            // For playlist 3, category "12" named "Action", the key is "3_12_Action_VOD". An
            // unknown category id gets the name "Autres".
            val groupKey = "${playlistId}_${categoryId}_$categoryName" + "_VOD"
            // groupCache persists across lots, so each key is looked up once per run; a key whose
            // lookup failed stays cached and is not tried again.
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
                        // The id is kept only when the insert returns a row id above 0. A group
                        // without an id is left out of groups, so the second pass skips that
                        // category's films.
                        if (groupId > 0) {
                            group.id = groupId
                        }
                    }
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
                // Entries without stream_id are neither counted nor marked seen, so they cannot
                // protect a stored film from deletion.
                if (streamId == -1) continue
                seenFilmIds.add(streamId)
                totalCount[0]++
                val fingerprint = IptvUtils.vodFingerprint(filmJson)
                val existingHash = existingHashes[streamId]
                // With no stored hash, IptvUtils.differs decides on its own; the branch below
                // counts the film as added when no hash was stored and as updated otherwise.
                if (!IptvUtils.differs(existingHash, fingerprint)) {
                    unchangedCount[0]++
                } else {
                    val categoryId = filmJson.optString("category_id", "")
                    val categoryName = categoryNames.getOrDefault(categoryId, "Autres")
                    val groupKey = "${playlistId}_${categoryId}_$categoryName" + "_VOD"
                    val group = groups[groupKey]
                    val groupId = group?.id
                    // Without a group for its category the film is counted in totalCount but
                    // neither saved nor given a hash row.
                    if (groupId != null) {
                        val film = buildFilmEntity(filmJson, userId, playlistId, groupId)
                        if (existingHash == null) {
                            pendingFilms.add(film)
                            addedCount[0]++
                        } else {
                            pendingFilmUpdates.add(film)
                            updatedCount[0]++
                        }
                        // The new fingerprint is queued with the film, so the next run finds it
                        // unchanged unless the server data changes.
                        val hashEntity = ContentHashEntity()
                        hashEntity.contentType = "film"
                        hashEntity.contentId = streamId
                        hashEntity.userId = userId
                        hashEntity.playlistId = playlistId
                        hashEntity.hash = fingerprint
                        hashEntity.lastChecked = System.currentTimeMillis()
                        pendingFilmHashUpdates.add(hashEntity)
                    }
                }
                // Flushes when queued inserts plus updates reach localBatchSize. The lists are
                // cleared even when the save throws, so a failed lot is only logged.
                if (pendingFilms.size + pendingFilmUpdates.size >= localBatchSize) {
                    // Saves the pending batch inside a database transaction
                    try {
                        database.runInTransaction(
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
                    pendingFilms.clear()
                    pendingFilmUpdates.clear()
                    pendingFilmHashUpdates.clear()
                    Log.d(TAG, "[Films] Lot intermédiaire sauvegardé (total=" + totalCount[0] + ") - ajouts=" + addedCount[0] + ", mises à jour=" + updatedCount[0] + ", inchangés=" + unchangedCount[0])
                }
                // Every 500th counted film: percent = 15 + min(50, total × 50 / denom). With a cap
                // of 10,000 and 5,000 films counted, that is 15 + 25 = 40; with no cap the
                // denominator is the count itself, giving 65.
                if (totalCount[0] % 500 == 0) {
                    val denom = if (indicatorCap > 0) indicatorCap else max(1, totalCount[0])
                    val percent = 15 + min(50, totalCount[0] * 50 / max(1, denom))
                    val totalHint = if (indicatorCap > 0) indicatorCap else -1
                    reportContentProgress(
                        "films",
                        percent,
                        totalCount[0],
                        service.getString(com.myapp.wave.R.string.update_processing_films, totalCount[0]),
                        totalHint
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "[Films] Erreur lors du traitement d'un film", e)
            }
        }
        return shouldContinueUpdate()
    }

    /**
     * Same two-pass flow as processFilmEntries for series: groups typed "SERIE", fingerprints from
     * IptvUtils.seriesFingerprint, hash rows typed "serie", and saves made with DbSaveTask kind 5.
     */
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
                    // With a playlist or user id of 0 or less no group is created, so every series
                    // of that lot is counted but skipped in the second pass.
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
                // A series without series_id is neither counted nor marked seen.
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
                        hashEntity.lastChecked = System.currentTimeMillis()
                        pendingSerieHashUpdates.add(hashEntity)
                    }
                } else {
                    unchangedCount[0]++
                }
                if (pendingSeries.size + pendingSerieUpdates.size >= localBatchSize) {
                    // Saves the pending batch inside a database transaction
                    try {
                        database.runInTransaction(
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
                // Every 500th counted series: percent = 35 + min(30, total × 30 / denom). A cap of
                // 4,000 with 2,000 counted gives 35 + 15 = 50.
                if (totalCount[0] % 500 == 0) {
                    val denom = if (indicatorCap > 0) indicatorCap else max(1, totalCount[0])
                    val percent = 35 + min(30, totalCount[0] * 30 / max(1, denom))
                    val totalHint = if (indicatorCap > 0) indicatorCap else -1
                    reportContentProgress(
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
     * Cancels every automatic-update job name and tag used here and sets suppress_followup in
     * "AutoUpdateCoordinator". abortUpdate and finishUpdate remove that key again when the run
     * ends.
     */
    fun cancelAutoUpdateWork() {
        try {
            val manager = WorkManager.getInstance(applicationContext)
            manager.cancelUniqueWork("auto_update_followup")
            manager.cancelAllWorkByTag("auto_update_followup")
            manager.cancelUniqueWork("auto_update_work")
            manager.cancelUniqueWork("auto_update_chunked_by_type")
            manager.cancelAllWorkByTag("auto_update")
            manager.cancelAllWorkByTag("auto_update_daily_scheduled")
            applicationContext?.let { ctx ->
                val prefs = ctx.getSharedPreferences("AutoUpdateCoordinator", Context.MODE_PRIVATE)
                prefs.edit().putBoolean("suppress_followup", true).apply()
            }
        } catch (e: Exception) {
            Log.e(TAG, "requestAutoUpdateCancellation: échec de l'annulation WorkManager", e)
        }
    }

    /**
     * Writes the flag with a synchronous commit. Setting false also clears the stored and
     * in-memory status and progress, so the UI shows no stale progress.
     */
    fun setUpdatingState(updating: Boolean) {
        isUpdating = updating
        val sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(KEY_IS_UPDATING, updating)
        if (!updating) {
            lastStatus = ""
            lastProgress = 0
            editor.putString(KEY_LAST_UPDATE_STATUS, "")
            editor.putInt(KEY_LAST_UPDATE_PROGRESS, 0)
        }
        commitPreferences(editor)
    }

    fun shouldContinueUpdate(): Boolean {
        // A stop can come from the flag, from an interrupt such as the one shutdownNow sends in
        // onDestroy, or from the database being released. Loops call this per item, so a stop can
        // log this warning many times.
        val shouldContinue = !stopRequested && !Thread.currentThread().isInterrupted && database != null
        if (!shouldContinue) {
            Log.w(TAG, "🛑 shouldContinueUpdate() = false - stopRequested:" + stopRequested + ", threadInterrupted:" + Thread.currentThread().isInterrupted() + ", dbNull:" + (database == null))
        }
        return shouldContinue
    }

    /**
     * Drops programmes with a blank or dummy channel id, a dummy title, or a missing or
     * non-positive playlist id. Every other programme is kept, including one whose channel id
     * matches no channel; that case only logs a warning once.
     */
    fun shouldKeepEpgEntry(programme: EPGEntity): Boolean {
        // Channel ids are trimmed and lowercased, so "  Foo.TV " and "foo.tv" compare equal.
        val normalizedTvgId = programme.channel?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return false
        if (isDummyName(normalizedTvgId)) return false
        if (isDummyName(programme.title)) return false

        val playlistId = programme.playlistId ?: return false
        if (playlistId <= 0L) return false

        // Normalized tvg ids of the playlist's channels, cached per playlist
        val allowedForPlaylist = playlistLocks.getOrPut(playlistId) {
            if (database == null) {
                try {
                    ensureDatabaseOpen()
                } catch (e: Exception) {
                    return true
                }
            }
            val localDb = database ?: return true
            localDb.getChaineTVDao().getTvgIds(playlistId)
                .mapNotNull { id -> id?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() && !isDummyName(it) } }
                .toSet()
        }

        // A playlist with no usable channel ids keeps every programme.
        if (allowedForPlaylist.isEmpty()) {
            return true
        }

        if (allowedForPlaylist.contains(normalizedTvgId)) {
            return true
        }

        if (epgMismatchWarned.compareAndSet(false, true)) {
            Log.w(
                TAG,
                "[EPG] Aucun tvgId correspondant pour '$normalizedTvgId' sur playlist=$playlistId. Conservation des programmes mais vérifier l'association des chaînes."
            )
        }
        return true
    }

    /**
     * Returns true with no database or a playlist id of -1 or less; otherwise
     * IptvUtils.hasLiveEpgRows decides. The result becomes epgEnabled for the guide update.
     */
    fun isPlaylistPresent(playlistId: Long): Boolean {
        val database = this.database ?: return true
        if (playlistId <= -1L) return true
        return IptvUtils.hasLiveEpgRows(database, playlistId)
    }

    fun startUpdate() {
        // Without an API client the update starts only for an M3U playlist (useM3u).
        if (apiClient == null && !useM3u) return
        // A run already in progress is told to stop; the 200 ms pause gives its loops a chance to
        // see the flag before it is cleared again below.
        if (isUpdating) {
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
        // UpdateTask2 kind 5 is queued only when one of the id sets is empty, and kind 6 always;
        // both go to batchExecutor before the database check below.
        reopenDatabase()
        if (channelIds.isEmpty() || filmIds.isEmpty() || seriesIds.isEmpty()) {
            batchExecutor.execute(UpdateTask2(this, 5))
        }
        batchExecutor.execute(UpdateTask2(this, 6))
        try {
            if (database == null) {
                reopenDatabase()
                if (database == null) {
                    Log.e(TAG, "❌ Échec d'initialisation de la base de données - mise à jour annulée")
                    broadcastUpdateStatus(0, getString(com.myapp.wave.R.string.update_database_init_failed))
                    finishUpdate(false)
                    return
                }
            }
            isUpdating = true
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean("keep_favorites", true)
            // A shut-down executor rejects new tasks, so it is replaced before kind 7 is queued on
            // it.
            if (executor.isShutdown) executor = Executors.newSingleThreadExecutor()
            // setUpdatingState(true) keeps the old status; the editor right after replaces it with
            // the starting text and 0%.
            setUpdatingState(true)
            lastProgress = 0
            lastStatus = getString(com.myapp.wave.R.string.update_starting)
            val startEditor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            startEditor.putBoolean(KEY_IS_UPDATING, true)
            startEditor.putString(KEY_LAST_UPDATE_STATUS, getString(com.myapp.wave.R.string.update_starting))
            startEditor.putInt(KEY_LAST_UPDATE_PROGRESS, 0)
            commitPreferences(startEditor)
            broadcastUpdateStatus(0, getString(com.myapp.wave.R.string.update_starting))
            // Runs after the start state is stored, so anything reading the preferences already
            // sees the update as running.
            executor.execute(UpdateTask2(this, 7))
        } catch (e: Exception) {
            broadcastUpdateStatus(0, getString(com.myapp.wave.R.string.update_error_critical, e.message))
            finishUpdate(false)
            isUpdating = false
            setUpdatingState(false)
        }
    }

    /**
     * Does nothing unless a run is flagged. The stop flag goes up first, so loops in other threads
     * begin to exit while the state is written and listeners are told.
     */
    fun cancelUpdate() {
        if (!isUpdating) return
        try {
            stopRequested = true
            isUpdating = false
            // Passes broadcastUpdateStatus's stop filter only because it is the cancellation text
            // itself.
            broadcastUpdateStatus(0, getString(com.myapp.wave.R.string.update_cancelled))
            try { Thread.sleep(200) } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
            val sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            val ed = sp.edit()
            ed.putBoolean(KEY_IS_UPDATING, false)
            ed.putString(KEY_LAST_UPDATE_STATUS, getString(com.myapp.wave.R.string.update_cancelled))
            ed.putInt(KEY_LAST_UPDATE_PROGRESS, 0)
            commitPreferences(ed)
            val sp2 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            val ed2 = sp2.edit()
            // Stores db_in_use_by_service as true; onDestroy sets it back to false.
            ed2.putBoolean(KEY_DB_IN_USE_BY_SERVICE, true)
            commitPreferences(ed2)
            broadcastUpdateStatus(0, getString(com.myapp.wave.R.string.update_cancelled))
            // abortUpdate broadcasts UPDATE_COMPLETE with success false and calls onUpdateComplete
            // on each listener; the loop below then sends the cancellation text through
            // onUpdateStatus.
            abortUpdate(getString(com.myapp.wave.R.string.update_cancelled_by_user))
            val copy = ArrayList(callbacks)
            for (cb2 in copy) {
                if (cb2 != null) {
                    try {
                        cb2.onUpdateStatus(0, getString(com.myapp.wave.R.string.update_cancelled))
                    } catch (e: Exception) { Log.w(TAG, "Erreur lors de la notification du callback", e) }
                }
            }
        } catch (e: Exception) {
            isUpdating = false
            stopRequested = true
            broadcastUpdateStatus(0, getString(com.myapp.wave.R.string.update_cancelled))
        }
    }

    /**
     * Syncs live channels for userId/playlistId from the API into the database. Returns true on
     * success; every failure path broadcasts an error at 50% and returns false.
     */
    fun syncChannels(): Boolean {
        try {
            broadcastUpdateStatus(50, getString(R.string.update_channels_analysis))
            // get() blocks until the category request ends; a null result aborts at 50%.
            val catJson = apiClient!!.getLiveCategories().get() as JSONArray?
            if (catJson == null) {
                broadcastUpdateStatus(50, getString(R.string.update_error_live_categories))
                return false
            }

            // Construction de la map catégorie -> titre
            val categoryIdToTitle = HashMap<String, String>()
            for (i in 0 until catJson.length()) {
                val catObj = catJson.getJSONObject(i)
                // A missing category name maps to "Autres", matching the fallback used for films
                // and series.
                categoryIdToTitle[catObj.optString("category_id", "")] = catObj.optString("category_name", "Autres")
            }

            val hashDao: ContentHashDao = database!!.getContentHashDao()

            val totalCount = hashDao.countHashes(userId, playlistId, "channel")

            Log.d(TAG, "[Chaînes] Hash count total: $totalCount")

            // Above 20,000 stored hashes a ContentHashMap reads them through hashDao; at exactly
            // 20,000 they are still all loaded into one map.
            val localHashMap: Map<Int, String> =
                if (totalCount > 20_000) {
                    Log.d(TAG, "[Chaînes] Utilisation cache LRU pour $totalCount hashes (éviter OOM)")
                    ContentHashMap(hashDao, "channel", userId, playlistId)
                } else {
                    Log.d(TAG, "[Chaînes] Chargement normal des $totalCount hashes")
                    hashDao.getHashes(userId, playlistId, "channel")
                }

            // Compteurs partagés avec le callback de streaming
            val addedCount = intArrayOf(0)
            val updatedCount = intArrayOf(0)
            val unchangedCount = intArrayOf(0)
            val removedCount = intArrayOf(0)
            val totalProcessed = intArrayOf(0)
            val groupTitleMapping = HashMap<String, GroupEntity>()
            val processedTvgIds = HashSet<String>()
            val pendingNew = ArrayList<ChaineTVEntity>()
            val pendingUpdates = ArrayList<ChaineTVEntity>()
            val pendingHashes = ArrayList<ContentHashEntity>()
            val seenTvgIds = HashSet<Int>()

            val batchSize = XtreamClient.getAdaptiveBatchSize()
            Log.d(TAG, "[Chaînes] Utilisation batch adaptatif: $batchSize")

            Log.d(TAG, "[Chaînes] STREAMING des chaînes avec préservation des groupes personnalisés...")

            // Traitement streaming des chaînes
            // totalProcessed est géré comme IntArray pour permettre l'incrémentation dans le callback

            try {
                apiClient!!.streamLiveStreams(
                    ChannelStreamCallback(
                        this,
                        categoryIdToTitle,
                        processedTvgIds,
                        groupTitleMapping,
                        seenTvgIds,
                        totalProcessed,
                        localHashMap,
                        pendingNew,
                        addedCount,
                        pendingUpdates,
                        updatedCount,
                        pendingHashes,
                        unchangedCount,
                        batchSize,
                        hashDao,
                        this
                    )
                )
            } catch (e: Exception) {
                Log.e(TAG, "[Chaînes] Erreur lors du streaming Live", e)
                broadcastUpdateStatus(50, getString(R.string.update_error_channels))
                return false
            }

            // Saves what the stream left queued below the batch size, as DbSaveTask kind 3. A
            // failure is logged and the cleanup still runs.
            if (pendingNew.isNotEmpty() || pendingUpdates.isNotEmpty()) {
                try {
                    database!!.runInTransaction(
                        DbSaveTask(
                            pendingNew,
                            database,
                            pendingUpdates,
                            pendingHashes,
                            hashDao,
                            3
                        )
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "[Chaînes] Erreur lors de la sauvegarde du lot", e)
                }
            }

            // --- Nettoyage des chaînes obsolètes ---
            Log.d(TAG, "[Chaînes] Nettoyage des chaînes obsolètes...")
            val existing = database!!.getChaineTVDao().getIdsInPlaylist(userId, playlistId)
            val seen = seenTvgIds
            // Receiving nothing while channels exist returns false and deletes nothing, so one
            // failed response cannot wipe the library. Both this case and an empty library return
            // before the tvg id normalization and the playlistLocks reset below.
            if (seen.isEmpty()) {
                if (existing.isNotEmpty()) {
                    val errorMsg = getString(R.string.update_error_channels)
                    Log.w(TAG, "[Chaînes] Aucune chaîne récupérée ; suppression annulée pour protéger ${existing.size} chaînes existantes")
                    broadcastUpdateStatus(50, errorMsg)
                    return false
                }
                Log.w(TAG, "[Chaînes] Aucune chaîne récupérée et bibliothèque vide - rien à supprimer")
                return true
            } else {
                // Stored ids minus seen ids: stored {1, 2, 3} and seen {2, 3, 4} delete channel 1,
                // and only hashes for seen ids stay.
                val obsolete = existing.toHashSet().apply { removeAll(seen) }
                if (obsolete.isNotEmpty()) {
                    removedCount[0] = obsolete.size
                    val idsToDelete = ArrayList<Int?>(obsolete)
                    database!!.getChaineTVDao().deleteByIds(idsToDelete, userId, playlistId)
                    deleteObsoleteHashes(hashDao, "channel", userId, playlistId, ArrayList(seen.map { it.toString() }))
                    Log.d(TAG, "[Chaînes] ${removedCount[0]} chaînes obsolètes supprimées")
                }
            }

            Log.d(TAG, "[Chaînes] STREAMING TERMINÉ - Total traités: ${totalProcessed[0]} | Ajouts: ${addedCount[0]} | Mises à jour: ${updatedCount[0]} | Inchangées: ${unchangedCount[0]} | Supprimées: ${removedCount[0]}")

            // Normalisation complémentaire post-update
            try {
                val dao = database!!.getChaineTVDao()
                var normalizedCount = 0
                // Rewrites each tvgId that IptvUtils.normalizeChannelName changes, one row update
                // at a time. A failure here is logged and does not fail the sync.
                dao.getChannels(userId, playlistId)
                    .forEach { entity ->
                        val original = entity.tvgId
                        val norm = IptvUtils.normalizeChannelName(original)
                        if ((original != null && original != norm) || (original == null && norm != null)) {
                            entity.tvgId = norm
                            dao.updateChaine(entity)
                            normalizedCount++
                        }
                    }
                if (normalizedCount > 0) Log.d(TAG, "[Chaînes] Normalisation post-update appliquée: $normalizedCount tvgId ajustés")
            } catch (e: Exception) {
                Log.w(TAG, "[Chaînes] Échec normalisation post-update (non critique)", e)
            }

            Log.i(TAG, String.format(Locale.getDefault(), "[Chaînes] Mise à jour STREAMING terminée: %d ajoutées, %d modifiées, %d inchangées, %d supprimées", addedCount[0], updatedCount[0], unchangedCount[0], removedCount[0]))

            // Statistiques du cache LRU si utilisé
            if (localHashMap is ContentHashMap) {
                Log.d(TAG, (localHashMap as ContentHashMap).getStats())
            }

            // Notifier l'UI de l'achèvement des canaux avec un total précis
            val channelsTotal = maxOf(totalProcessed[0], seen.size)
            reportContentProgress(
                contentType = "channels",
                percent = 90,
                current = totalProcessed[0],
                statusMessage = getString(R.string.update_saving_changes),
                total = if (channelsTotal > 0) channelsTotal else -1
            )
            broadcastUpdateStatus(100, getString(R.string.update_channels_completed))
            // Drops the cached tvg ids so the next guide parse filters against the channels just
            // saved.
            if (playlistId > 0) playlistLocks.remove(playlistId)
            return true
        } catch (e: Exception) {
            Log.e(TAG, "[Chaînes] Erreur majeure lors de la mise à jour streaming optimisée", e)
            broadcastUpdateStatus(50, getString(R.string.update_error_channels_failed, e.message))
            return false
        }
    }

    val serviceHelper = UpdateServiceHelper(this)

    var lastCacheCleanup = 0L

    /**
     * Refreshes the TV guide: takes the run lock, prepares the staging table, downloads and
     * parses the guide, saves it in batches and then cleans up.
     */
    fun updateEpgOptimized():Boolean {
        // The counters are installed as the shared instance for this run; the finally block clears
        // it again.
        val trafficCounters = TrafficCounters()
        TrafficCounters.setInstance(trafficCounters)

        val autoInProgress =
            getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
                .getBoolean("is_auto_update_in_progress", false)
        val requiredMode = if (autoInProgress) UpdateMode.AUTO else UpdateMode.MANUAL
        val currentMode = UpdateStateGuard.updateState.get()
        var lockAcquired = false

        // When the caller already holds the lock in the same mode it is reused, and lockAcquired
        // stays false so the finally block does not release a lock it does not own.
        if (currentMode == requiredMode) {
            Log.d(TAG, "updateEPGOptimized: run lock already held by $requiredMode")
        } else {
            if (currentMode != UpdateMode.NONE) {
                // A manual run may take over from an automatic one: the jobs are cancelled, and
                // the lock is polled every 100 ms for 15 seconds, about 150 tries. Any other owner
                // makes this call return false at 80%.
                if (requiredMode == UpdateMode.MANUAL && currentMode == UpdateMode.AUTO) {
                    Log.w(TAG, "updateEPGOptimized: auto worker active, requesting cancellation before manual EPG.")
                    cancelAutoUpdateWork()
                    val deadline = SystemClock.elapsedRealtime() + 15_000L
                    var acquiredAfterWait = false
                    while (SystemClock.elapsedRealtime() < deadline) {
                        if (UpdateStateGuard.tryAcquire(UpdateMode.MANUAL)) {
                            acquiredAfterWait = true
                            Log.d(TAG, "updateEPGOptimized: manual lock acquired after forcing auto stop.")
                            break
                        }
                        SystemClock.sleep(100L)
                    }
                    if (!acquiredAfterWait) {
                        Log.e(TAG, "updateEPGOptimized: timeout waiting for auto run to release the lock.")
                        broadcastUpdateStatus(80, getString(R.string.update_already_running))
                        return false
                    }
                } else {
                    Log.w(TAG, "updateEPGOptimized: another update owns the run lock ($currentMode), aborting.")
                    broadcastUpdateStatus(80, getString(R.string.update_already_running))
                    return false
                }
            } else {
                if (!UpdateStateGuard.tryAcquire(requiredMode)) {
                    Log.w(TAG, "updateEPGOptimized: unable to acquire run lock despite NONE owner.")
                    broadcastUpdateStatus(80, getString(R.string.update_already_running))
                    return false
                }
                Log.d(TAG, "updateEPGOptimized: acquired $requiredMode run lock for legacy pipeline.")
            }
            lockAcquired = true
        }

        var tempFile: File? = null
        var stagingActive = false
        var stagingApplied = false
        var playlistNotified = false
        var targetPlaylistId = -1L
        try {
            // Vérifier que la playlist existe avant d'insérer des données
            epgEnabled = if (database != null && playlistId > -1L) {
                isPlaylistPresent(playlistId)
            } else {
                true
            }
            if (epgEnabled && database != null && playlistId > -1L) {
                IptvUtils.recreateEpgStagingTable(database)
                stagingActive = true
            }

            broadcastUpdateStatus(80, getString(R.string.update_epg_preparation))
            Log.d(TAG, "\u23f3 Début de la mise à jour ULTRA-OPTIMISÉE du guide TV")

            var batchSize = IptvUtils.getEpgBatchSize(this)
            val manualUpdate = ManualUpdateState.manualUpdateActive.get()
            // Manual runs use 75% of the lot size but never less than 1,800: 4,000 becomes 3,000,
            // while 2,000 becomes 1,500 and is raised to 1,800.
            if (manualUpdate && batchSize > 0) {
                val reduced = (batchSize * 0.75f).toInt()
                batchSize = max(1_800, reduced)
            }
            // Calcul des bornes temporelles à partir de maintenant
            val startThreshold = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7L)
            val endThreshold = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7L)
            broadcastUpdateStatus(80, getString(R.string.update_epg_cleanup))
            cleanupEpg()
            // Falls back to the session's playlist when the field is unset. targetPlaylistId lets
            // the finally block send the matching end notice only after the start notice went out.
            var playlistIdl = -1L
            try {
                playlistIdl = this.playlistId
                if (playlistIdl <= 0) {
                    playlistIdl = SessionManager2.getInstance(this).currentPlaylistId()
                }
            } catch (e: Exception) {
                playlistIdl = -1L
            }
            targetPlaylistId = playlistIdl
            if (playlistIdl > -1) {
                broadcastEpgUpdate(playlistIdl, true)
                playlistNotified = true
            }
            broadcastUpdateStatus(81, getString(R.string.update_epg_downloading))
            Log.d(TAG, "\ud83d\udce5 Début du téléchargement EPG (API ou URL custom)...")

            val playlistDao: PlaylistDao = database!!.getPlaylistDao()
            val playlist: PlaylistEntity? = playlistDao.getPlaylistById(playlistId)
            // The playlist row's guide address wins over the API; a blank address counts as none.
            val customEpgUrl: String? = playlist?.epgUrl?.trim { it <= ' ' }?.takeIf { it.isNotEmpty() }

            // This early return still passes through the finally block, which resets staging and
            // releases the lock.
            if (customEpgUrl == null && apiClient == null) {
                Log.e(TAG, "\u274c Aucune source EPG disponible (pas d'URL custom et API null)")
                return false
            }

            if (customEpgUrl != null) {
                Log.d(TAG, "\ud83d\udce5 EPG custom détectée: $customEpgUrl")
            } else {
                Log.d(TAG, "\ud83d\udce5 Pas d'EPG custom - utilisation API optimisée")
            }

            val epgFile: File = try {
                // A new file in the cache directory per run; the finally block deletes it.
                File.createTempFile("epg_", ".xml", cacheDir)
            } catch (e: IOException) {
                Log.e(TAG, "\u274c Impossible de créer le fichier temporaire EPG", e)
                return false
            }
            tempFile = epgFile
            val downloadStart = SystemClock.elapsedRealtime()
            // reload is true only for a custom address, which makes openEpgStream fetch that
            // address instead of the API stream.
            downloadEpg(epgFile, this, customEpgUrl != null, customEpgUrl)
            val downloadDuration = SystemClock.elapsedRealtime() - downloadStart
            broadcastUpdateStatus(85, getString(R.string.update_epg_processing))
            val parseStart = SystemClock.elapsedRealtime()
            BufferedInputStream(FileInputStream(epgFile), 32768).use { stream ->
                // Skip a UTF-8 byte order mark, otherwise rewind to the start
                stream.mark(3)
                val bom = ByteArray(3)
                val readBytes = stream.read(bom, 0, 3)
                if (readBytes != 3 || bom[0] != 0xEF.toByte() || bom[1] != 0xBB.toByte() || bom[2] != 0xBF.toByte()) {
                    stream.reset()
                }

                val factory = XmlPullParserFactory.newInstance()
                // Namespace awareness is turned on, and relaxed mode is asked for when the parser
                // supports it.
                factory.isNamespaceAware = true
                val localParser = factory.newPullParser()
                try {
                    localParser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true)
                } catch (e: XmlPullParserException) {
                    // Relaxed mode is optional; parsing goes on without it
                }
                localParser.setInput(InputStreamReader(stream, "UTF-8"))

                var currentBatch = ArrayList<EPGEntity>(batchSize)
                val insertedCount = intArrayOf(0)
                // cleanedCount counts text errors from readTextSafely, remainingTasks counts lot
                // saves in flight, and batchFailed records whether any background save threw.
                val cleanedCount = AtomicInteger(0)
                val remainingTasks = AtomicInteger(0)
                val batchFailed = AtomicBoolean(false)
                var lastMemoryCheck = System.currentTimeMillis()
                var lastProgressReport = System.currentTimeMillis()
                var lastChannelReport = System.currentTimeMillis()
                var allEntries = 0
                var discardedOld = 0
                var discardedFuture = 0
                var channelCount = 0
                // A programme counts only after a tv element was seen, and channel elements are
                // counted for progress only before the first programme.
                var tvSeen = false
                var programmeSeen = false

                var currentEpg: EPGEntity? = null

                var event = localParser.eventType
                parseLoop@ while (event != XmlPullParser.END_DOCUMENT) {
                    if (!shouldContinueUpdate()) break
                    // A broken element is skipped and the parser resynchronised below
                    var resync = false
                    try {
                        val tagName = localParser.name

                        if (event == XmlPullParser.START_TAG) {
                            if ("tv" == tagName) {
                                tvSeen = true
                            } else if ("channel" == tagName && !programmeSeen) {
                                channelCount += 1
                                val now = System.currentTimeMillis()
                                // Channel scan progress goes out at the first channel, at every
                                // 250th, or after 1.5 seconds of silence.
                                if (channelCount == 1 || channelCount % 250 == 0 || now - lastChannelReport > 1500L) {
                                    lastChannelReport = now
                                    reportContentProgress(
                                        "epg",
                                        84,
                                        channelCount,
                                        getString(R.string.update_epg_channel_scan_progress, channelCount),
                                        -1
                                    )
                                }
                            } else if (tvSeen && "programme" == tagName) {
                                programmeSeen = true
                                val startStr = localParser.getAttributeValue(null, "start")
                                val endStr = localParser.getAttributeValue(null, "stop")
                                val startTs = parseEpgTimestamp(startStr)
                                val endTs = parseEpgTimestamp(endStr)
                                if (endTs < startThreshold || startTs > endThreshold) {
                                    // Unparsable times give 0, so such a programme fails the first
                                    // test and is counted as too old.
                                    if (endTs < startThreshold) discardedOld += 1 else discardedFuture += 1
                                    // Skip the whole element; its end tag is handled on the next pass
                                    var depth = 1
                                    // depth starts at 1 for the programme's own start tag and the
                                    // loop stops on its end tag. currentEpg is not set for a
                                    // skipped programme, so handling that end tag on the next pass
                                    // adds nothing.
                                    while (depth > 0) {
                                        event = localParser.next()
                                        if (event == XmlPullParser.START_TAG) {
                                            depth++
                                        } else if (event == XmlPullParser.END_TAG) {
                                            depth--
                                        }
                                    }
                                    continue@parseLoop
                                }
                                val entry = EPGEntity()
                                currentEpg = entry
                                entry.apply {
                                    channel = localParser.getAttributeValue(null, "channel")
                                    start = EpgTimeUtils.normalizeTimestamp(startStr)
                                    stop = EpgTimeUtils.normalizeTimestamp(endStr)
                                    playlistId = this@UpdateService.playlistId
                                    isEmpty = false
                                    // Whole minutes between the parsed times: 5,400,000 ms becomes
                                    // 90.
                                    durationMinutes = ((endTs - startTs) / 60000L).toInt()
                                }
                            } else if (currentEpg != null) {
                                // title and desc are read only while a programme is open; nextText
                                // leaves the parser on the closing tag, and the next() call below
                                // moves past it.
                                when (tagName) {
                                    "title" -> currentEpg?.title = readTextSafely(localParser, "title", cleanedCount)
                                    "desc" -> currentEpg?.desc = readTextSafely(localParser, "desc", cleanedCount) ?: ""
                                }
                            }
                        } else if (event == XmlPullParser.END_TAG) {
                            val entry = currentEpg
                            if (tagName == "programme" && entry != null) {
                                // Only entries passing their own isValid check and
                                // shouldKeepEpgEntry are queued and counted.
                                if (entry.isValid && shouldKeepEpgEntry(entry)) {
                                    currentBatch.add(entry)
                                    allEntries += 1
                                }
                                currentEpg = null

                                val now = System.currentTimeMillis()
                                // Logs heap use at every 5,000th kept entry or after 30 seconds;
                                // 1.048576E06 is the number of bytes in a MiB. Above 80% of the
                                // maximum heap, parsing pauses 50 ms.
                                if ((allEntries > 0 && allEntries % 5000 == 0) || now - lastMemoryCheck > 30000L) {
                                    lastMemoryCheck = now
                                    val runtime = Runtime.getRuntime()
                                    val usedMemory = (runtime.totalMemory() - runtime.freeMemory()).toDouble()
                                    val maxMemory = runtime.maxMemory().toDouble()
                                    Log.d(
                                        TAG,
                                        String.format(
                                            "Mémoire utilisée: %.2f MB / %.2f MB (%.1f%%)",
                                            usedMemory / 1.048576E06,
                                            maxMemory / 1.048576E06,
                                            100.0 * usedMemory / maxMemory
                                        )
                                    )
                                    if (usedMemory > maxMemory * 0.8) {
                                        Log.d(TAG, "\ud83e\uddf9 Nettoyage mémoire préventif EPG...")
                                        try {
                                            Thread.sleep(50L)
                                        } catch (e: InterruptedException) {
                                            Thread.currentThread().interrupt()
                                        }
                                    }
                                }

                                if (now - lastProgressReport > 1000L) {
                                    lastProgressReport = now
                                    // percent = min(entries, 240,000) / 16,000 + 85: 80,000
                                    // entries give 90, and 240,000 or more give 100.
                                    val percent = min(allEntries, 240000) / 16000 + 85
                                    val message: String
                                    val count: Int
                                    if (allEntries <= 0) {
                                        message = getString(R.string.update_epg_processing)
                                        count = -1
                                    } else {
                                        message = getString(R.string.update_epg_processing_progress, allEntries)
                                        count = allEntries
                                    }
                                    reportContentProgress("epg", percent, count, message, -1)
                                }

                                if (currentBatch.size >= batchSize) {
                                    // The lot is copied before the list is cleared, so the
                                    // background save owns its own list while parsing goes on.
                                    val batchCopy = ArrayList(currentBatch)
                                    currentBatch.clear()
                                    // Only one batch is saved at a time
                                    while (remainingTasks.get() >= 1 && shouldContinueUpdate()) {
                                        Thread.sleep(20L)
                                        ManualUpdateState.heartbeat()
                                    }
                                    // Leaving here on a stop drops the copied lot; staging is then
                                    // not promoted, so nothing partial reaches the guide.
                                    if (!shouldContinueUpdate()) break@parseLoop
                                    remainingTasks.incrementAndGet()
                                    batchExecutor.submit(Runnable {
                                        try {
                                            val inserted = saveEpgEntries(batchCopy)
                                            if (inserted > 0) {
                                                // Lock on insertedCount, since saves add to it from
                                                // a pool thread while this thread reads it later.
                                                synchronized(insertedCount) { insertedCount[0] += inserted }
                                            }
                                        } catch (e: Exception) {
                                            batchFailed.set(true)
                                            Log.e(TAG, "[EPG] Erreur lors de l'insertion d'un lot (${batchCopy.size} programmes)", e)
                                        } finally {
                                            remainingTasks.decrementAndGet()
                                        }
                                    })
                                }
                            }
                        }
                    } catch (e: Exception) {
                        resync = true
                    }
                    if (!resync) {
                        try {
                            event = localParser.next()
                        } catch (e: Exception) {
                            resync = true
                        }
                    }
                    if (resync) {
                        // At a start tag, nextTag moves to the next tag and throws if text other
                        // than white space comes first. Errors from this step are not caught
                        // inside the loop and end the whole guide update through the outer catch.
                        if (localParser.eventType == XmlPullParser.START_TAG) {
                            localParser.nextTag()
                        } else {
                            localParser.next()
                        }
                        event = localParser.eventType
                    }
                }

                // The last partial lot is saved on this thread; after a stop, saveEpgEntries
                // returns 0 without writing.
                if (currentBatch.isNotEmpty()) {
                    val finalBatch = ArrayList(currentBatch)
                    try {
                        val inserted = saveEpgEntries(finalBatch)
                        if (inserted > 0) {
                            synchronized(insertedCount) { insertedCount[0] += inserted }
                        }
                        Log.d(TAG, "[EPG] Lot final inséré avec succès: ${finalBatch.size} programmes")
                    } catch (e: Exception) {
                        Log.e(TAG, "[EPG] \u274c ERREUR CRITIQUE lors de l'insertion du lot final (${finalBatch.size} programmes)", e)
                    }
                }

                reportContentProgress(
                    "epg",
                    95,
                    insertedCount[0],
                    getString(R.string.update_epg_finalizing),
                    if (allEntries > 0) allEntries else -1
                )
                var lastCommitReport = 0L
                // Waits for lot saves still running, sending "committing" progress at most every
                // 750 ms; a stop ends the wait early.
                while (remainingTasks.get() > 0) {
                    if (!shouldContinueUpdate()) break
                    Thread.sleep(100L)
                    ManualUpdateState.heartbeat()
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastCommitReport <= 750L) continue
                    val pending = max(0, remainingTasks.get())
                    val inserted = insertedCount[0]
                    val total = if (allEntries > 0) allEntries else inserted
                    reportContentProgress(
                        "epg",
                        96,
                        inserted,
                        getString(R.string.update_epg_committing_batches, inserted, pending),
                        total
                    )
                    lastCommitReport = now
                }
                // A stop during parsing or commit leaves a partial guide in staging: the finally
                // block discards it instead of promoting it over the full guide.
                if (!shouldContinueUpdate()) {
                    Log.w(TAG, "updateEPGOptimized: arrêt demandé - EPG partiel non promu")
                    return false
                }
                if (batchFailed.get()) {
                    Log.e(TAG, "updateEPGOptimized: lot EPG non inséré - EPG partiel non promu")
                    return false
                }

                Log.i(
                    TAG,
                    String.format(
                        "\ud83d\udcca EPG mis à jour : %d programmes insérés, %d ignorés (trop anciens), %d ignorés (trop futurs)",
                        insertedCount[0],
                        discardedOld,
                        discardedFuture
                    )
                )

                val cleaned = cleanedCount.get()
                if (cleaned > 0) {
                    Log.w(TAG, "\u26a0\ufe0f EPG: $cleaned éléments possédaient un texte invalide et ont été nettoyés.")
                }

                val inserted = insertedCount[0]
                // When no entry was counted, the inserted count is used as the total for the final
                // reports.
                if (allEntries <= 0) {
                    allEntries = inserted
                }
                // EpgProgressHandler receives the total and inserted counts for promotion. Without
                // staging, 99% and 100% are reported here directly.
                if (epgEnabled && stagingActive && database != null && playlistId > -1L) {
                    val total = if (allEntries > 0) allEntries else inserted
                    IptvUtils.promoteStagingEpg(
                        database,
                        playlistId,
                        EpgProgressHandler(total, inserted, 2, this, this)
                    )
                    stagingApplied = true
                } else {
                    reportContentProgress(
                        "epg",
                        99,
                        inserted,
                        getString(R.string.update_epg_finalizing),
                        allEntries
                    )
                    reportContentProgress(
                        "epg",
                        100,
                        inserted,
                        getString(R.string.update_epg_completed, inserted),
                        allEntries
                    )
                }
            }

            // Measured from the start of parsing, so it also covers lot saves and promotion.
            val parseDuration = SystemClock.elapsedRealtime() - parseStart
            recordEpgStats(downloadDuration, parseDuration, trafficCounters.getBytesCount(), trafficCounters.getRequestCount())
            Log.d(TAG, "\u2705 updateEPGOptimized() terminé avec succès - retour TRUE")

            try {
                var broadcastPlaylistId = this.playlistId
                if (broadcastPlaylistId <= 0) {
                    broadcastPlaylistId = SessionManager2.getInstance(this).currentPlaylistId()
                }
                // Carries the playlist id and the current day as "yyyy-MM-dd" in the default
                // locale.
                val intent = Intent("com.albevo.wave_iptv.ACTION_EPG_UPDATED")
                intent.putExtra("extra_epg_playlist_id", broadcastPlaylistId)
                try {
                    intent.putExtra(
                        "extra_epg_date",
                        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
                    )
                } catch (e: Exception) {
                    // The date extra is optional
                }
                BroadcastHelper.getInstance(this).sendBroadcast(intent)
                Log.d(TAG, "\ud83d\udce2 ACTION_EPG_UPDATED émis depuis updateEPGOptimized()")
            } catch (e: Exception) {
                Log.w(TAG, "Impossible d'émettre ACTION_EPG_UPDATED (updateEPGOptimized)", e)
            }

            // Promotes staging rows not yet applied, without progress reports, when the branch
            // above could not promote them.
            if (epgEnabled && stagingActive && !stagingApplied) {
                if (database != null && playlistId > -1L) {
                    IptvUtils.promoteStagingEpgQuietly(database, playlistId)
                    stagingApplied = true
                }
            }

            return true

        } catch (e: Exception) {
            Log.e(TAG, "\u274c updateEPGOptimized() ÉCHEC - Exception capturée", e)

            broadcastUpdateStatus(80, getString(R.string.update_error_epg_failed, e.message))
            return false
        } finally {

            // Staging that was prepared but never promoted is reset on every path, which covers a
            // stop, a failed lot and an exception.
            if (epgEnabled && stagingActive && !stagingApplied && database != null && playlistId > -1L) {
                IptvUtils.resetEpgStaging(database)
            }

            if (tempFile != null && tempFile.exists()) {
                val deleted = tempFile.delete()
                if (!deleted) {
                    Log.w(TAG, "\u26a0\ufe0f Impossible de supprimer le fichier temporaire EPG: ${tempFile.absolutePath}")
                }
            }

            if (playlistNotified && targetPlaylistId > -1L) {
                broadcastEpgUpdate(targetPlaylistId, false)
            }

            // The lock is released only when this call took it, matching the reuse case at the
            // start.
            TrafficCounters.instance.set(null)
            if (lockAcquired) {
                UpdateStateGuard.resetState(requiredMode)
            }
        }
    }

    /**
     * This reconciles the stored films of userId/playlistId with the API. It returns false when
     * categories cannot be fetched, when both the stream and the fallback fail, or when nothing is
     * received while films are already stored.
     */
    fun updateFilms(): Boolean {
        return try {
            reportContentProgress("films", 0, -1, getString(
                R.string.update_films_preparation
            ), -1)
            reportContentProgress("films", 5, -1, getString(
                R.string.update_downloading_categories
            ), -1)
            // get() blocks until the category request ends; a null array fails the film update at
            // 10%.
            val categories = apiClient!!.getVodCategories().get()
            if (categories == null) {
                broadcastUpdateStatus(10, getString(R.string.update_error_vod_categories))
                return false
            }

            val categoryMap = HashMap<String, String>()
            for (i in 0..<categories.length()) {
                val cat = categories.getJSONObject(i)
                categoryMap[cat.optString("category_id", "")] = cat.optString(
                    "category_name", "Autres"
                )
            }

            reportContentProgress("films", 10, -1, getString(
                R.string.update_downloading_films
            ), -1)

            // Évite OOM pour les gros volumes
            val hashDao = database!!.getContentHashDao()
            val totalHashCount =
                hashDao.countHashes(userId, this.playlistId, "film")
            Log.d(TAG, "[Films] Hash count total: $totalHashCount")
            // Above 20000 stored hashes, ContentHashMap reads from hashDao instead of loading every
            // hash into one map, which bounds memory on large libraries.
            var existingHashes: Map<Int, String>
            if (totalHashCount > 20000) { // Seuil critique pour OOM
                Log.d(
                    TAG,
                    "[Films] Utilisation cache LRU pour " + totalHashCount + " hashes (éviter OOM)"
                )
                existingHashes = ContentHashMap(
                    hashDao,
                    "film",
                    userId,
                    this.playlistId
                )
            } else {
                Log.d(
                    TAG,
                    "[Films] Chargement normal des " + totalHashCount + " hashes"
                )
                existingHashes = hashDao.getHashes(
                    userId,
                    this.playlistId,
                    "film"
                )
            }

            val totalAdded = intArrayOf(0)
            val totalUpdated = intArrayOf(0)
            val totalUnchanged = intArrayOf(0)
            val totalRemoved = intArrayOf(0)
            val totalProcessed = intArrayOf(0)
            val currentHashes = HashMap<String, GroupEntity>()
            val processedFilmKeys = HashSet<String>()

            val filmsToInsert = ArrayList<FilmEntity>()
            val filmsToUpdate = ArrayList<FilmEntity>()
            val hashesToSave = ArrayList<ContentHashEntity>()

            // Collecte tous les IDs reçus depuis l'API pour la suppression
            val apiReceivedIds = HashSet<Int>()

            val batchSize: Int = XtreamClient.getAdaptiveBatchSize()
            Log.d(TAG, "[Films] Utilisation batch adaptatif: $batchSize")

            // Streaming en temps réel
            var streamSucceeded = false
            // ChannelStreamCallback is built here with mode 1 and the film lists, counters and
            // hash map it fills while streamVodStreams runs.
            try {
                val channelCallback =
                    ChannelStreamCallback(
                        this,
                        categoryMap,
                        existingHashes,
                        currentHashes,
                        processedFilmKeys,
                        apiReceivedIds,
                        filmsToInsert,
                        filmsToUpdate,
                        hashesToSave,
                        totalAdded,
                        totalUpdated,
                        totalUnchanged,
                        totalProcessed,
                        batchSize,
                        hashDao,
                        this,
                        1
                    )
                apiClient!!.streamVodStreams(channelCallback)
                streamSucceeded = true
            } catch (e: Exception) {
                Log.e(TAG, "[Films] Erreur lors du streaming VOD", e)
            }

            // A thrown stream or an empty result both switch to the full-list fallback before any
            // deletion can be decided.
            if (!streamSucceeded || apiReceivedIds.isEmpty()) {
                if (streamSucceeded) {
                    Log.w(
                        TAG,
                        "[Films] Aucun film reçu via streaming - tentative fallback pour éviter une suppression accidentelle"
                    )
                }
                reportContentProgress("films", 10, -1, getString(
                    R.string.update_films_preparation
                ), -1)
                broadcastUpdateStatus(15, getString(
                    R.string.update_retry_films
                ))

                // Lists, counters and keys from the stream are cleared so the fallback starts from
                // zero and the counts are not added twice.
                filmsToInsert.clear()
                filmsToUpdate.clear()
                hashesToSave.clear()
                apiReceivedIds.clear()
                totalRemoved[0] = 0
                totalUnchanged[0] = 0
                totalUpdated[0] = 0
                totalAdded[0] = 0
                totalProcessed[0] = 0
                processedFilmKeys.clear()
                currentHashes.clear()

                // Hashes are read again from the database so the fallback compares against what is
                // stored now. A read failure gives an empty map, so every film then counts as new.
                val fallbackHashes: Map<Int, String> = try {
                    if (totalHashCount > 20000) {
                        ContentHashMap(
                            hashDao,
                            "film",
                            userId,
                            this.playlistId
                        )
                    } else {
                        hashDao.getHashes(
                            userId,
                            this.playlistId,
                            "film"
                        )
                    }
                } catch (ex: Exception) {
                    Log.w(
                        TAG,
                        "[Films] Impossible de recharger les hashes pour le fallback",
                        ex
                    )
                    HashMap<Int, String>()
                }

                val fallbackSuccess: Boolean = downloadFilmsFallback(
                    categoryMap,
                    fallbackHashes,
                    currentHashes,
                    processedFilmKeys,
                    apiReceivedIds,
                    filmsToInsert,
                    filmsToUpdate,
                    hashesToSave,
                    totalAdded,
                    totalUpdated,
                    totalUnchanged,
                    totalProcessed,
                    batchSize,
                    database!!,
                    hashDao,
                    this,
                    this.playlistId,
                    userId
                )
                if (!fallbackSuccess) {
                    broadcastUpdateStatus(
                        20,
                        getString(R.string.update_error_films)
                    )
                    return false
                }
                // Later cache statistics are logged for the map the fallback used.
                existingHashes = fallbackHashes
                Log.d(TAG, "[Films] Fallback get_vod_streams exécuté avec succès (service)")
            }

            // Sauvegarde des derniers lots restants
            if (!filmsToInsert.isEmpty() || !filmsToUpdate.isEmpty()) {
                val db = database!!
                try {
                    db.runInTransaction(
                        DbSaveTask(
                            filmsToInsert, db, filmsToUpdate,
                            hashesToSave, hashDao, 4
                        )
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "[Films] Erreur lors de la sauvegarde du lot", e)
                }
            }

            // Supprime les films qui ne sont plus dans l'API
            Log.d(TAG, "[Films] Nettoyage des films obsolètes...")
            val existingFilmIds = database!!.getFilmDao().getFilmIds(userId, this.playlistId)

            // Si aucun contenu n'a été récupéré, la suppression est annulée
            if (apiReceivedIds.isEmpty()) {
                if (!existingFilmIds.isEmpty()) {
                    Log.w(
                        TAG,
                        "[Films] Aucun contenu récupéré ; suppression annulée pour protéger " + existingFilmIds.size + " films existants"
                    )
                    broadcastUpdateStatus(
                        10,
                        getString(R.string.update_error_films)
                    )
                    return false
                } else {
                    Log.w(
                        TAG,
                        "[Films] Aucun contenu récupéré et bibliothèque vide - rien à supprimer"
                    )
                    return true
                }
            }

            // Stored stream ids minus received ids are deleted by their string form, and then only
            // hashes of received ids are kept.
            val filmsToDelete = HashSet<Int>(existingFilmIds)
            filmsToDelete.removeAll(apiReceivedIds)
            if (!filmsToDelete.isEmpty()) {
                totalRemoved[0] = filmsToDelete.size
                val toDeleteList = filmsToDelete.map { it.toString() }
                database!!.getFilmDao().deleteByStreamIds(userId, this.playlistId, toDeleteList)

                // Ensuite purger les hashes inexistants
                deleteObsoleteHashes(
                    hashDao, "film", userId,
                    this.playlistId,
                    ArrayList(apiReceivedIds.map { it.toString() })
                )
                Log.d(TAG, "[Films] " + totalRemoved[0] + " films obsolètes supprimés")
            }

            Log.d(
                TAG,
                "[Films] STREAMING TERMINÉ - Total traités: " + totalProcessed[0] + " | Ajouts: " + totalAdded[0] + " | Mises à jour: " + totalUpdated[0] + " | Inchangés: " + totalUnchanged[0] + " | Supprimés: " + totalRemoved[0]
            )

            // Purge des historiques “fantômes”
            try {
                // The DAO returns how many watch history rows it removed.
                val removedOrphans = database!!.getWatchHistoryDao().cleanupWatchHistory(userId, this.playlistId)
                if (removedOrphans > 0) {
                    Log.d(TAG, "[Films] " + removedOrphans + " entrées d'historique orphelines supprimées")
                }
            } catch (e: Exception) {
                Log.e(TAG, "[Films] Erreur lors du nettoyage de l'historique orphelin", e)
            }

            Log.i(
                TAG, String.format(
                    Locale.getDefault(),
                    "[Films] Mise à jour STREAMING terminée: %d ajoutés, %d modifiés, %d inchangés, %d supprimés",
                    totalAdded[0], totalUpdated[0], totalUnchanged[0], totalRemoved[0]
                )
            )

            // Afficher les stats du cache si utilisé
            if (existingHashes is ContentHashMap) {
                Log.d(TAG, existingHashes.getStats())
            }

            // The larger of the processed count and the distinct ids received, or -1 when both are
            // 0.
            val maxTotal = max(totalProcessed[0], apiReceivedIds.size)
            val effectiveTotal = if (maxTotal <= 0) -1 else maxTotal
            reportContentProgress(
                "films", 90, totalProcessed[0], getString(
                    R.string.update_saving_changes
                ), effectiveTotal
            )

            broadcastUpdateStatus(100, getString(
                R.string.update_films_completed
            ))
            true
        } catch (e: Exception) {
            Log.e(TAG, "[Films] Erreur majeure lors de la mise à jour streaming optimisée", e)
            broadcastUpdateStatus(
                10,
                getString(R.string.update_error_films_failed, e.message)
            )
            false
        }
    }

    /**
     * Same flow as updateFilms for series. It builds a category map, chooses how to read stored
     * hashes, streams with ChannelStreamCallback mode 0, and falls back to the full list. It then
     * saves the rest as DbSaveTask kind 5 and deletes series missing from a non-empty result. It
     * returns false when categories fail, when both the stream and the fallback fail, or when
     * nothing arrives while series are stored.
     */
    fun updateSeries(): Boolean {
        return try {
            broadcastUpdateStatus(
                30, getString(
                    R.string.update_series_analysis
                )
            )

            val categories = apiClient!!.getSeriesCategories().get()
            if (categories == null) {
                broadcastUpdateStatus(
                    30,
                    getString(R.string.update_error_series_categories)
                )
                return false
            }

            val categoryMap = HashMap<String, String>()
            for (i in 0..<categories.length()) {
                val cat = categories.getJSONObject(i)
                categoryMap[cat.optString("category_id", "")] = cat.optString(
                    "category_name", "Autres"
                )
            }

            // Évite OOM pour les gros volumes
            val hashDao = database!!.getContentHashDao()
            val totalHashCount =
                hashDao.countHashes(userId, this.playlistId, "serie")
            Log.d(TAG, "[Séries] Hash count total: $totalHashCount")
            var existingHashes: Map<Int, String>
            if (totalHashCount > 20000) { // Seuil critique pour OOM
                Log.d(
                    TAG,
                    "[Séries] Utilisation cache LRU pour " + totalHashCount + " hashes (éviter OOM)"
                )
                existingHashes = ContentHashMap(
                    hashDao,
                    "serie",
                    userId,
                    this.playlistId
                )
            } else {
                Log.d(
                    TAG,
                    "[Séries] Chargement normal des " + totalHashCount + " hashes"
                )
                existingHashes = hashDao.getHashes(
                    userId,
                    this.playlistId,
                    "serie"
                )
            }

            val totalAdded = intArrayOf(0)
            val totalUpdated = intArrayOf(0)
            val totalUnchanged = intArrayOf(0)
            val totalRemoved = intArrayOf(0)
            val totalProcessed = intArrayOf(0)
            val currentHashes = HashMap<String, GroupEntity>()
            val processedSeriesKeys = HashSet<String>()

            val seriesToInsert = ArrayList<SerieEntity>()
            val seriesToUpdate = ArrayList<SerieEntity>()
            val hashesToSave = ArrayList<ContentHashEntity>()

            // Collecte toutes les séries reçues depuis l'API pour la suppression
            val apiReceivedSeries = HashSet<Int>()

            val batchSize: Int = XtreamClient.getAdaptiveBatchSize()
            Log.d(TAG, "[Séries] Utilisation batch adaptatif: $batchSize")

            // Streaming en temps réel
            var streamSucceeded = false
            try {
                val channelCallback =
                    ChannelStreamCallback(
                        this,
                        categoryMap,
                        existingHashes,
                        currentHashes,
                        processedSeriesKeys,
                        apiReceivedSeries,
                        seriesToInsert,
                        seriesToUpdate,
                        hashesToSave,
                        totalAdded,
                        totalUpdated,
                        totalUnchanged,
                        totalProcessed,
                        batchSize,
                        hashDao,
                        this,
                        0
                    )
                apiClient!!.streamSeries(channelCallback)
                streamSucceeded = true
            } catch (e: Exception) {
                Log.e(TAG, "[Séries] Erreur lors du streaming Series", e)
            }

            // A thrown stream or an empty result both go to the full get_series list before any
            // deletion.
            if (!streamSucceeded || apiReceivedSeries.isEmpty()) {
                if (streamSucceeded) {
                    Log.w(
                        TAG,
                        "[Séries] Aucune donnée reçue via streaming - tentative fallback pour éviter une suppression accidentelle"
                    )
                }
                reportContentProgress(
                    "series",
                    30,
                    -1,
                    getString(R.string.update_series_analysis),
                    -1
                )
                broadcastUpdateStatus(35, getString(
                    R.string.update_retry_series
                ))

                seriesToInsert.clear()
                seriesToUpdate.clear()
                hashesToSave.clear()
                apiReceivedSeries.clear()
                totalRemoved[0] = 0
                totalUnchanged[0] = 0
                totalUpdated[0] = 0
                totalAdded[0] = 0
                totalProcessed[0] = 0
                processedSeriesKeys.clear()
                currentHashes.clear()

                // Stored hashes are read again for the fallback; a read failure gives an empty
                // map, so every series then counts as new.
                val fallbackHashes: Map<Int, String> = try {
                    if (totalHashCount > 20000) {
                        ContentHashMap(
                            hashDao,
                            "serie",
                            userId,
                            this.playlistId
                        )
                    } else {
                        hashDao.getHashes(
                            userId,
                            this.playlistId,
                            "serie"
                        )
                    }
                } catch (ex: Exception) {
                    Log.w(
                        TAG,
                        "[Séries] Impossible de recharger les hashes pour le fallback",
                        ex
                    )
                    HashMap<Int, String>()
                }

                val fallbackSuccess: Boolean = downloadSeriesFallback(
                    categoryMap,
                    fallbackHashes,
                    currentHashes,
                    processedSeriesKeys,
                    apiReceivedSeries,
                    seriesToInsert,
                    seriesToUpdate,
                    hashesToSave,
                    totalAdded,
                    totalUpdated,
                    totalUnchanged,
                    totalProcessed,
                    batchSize,
                    database!!,
                    hashDao,
                    this,
                    this.playlistId,
                    userId
                )
                if (!fallbackSuccess) {
                    broadcastUpdateStatus(35, getString(
                        R.string.update_error_series
                    ))
                    return false
                }
                existingHashes = fallbackHashes
                Log.d(TAG, "[Séries] Fallback get_series exécuté avec succès (service)")
            }

            // Sauvegarde des derniers lots restants
            if (!seriesToInsert.isEmpty() || !seriesToUpdate.isEmpty()) {
                val db = database!!
                try {
                    db.runInTransaction(
                        DbSaveTask(
                            seriesToInsert, db, seriesToUpdate,
                            hashesToSave, hashDao, 5
                        )
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "[Séries] Erreur lors de la sauvegarde du lot", e)
                }
            }

            // Supprime les séries qui ne sont plus dans l'API
            Log.d(TAG, "[Séries] Nettoyage des séries obsolètes...")
            val existingSerieIds =
                database!!.getSerieDao().getRemoteIds(userId, this.playlistId)

            // Si aucun contenu n'a été récupéré, la suppression est annulée
            if (apiReceivedSeries.isEmpty()) {
                if (!existingSerieIds.isEmpty()) {
                    Log.w(
                        TAG,
                        "[Séries] Aucune série récupérée ; suppression annulée pour protéger " + existingSerieIds.size + " séries existantes"
                    )
                    broadcastUpdateStatus(
                        30,
                        getString(R.string.update_error_series)
                    )
                    return false
                } else {
                    Log.w(
                        TAG,
                        "[Séries] Aucune série récupérée mais bibliothèque vide - rien à supprimer"
                    )
                    return true
                }
            }

            // Stored remote ids minus received ids; unlike films, the list is passed as Ints.
            val seriesToDelete = HashSet<Int>(existingSerieIds)
            seriesToDelete.removeAll(apiReceivedSeries)

            if (!seriesToDelete.isEmpty()) {
                totalRemoved[0] = seriesToDelete.size
                val toDeleteList = ArrayList<Int>(seriesToDelete)
                database!!.getSerieDao().deleteByRemoteIds(userId, this.playlistId, toDeleteList)
                deleteObsoleteHashes(
                    hashDao, "serie", userId,
                    this.playlistId,
                    ArrayList(apiReceivedSeries.map { it.toString() })
                )
                Log.d(TAG, "[Séries] " + totalRemoved[0] + " séries obsolètes supprimées")
            }

            Log.d(
                TAG,
                "[Séries] STREAMING TERMINÉ - Total traités: " + totalProcessed[0] + " | Ajouts: " + totalAdded[0] + " | Mises à jour: " + totalUpdated[0] + " | Inchangées: " + totalUnchanged[0] + " | Supprimées: " + totalRemoved[0]
            )

            Log.i(
                TAG, String.format(
                    Locale.getDefault(),
                    "[Séries] Mise à jour STREAMING terminée: %d ajoutées, %d modifiées, %d inchangées, %d supprimées",
                    totalAdded[0], totalUpdated[0], totalUnchanged[0], totalRemoved[0]
                )
            )

            // Afficher les stats du cache si utilisé
            if (existingHashes is ContentHashMap) {
                Log.d(TAG, existingHashes.getStats())
            }

            val maxTotalSeries = max(totalProcessed[0], apiReceivedSeries.size)
            val effectiveTotalSeries = if (maxTotalSeries <= 0) -1 else maxTotalSeries
            reportContentProgress(
                "series", 90, totalProcessed[0], getString(
                    R.string.update_saving_changes
                ), effectiveTotalSeries
            )

            broadcastUpdateStatus(100, getString(
                R.string.update_series_completed
            ))
            true
        } catch (e: Exception) {
            Log.e(TAG, "[Séries] Erreur majeure lors de la mise à jour streaming optimisée", e)
            broadcastUpdateStatus(
                30, getString(
                    R.string.update_error_series_failed, e.message
                )
            )
            false
        }
    }

    /**
     * Records one content type's progress and broadcasts the mean of all recorded types. The same
     * text at the same percent within 500 ms is dropped. Each call also stores the content's
     * progress, count, total and completed flag with apply(), which writes in the background.
     */
    fun reportContentProgress(
        contentType: String, percent: Int,
        current: Int, statusMessage: String?, total: Int
    ) {
        val now = SystemClock.elapsedRealtime()
        // Ignore les mises à jour identiques rapprochées (moins de 500 ms)
        if (TextUtils.equals(statusMessage, lastStatus) && lastProgress == percent && (now - lastBroadcastTime) < 500) {
            return
        }
        lastStatus = statusMessage
        lastProgress = percent
        // Written here and again in broadcastUpdateStatus, which uses the same field for its 500
        // ms throttle.
        lastBroadcastTime = now

        progressByContent[contentType] = percent

        var sum = 0
        for (v in progressByContent.values) {
            sum += v
        }
        // Films at 40, series at 60 and guide at 85 give 185 / 3 = 61.
        val avg = sum / max(1, progressByContent.size)

        if (!contentType.isNullOrEmpty()) {
            try {
                // The stored percent is clamped to 0..100, a negative count becomes -1, and a
                // total of 0 or less becomes -1.
                val clamped = max(0, min(100, percent))
                val safeCurrent = if (current < 0) -1 else current
                val safeTotal = if (total <= 0) -1 else total
                // Done at 100%, or when a known total is reached: 500 of 500 at 90% counts as
                // completed.
                val completed = clamped >= 100 || (safeTotal > 0 && safeCurrent >= safeTotal)
                getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
                    .putString("last_update_content_type", contentType.lowercase(Locale.ROOT))
                    .putInt("last_update_content_progress", clamped)
                    .putInt("last_update_content_current", safeCurrent)
                    .putInt("last_update_content_total", safeTotal)
                    .putBoolean("last_update_content_completed", completed)
                    .putString("last_update_content_status", statusMessage ?: "")
                    .apply()
            } catch (e: Exception) {
                Log.w(TAG, "Impossible de persister la progression par contenu pour $contentType", e)
            }
        }

        broadcastUpdateStatus(avg, statusMessage ?: "")
    }

    /**
     * Tells listeners whether a guide update for the playlist is running; ids of -1 or less send
     * nothing.
     */
    fun broadcastEpgUpdate(playlistId: Long, active: Boolean) {
        if (playlistId <= -1) return
        try {
            val intent = Intent("com.albevo.wave_iptv.ACTION_EPG_UPDATE_IN_PROGRESS")
            intent.putExtra("extra_epg_playlist_id", playlistId)
            intent.putExtra("extra_epg_update_active", active)
            BroadcastHelper.getInstance(this).send(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Impossible d'émettre ACTION_EPG_UPDATE_IN_PROGRESS", e)
        }
    }

    /**
     * Applies the preferred language to the service's context unless it is "sys_def", so getString
     * returns that language here. broadcastUpdateStatus matches status text against those strings.
     */
    final override fun attachBaseContext(base: Context?) {
        var ctx: Context? = base
        if (base != null) {
            val preferredLanguageCode = LanguageUtils.getPreferredLanguage(base)
            if ("sys_def" != preferredLanguageCode) {
                val locale = Locale(preferredLanguageCode)
                Locale.setDefault(locale)
                val config = Configuration(base.getResources().configuration)
                config.setLocale(locale)
                // The layout direction comes from English, so it is left to right whatever
                // language is chosen.
                config.setLayoutDirection(Locale.ENGLISH)
                ctx = base.createConfigurationContext(config)
            }
        }
        super.attachBaseContext(ctx)
    }


    fun abortUpdate(errorMessage: String) {
        val appContext = applicationContext
        // Turns off the shared manual-update state and announces it only when it was on, so only
        // one caller announces it.
        if (ManualUpdateState.manualUpdateActive.compareAndSet(true, false)) {
            ManualUpdateState.broadcastManualUpdateState(appContext, false)
        }
        appContext?.let { context ->
            context.getSharedPreferences("AutoUpdateCoordinator", Context.MODE_PRIVATE)
                .edit()
                ?.remove("suppress_followup")
                ?.apply()
        }
        UpdateStateGuard.resetState(UpdateMode.MANUAL)
        try {
            val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            // Read before the flag is cleared below, so an aborted auto-update still stops the service.
            val autoUpdateInProgress = prefs.getBoolean("is_auto_update_in_progress", false)
            prefs.edit().apply {
                putBoolean(PREF_IS_UPDATING, false)
                putBoolean("is_auto_update_in_progress", false)
                // The run time is stored even though the run failed, together with the error text
                // and 0% progress.
                putLong("last_update_time", System.currentTimeMillis())
                putString(PREF_LAST_STATUS, errorMessage)
                putInt(PREF_PROGRESS, 0)
                commitPreferences(this)
            }
            val intent = Intent("com.albevo.wave_iptv.UPDATE_COMPLETE")
            intent.putExtra("success", false)
            intent.putExtra("message", errorMessage)
            BroadcastHelper.getInstance(this).sendBroadcast(intent)
            val callbacksCopy = ArrayList(callbacks)
            callbacksCopy.forEach { callback ->
                try {
                    callback?.onUpdateComplete(errorMessage, false)
                } catch (e: Exception) {
                    Log.w(TAG, "Erreur lors de la notification du callback", e)
                }
            }
            isUpdating = false
            if (isForeground) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                isForeground = false
            }
            // Only automatic runs end the service, after 2 seconds on the main looper; a manual
            // run leaves it alive for bound clients.
            if (autoUpdateInProgress) {
                Log.d(TAG, "Fin de mise à jour automatique - Arrêt programmé du service")
                Handler(Looper.getMainLooper()).postDelayed({
                    requestServiceStop()
                }, 2000)
            }
        } catch (e: Exception) {
        }
    }

    /** Ends the service: leaves the foreground and stops itself. */
    fun requestServiceStop() {
        if (isForeground) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            isForeground = false
        }
        stopSelf()
    }

    /** Logs a guide update's download and parse times and the bytes it moved. */
    fun recordEpgStats(downloadMs: Long, parseMs: Long, receivedBytes: Long, sentBytes: Long) {
        logEpgDurations(downloadMs, parseMs, 0L, 0L)
        Log.i(TAG, "[EPG] traffic received=$receivedBytes B | sent=$sentBytes B")
    }

    fun finishUpdate(success: Boolean) {
        val appContext = applicationContext
        if (ManualUpdateState.manualUpdateActive.compareAndSet(true, false)) {
            ManualUpdateState.broadcastManualUpdateState(appContext, false)
        }
        appContext?.let { context ->
            context.getSharedPreferences("AutoUpdateCoordinator", Context.MODE_PRIVATE)
                .edit()
                ?.remove("suppress_followup")
                ?.apply()
        }
        UpdateStateGuard.resetState(UpdateMode.MANUAL)
        // Success uses the success text. Otherwise the last stored status decides: text containing
        // "avertissement" gives the warnings text, a status containing the no-task text is kept as
        // it is, and anything else gives the failed text.
        val finalMessage = when {
            // Si succès, utiliser le message de complétion
            success -> getString(R.string.update_completed_success)

            // Si échec, regarder le dernier message enregistré
            else -> {
                val sharedPreferences = getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
                val lastStatus = sharedPreferences.getString(PREF_LAST_STATUS, "") ?: ""

                when {
                    // Si le dernier message indique un avertissement
                    lastStatus.contains("avertissement") -> getString(R.string.update_completed_warnings)

                    // Si le dernier message indique "aucune tâche", le conserver tel quel
                    lastStatus.contains(getString(R.string.text_aucune_tache)) -> lastStatus

                    // Si c'est un échec sans message spécifique
                    else -> getString(R.string.update_completed_failed)
                }
            }
        }

        try {
            // Mettre à jour lastUpdated si succès
            if (success && database != null && playlistId > 0) {
                try {
                    database?.getPlaylistDao()?.updateLastUpdateDate(playlistId, Date())
                } catch (ex: Exception) {
                }
            }

            // Mettre à jour le SharedPreferences
            val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            prefs.edit().apply {
                putBoolean(PREF_IS_UPDATING, false)
                putBoolean("is_auto_update_in_progress", false)
                putLong("last_update_time", System.currentTimeMillis())
                putString(PREF_LAST_STATUS, finalMessage)
                // Stored progress is 100 after success and 0 otherwise.
                putInt(PREF_PROGRESS, if (success) 100 else 0)
                commitPreferences(this)
            }

            // Envoyer broadcast de complétion
            val intent = Intent("com.albevo.wave_iptv.UPDATE_COMPLETE")
            intent.putExtra("success", success)
            intent.putExtra("message", finalMessage)
            BroadcastHelper.getInstance(this).sendBroadcast(intent)

            // Notifier les callbacks
            val callbacksCopy = ArrayList(callbacks)
            callbacksCopy.forEach { callback ->
                try {
                    callback?.onUpdateComplete(finalMessage, success)
                } catch (e: Exception) {
                    Log.w(TAG, "Erreur lors de la notification du callback", e)
                }
            }

            // Mettre à jour l'état
            isUpdating = false

            // Retirer du premier plan si nécessaire
            if (isForeground) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                isForeground = false
            }
        } catch (e: Exception) {
            // Ignorer silencieusement toutes les exceptions
        }
    }

    fun broadcastUpdateStatus(progress: Int, status: String) {
        // While a stop is pending, only the cancellation text gets through, so late worker reports
        // cannot overwrite it.
        if (stopRequested && !TextUtils.equals(status, getString(R.string.update_cancelled))) {
            Log.d(TAG, "broadcastUpdateStatus ignoré car stopRequested=true (status=$status)")
            return
        }
        // Éviter les mises à jour inutiles
        if (status == currentSource && progress == currentPhase) {
            return // Pas de changement réel
        }

        // Saved before the throttle test, so a message dropped by the throttle is also treated as
        // already sent if it repeats.
        currentSource = status
        currentPhase = progress

        try {
            val now = System.currentTimeMillis()

            // Broadcaster toujours au début, à la fin, en cas d'erreur ou de fin; sinon au plus toutes les 500ms
            val shouldBroadcast = progress == 0 || progress == 100 ||
                    status.contains(getString(R.string.text_erreur_lowercase)) ||
                    status.contains(getString(R.string.text_erreur_uppercase)) ||
                    status.contains(getString(R.string.text_termine)) ||
                    (now - lastBroadcastTime) >= 500

            if (!shouldBroadcast) return
            lastBroadcastTime = now
            val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            // Each broadcast sets is_updating to true and commits to disk synchronously before the
            // intent is sent.
            prefs.edit().apply {
                putBoolean(PREF_IS_UPDATING, true)
                putString(PREF_LAST_STATUS, status)
                putInt(PREF_PROGRESS, progress)
                commitPreferences(this)
            }
            val intent = Intent("com.albevo.wave_iptv.UPDATE_STATUS")
            intent.putExtra("status", status)
            intent.putExtra("progress", progress)
            BroadcastHelper.getInstance(this).sendBroadcast(intent)
            // The notification shows the text with its percent, such as "Saving (90%)".
            showNotification("$status ($progress%)", false)

            // Mettre à jour les variables de sauvegarde
            lastStatus = status
            lastProgress = progress

        } catch (e: Exception) {
            try {
                lastStatus = status
                lastProgress = progress
            } catch (ex: Exception) {
            }
        }
    }

    /**
     * Deletes guide rows older than 7 days for the session's active playlist, which may differ
     * from the playlistId field. The cutoff goes to the DAO as "yyyyMMddHHmmss" text formatted in
     * the US locale.
     */
    fun cleanupEpg() {
        try {
            Log.d(TAG, "🧹 Début du nettoyage EPG - suppression des programmes > 7 jours passés")
            ensureDatabaseOpen()
            val activePlaylistId = SessionManager2.getInstance(this).getActivePlaylistId()
            if (activePlaylistId == -1L) {
                Log.w(TAG, "Pas de playlist active pour le nettoyage EPG")
                return
            }

            database?.runInTransaction {
                // Supprimer les programmes antérieurs à la date limite (7 jours dans le passé)
                val calendar = Calendar.getInstance()
                calendar.add(Calendar.DAY_OF_MONTH, -7)
                database?.getEpgDao()?.deleteOldEPGPrograms(SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(calendar.time), activePlaylistId)
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Erreur lors du nettoyage EPG (non critique)", e)
        }
    }

    /**
     * Ends a run as a failure with the given message. It also clears stopRequested, so later
     * status broadcasts pass again. Unlike finishUpdate, it does not reset the manual-update
     * state, the run lock or the foreground notification.
     */
    fun completeUpdate(message: String) {
        try {
            // 1. Mettre à jour l'état local
            isUpdating = false
            stopRequested = false
            // 2. Sauvegarder dans SharedPreferences
            val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            prefs.edit().apply {
                putBoolean(PREF_IS_UPDATING, false)
                putString(PREF_LAST_STATUS, message)
                putInt(PREF_PROGRESS, 0)
                commitPreferences(this)
            }

            // 3. Envoyer le broadcast de complétion
            val intent = Intent("com.albevo.wave_iptv.UPDATE_COMPLETE")
            intent.putExtra("success", false)
            intent.putExtra("message", message)
            BroadcastHelper.getInstance(this).sendBroadcast(intent)
            val callbacksCopy = ArrayList(callbacks)

            callbacksCopy.forEach { callback ->
                try {
                    callback?.onUpdateComplete(message, false)
                } catch (e: Exception) {
                    Log.w(TAG, "Erreur lors de la notification du callback", e)
                }
            }
            Log.d(TAG, "Mise à jour terminée - Succès: false, Message: $message")

        } catch (e: Exception) {
            Log.e(TAG, "❌ Erreur dans completeUpdate", e)
            try {
                isUpdating = false
                val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
                commitPreferences(prefs.edit().putBoolean(PREF_IS_UPDATING, false))
                broadcastUpdateStatus(0, getString(R.string.update_error_finalization))
            } catch (ex: Exception) {
                Log.e(TAG, "❌ Erreur critique dans completeUpdate", ex)
            }
        }
    }

    /**
     * getInt and getString throw JSONException when stream_id or name is missing. The stream URL
     * becomes "" when it cannot be built. The added date falls back to last_modified when
     * DateUtils gives 0.
     */
    fun buildChannelEntity(channelJson: JSONObject, userId: Long, playlistId: Long, groupId: Long?, originalOrder: Int): ChaineTVEntity {
        val channel = ChaineTVEntity()
        channel.id=(channelJson.getInt("stream_id"))
        channel.userId=(userId)
        channel.playlistId=(playlistId)
        channel.nom = channelJson.getString("name")

        try {
            val streamId = channelJson.getInt("stream_id")
            val streamUrl = apiClient!!.buildLiveStreamUrl(streamId)
          channel.urlStream=(streamUrl)
        } catch (e: Exception) {
            channel.urlStream=("")
        }

        channel.logoUrl = channelJson.optString("stream_icon", "")
        channel.tvgId = channelJson.optString("epg_channel_id", "")
        channel.categoryId = channelJson.optString("category_id", "")
        channel.groupId=(groupId)
        channel.tvArchive=(channelJson.optInt("tv_archive", 0))
        channel.tvArchiveDuration=(channelJson.optInt("tv_archive_duration", 0))
        val addedDate = DateUtils.toUnixSeconds(channelJson.optString("added", ""))
        channel.dateAjout=((if (addedDate == 0) DateUtils.toUnixSeconds(channelJson.optString("last_modified", "")) else addedDate).toLong())
        channel.tvgId = channelJson.optString("epg_channel_id", "")
        channel.groupe=(null)
        channel.groupId=(groupId)
        channel.originalOrder = originalOrder
        Log.v(TAG, "Chaine créée (UpdateService): id=${channel.id}, nom=${channel.nom}, userId=${channel.userId}, playlistId=${channel.playlistId}, groupId=${channel.groupId}, originalOrder=${channel.originalOrder}")
        return channel
    }

    @Throws(JSONException::class)
    fun buildFilmEntity(filmJson: JSONObject, userId: Long, playlistId: Long, groupId: Long?): FilmEntity {
        val film = FilmEntity()
        film.id=(filmJson.getInt("stream_id"))
        film.userId=(userId)
        film.playlistId=(playlistId)
        film.nom= (filmJson.getString("name"))
        film.description=(filmJson.optString("description", ""))
        try {
            film.urlStream=(apiClient!!.buildVodStreamUrl(filmJson.getInt("stream_id")))
        } catch (e: Exception) {
            film.urlStream=("")
        }
        film.logoUrl= (filmJson.optString("stream_icon", ""))
        film.note=(filmJson.optString("rating", "0"))
        film.categoryId= (filmJson.optString("category_id", ""))
        val group = groupId?.let { database!!.getGroupDao().findById(it) }
        if (group != null) {
            film.groupOrder=(group.getOrder())
        } else {
            film.groupOrder=(9999)
        }
        val addedDate = DateUtils.toUnixSeconds(filmJson.optString("added", ""))
        film.dateAjout=((if (addedDate == 0) DateUtils.toUnixSeconds(filmJson.optString("last_modified", "")) else addedDate).toLong())
        film.extension=(filmJson.optString("container_extension", ""))
        film.groupId=(groupId)
        return film
    }

    @Throws(JSONException::class)
    fun buildSerieEntity(serieJson: JSONObject, userId: Long, playlistId: Long, groupId: Long?): SerieEntity {
        val serie = SerieEntity()
        serie.seriesId=(serieJson.getInt("series_id"))
        serie.userId=(userId)
        serie.playlistId=(playlistId)
        serie.title= (serieJson.getString("name"))
        serie.originalTitle= (serieJson.getString("name"))
        serie.description=(serieJson.optString("plot", ""))
        serie.posterUrl=(serieJson.optString("cover", ""))

        // Générer l'URL de la série
        if (serieJson.has("series_id")) {
            try {
                val seriesId = serieJson.getInt("series_id")
                @SuppressLint("DefaultLocale") val seriesUrl = String.format(
                    "%s/series/%s/%s/%d.%s",
                   apiClient!!.baseUrl,
                    apiClient!!.username,
                    apiClient!!.password,
                    seriesId,
                    "mp4"
                )
                serie.streamUrl=(seriesUrl)
            } catch (e: Exception) {
                serie.streamUrl=("")
            }
        } else {
            serie.streamUrl=("")
        }

        serie.categoryId=(serieJson.optString("category_id", ""))

        // Get group order
        val group = groupId?.let { database!!.getGroupDao().findById(it) }
        if (group != null) {
            serie.groupOrder=(group.getOrder())
        } else {
            serie.groupOrder=(9999)
        }

        serie.rating=(serieJson.optString("rating", "0"))
        serie.releaseDate=(serieJson.optString("releaseDate", ""))
        serie.cast=(serieJson.optString("cast", ""))
        serie.director=(serieJson.optString("director", ""))
        serie.genre=(serieJson.optString("genre", ""))
        val lastModified = DateUtils.toUnixSeconds(serieJson.optString("last_modified", ""))
        // Series prefer last_modified and fall back to added, the reverse of films and channels.
        serie.updatedAt=((if (lastModified == 0) DateUtils.toUnixSeconds(serieJson.optString("added", "")) else lastModified).toLong())
        serie.trailerUrl=(serieJson.optString("youtube_trailer", ""))

        // Handle backdrop_path array (can be empty)
        val backdropArray = serieJson.optJSONArray("backdrop_path")
        // Only the first backdrop is kept; an empty or missing array leaves backdropUrl null until
        // the defaults below.
        if (backdropArray != null && backdropArray.length() > 0) {
            serie.backdropUrl=(backdropArray.getString(0))
        }

        serie.groupId=(groupId)

        // Remplacer les valeurs null par des chaînes vides
        if (serie.title == null) serie.title= ("")
        if (serie.originalTitle == null) serie.originalTitle=(serie.title)
        if (serie.description == null) serie.description=("")
        if (serie.posterUrl == null) serie.posterUrl=("")
        if (serie.streamUrl == null) serie.streamUrl=("")
        if (serie.rating == null) serie.rating=("")
        if (serie.backdropUrl == null) serie.backdropUrl=("")
        if (serie.trailerUrl == null) serie.trailerUrl=("")
        if (serie.categoryId == null) serie.categoryId=("")
        if (serie.genre == null) serie.genre=("")
        if (serie.releaseDate == null) serie.releaseDate=( "")
        if (serie.cast == null) serie.cast=(  "")
        if (serie.director == null) serie.director=(  "")
        if (serie.language == null) serie.language=(  "")

        // Gérer la catégorie
        val category = serie.getCategory()
        // The category from getCategory, or "Autres" when it is null.
        serie.group=(category ?: "Autres")
        return serie
    }

    fun buildNotification(title: String): Notification {
        val intent = Intent(this, MainActivity2::class.java)
        // Tapping the notification opens MainActivity2; the pending intent is immutable.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        builder.setContentTitle(getString(R.string.update_service_title))
        builder.setContentText(title)
        builder.setSmallIcon(R.drawable.ic_sync)
        builder.setContentIntent(pendingIntent)
        return builder.build()
    }

    /**
     * Empties the shared caches, then blocks the calling thread 500 ms. It runs at the end of
     * performUpdate and in onDestroy.
     */
    fun clearCaches() {
        try {
            // Vider tous les caches
            cache.clear()
            channelIds.clear()
            filmIds.clear()
            pendingSeries.clear()
            tempCache.clear()
            categoryMap.clear()
            channelCache.clear()

            // Attendre un peu pour stabiliser
            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }

        } catch (e: Exception) {

        }
    }

    /**
     * Streams the guide into destFile in up to three attempts. A stop or a non-network error is
     * rethrown at once; network-looking errors are retried after 400 ms, then 800 ms.
     */
    fun downloadEpg(
        destFile: File,
        service: UpdateService,
        reload: Boolean,
        epgUrl: String?
    ) {
        val maxAttempts = 3
        var attempt = 1
        var lastException: IOException? = null

        while (attempt <= maxAttempts) {
            if (!shouldContinueUpdate()) {
                throw InterruptedIOException("EPG download cancelled")
            }

            try {
                val client = openEpgStream(epgUrl, reload)
                    ?: throw IOException("Flux EPG null")

                var totalBytesDownloaded: Long = 0
                // Compression layers are unwrapped before writing, so the file holds the plain XML
                // that the parser reads.
                client .use { rawStream ->
                        val inputStream =   NetworkUtils.unwrapGzipLayers(rawStream,TAG)
                        inputStream.use {
                        BufferedInputStream(inputStream, 65536).use { bufferedInput ->
                        FileOutputStream(destFile, false).use { fileOutputStream ->
                            BufferedOutputStream(fileOutputStream, 65536).use { bufferedOutput ->
                                val buffer = ByteArray(16384)
                                var lastProgressTime = SystemClock.elapsedRealtime()
                                var bytesRead: Int
                                while (bufferedInput.read(buffer).also { bytesRead = it } != -1) {
                                    if (!shouldContinueUpdate()) {
                                        throw InterruptedIOException("EPG download cancelled")
                                    }
                                    bufferedOutput.write(buffer, 0, bytesRead)
                                    totalBytesDownloaded += bytesRead.toLong()
                                    val now = SystemClock.elapsedRealtime()
                                    // About every 500 ms: 5,500,000 bytes show as 5 MB, since
                                    // whole MiB are shown.
                                    if (now - lastProgressTime > 500) {
                                        val downloadedMB = (totalBytesDownloaded / (1024 * 1024)).toInt()
                                            broadcastUpdateStatus(
                                                82,
                                                service.getString(
                                                    R.string.update_epg_download_progress,
                                                    downloadedMB
                                                )
                                            )
                                            ManualUpdateState.waitWhileManualUpdateActive()
                                        lastProgressTime = now
                                    }
                                }
                                bufferedOutput.flush()
                            }
                        }
                        }
                        }
                    }
                val finalSizeMB = Math.max(1, totalBytesDownloaded / (1024 * 1024))
                Log.d(TAG, "📥 Téléchargement EPG complet en $finalSizeMB MB")
                return
            } catch (e: Exception) {
                // Anything that is not an IOException is wrapped, so callers only ever see
                // IOException.
                val ioException = if (e is IOException) e else IOException(e)
                lastException = ioException
                // SocketTimeoutException hérite d'InterruptedIOException mais reste une erreur réseau à réessayer
                val cancelled = ioException is InterruptedIOException && ioException !is SocketTimeoutException
                if (cancelled || attempt >= maxAttempts || !shouldContinueUpdate()) {
                    throw ioException
                }
                // Retried: socket errors, timeouts, early end of stream, or a message containing
                // "reset", "closed", "timeout" or "connection".
                val shouldRetry =
                    ioException is SocketException ||
                        ioException is SocketTimeoutException ||
                        ioException is EOFException ||
                        (ioException.message?.lowercase()?.let { msg ->
                            msg.contains("reset") ||
                                msg.contains("closed") ||
                                msg.contains("timeout") ||
                                msg.contains("connection")
                        } == true)
                if (!shouldRetry) {
                    throw ioException
                }
                Log.w(
                    TAG,
                    "⚠️ EPG download attempt $attempt/$maxAttempts failed (${ioException.javaClass.simpleName}): ${ioException.message}"
                )
                try {
                    // The wait grows with the attempt: 400 ms after the first failure, 800 ms
                    // after the second.
                    Thread.sleep(attempt * 400L)
                } catch (interrupted: InterruptedException) {
                    Thread.currentThread().interrupt()
                    throw IOException("Download retry interrupted", interrupted)
                }
                attempt++
            }
        }
        lastException?.let { throw it }
        throw IOException("EPG download failed unexpectedly")
    }

    /**
     * Reopens when the field is null. When a ready check fails it reopens once, and if the check
     * still fails it clears the field and reopens again. Errors end in one last cleared reopen
     * whose failure is ignored.
     */
    fun ensureDatabaseOpen() {
        try {
            // Si la base pointe encore sur une ancienne instance fermée, on force une réouverture
            if (this.database == null) {
                reopenDatabase()
            } else if (!isDatabaseReady()) {
                reopenDatabase()
                // Double vérification: si toujours pas prêt, forcer une réinitialisation complète
                if (!isDatabaseReady()) {
                    this.database = null
                    reopenDatabase()
                }
            }
        } catch (e: Exception) {
            Log.e(
                "UpdateService",
                "❌ Erreur lors de la vérification/réouverture de la base de données",
                e
            )
            // Dernier recours: réinitialisation forcée
            try {
                this.database = null
                reopenDatabase()
            } catch (_: Exception) {
                // Ignorer l'erreur finale
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Applies the preferred language, creates the low-importance notification channel, and enters
     * the foreground at once. It then reopens the database, replaces the executor, seeds default
     * content choices, reloads the stored state and reschedules the daily job when it is enabled.
     */
    override fun onCreate() {
        super.onCreate()
        // Initialiser la langue à partir des préférences
        val lang = LanguageUtils.getPreferredLanguage(this)
        if ("sys_def" != lang) {
            val locale = Locale(lang)
            Locale.setDefault(locale)
            val res = getResources()
            val config = Configuration(res.getConfiguration())
            config.setLocale(locale)
            config.setLayoutDirection(Locale.ENGLISH)
            res.updateConfiguration(config, res.getDisplayMetrics())
        }

        // Créer le canal de notification
        val channel = NotificationChannel(
            "update_service_channel",
            getString(R.string.update_service_channel_name),
            NotificationManager.IMPORTANCE_LOW
        )
        channel.setDescription(getString(R.string.update_service_channel_desc))
        val nm = getSystemService<NotificationManager?>(NotificationManager::class.java)
        if (nm != null) {
            nm.createNotificationChannel(channel)
        }

        // Afficher la notification de base
        showNotification(getString(R.string.update_service_ready), false)

        // reopenDatabase queues its task on the old executor and waits up to 5 seconds, before
        // that executor is shut down and replaced.
        try {
            // Ouvrir la base de données
            reopenDatabase()
            executor.shutdown()
            executor = Executors.newSingleThreadExecutor()


            // Charger l’état sauvegardé
            val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
            // Defaults are written once, when "update_films" has never been stored.
            if (!prefs.contains("update_films")) {
                val editor = prefs.edit()
                editor.putBoolean("update_films", true)
                editor.putBoolean("update_series", true)
                editor.putBoolean("update_channels", true)
                editor.putBoolean("update_epg", true)
                commitPreferences(editor)
            }

            this.isUpdating = prefs.getBoolean("is_updating", false)
            this.lastStatus = prefs.getString("last_update_status", "") ?: ""
            this.lastProgress = prefs.getInt("last_update_progress", 0)

            // Configurer la mise à jour automatique avec WorkManager
            val autoUpdate = prefs.getBoolean("auto_update", false)
            // scheduleAutoUpdate uses REPLACE, so each service creation restarts the daily timer.
            if (autoUpdate) {
                scheduleAutoUpdate(this, false)
                Log.d("UpdateService", "Mise à jour automatique programmée avec WorkManager")
            }
        } catch (e: Exception) {
        }
    }

    /**
     * An automatic run still updating is left alone: executors, database and state stay as they
     * are. In any other case with no automatic run flagged, state is cleared and each pool gets
     * one second before shutdownNow interrupts its threads.
     */
    override fun onDestroy() {
        Log.d("UpdateService", "onDestroy() appelé")

        // Nettoyer le flag foreground
        if (isForeground) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            isForeground = false
        }

        // Vérifier si une mise à jour automatique est en cours
        val prefs = getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
        val isAutoUpdateInProgress = prefs.getBoolean("is_auto_update_in_progress", false)

        // Ne pas interrompre une mise à jour automatique en cours
        if (isAutoUpdateInProgress && this.isUpdating) {
            Log.w(
                "UpdateService",
                "⚠️ onDestroy() appelé pendant une mise à jour automatique - Ne pas interrompre"
            )
            super.onDestroy()
            return
        }

        // Réinitialiser l'état de mise à jour si ce n'est pas une mise à jour automatique
        if (!isAutoUpdateInProgress) {
            setUpdatingState(false)
            stopRequested = true
        }

        // ✅ Arrêter tous les executors de manière fiable seulement si ce n'est pas une mise à jour auto
        if (!isAutoUpdateInProgress) {
            try {
                // Arrêter le pool de téléchargement
                if (workerExecutor != null) {
                    workerExecutor.shutdown()
                    if (!workerExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                        workerExecutor.shutdownNow()
                    }
                }

                // Arrêter le pool de batch
                if (batchExecutor != null) {
                    batchExecutor.shutdown()
                    if (!batchExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                        batchExecutor.shutdownNow()
                    }
                }

                // Arrêter l'executor principal
                if (executor != null) {
                    executor.shutdown()
                    if (!executor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                        executor.shutdownNow()
                    }
                }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        } else {
            Log.d("UpdateService", "Mise à jour automatique en cours - Les executors restent actifs")
        }

        // Nettoyer les ressources seulement si ce n'est pas une mise à jour auto
        if (!isAutoUpdateInProgress) {
            clearCaches()
            if (database != null) {
                // This block only logs; the database is not closed here, and the field is simply
                // set to null below.
                synchronized(AppDatabase::class.java as Any) {
                    Log.d(
                        "AppDatabase",
                        "Libération de l'instance de service (sans fermeture)"
                    )
                }
                val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
                editor.putBoolean("db_in_use_by_service", false)
                commitPreferences(editor)
            }
            this.database = null
        } else {
            Log.d(
                "UpdateService",
                "Mise à jour automatique en cours - Base de données et ressources conservées"
            )
        }

        super.onDestroy()
    }

    /**
     * Routes the start actions. Auto and manual requests set the mode flag and queue UpdateTask2
     * kinds 0 and 1 on the single-thread executor. A stop calls cancelUpdate, and a bind
     * preparation forces startForeground. START_STICKY makes the system restart the service with a
     * null intent, which is handled at the end.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            val action = intent.getAction()
            if ("START_AUTO_UPDATE" == action) {
                showNotification(getString(R.string.update_notification_auto_progress), false)
                val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
                // The synchronous commit stores the flag before the task starts, so performUpdate
                // reads automatic mode and syncs all four types.
                editor.putBoolean("is_auto_update_in_progress", true)
                commitPreferences(editor)
                Log.d(
                    "UpdateService",
                    "🤖 Démarrage d'une mise à jour AUTOMATIQUE - tous les contenus seront mis à jour"
                )
                executor.execute(UpdateTask2(this, 0))
            } else if ("com.albevo.wave_iptv.UPDATE_ACTION" == action) {
                Log.d(
                    "UpdateService",
                    "onStartCommand: Reçu une demande de mise à jour manuelle via le nouveau système."
                )
                val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()

                showNotification(getString(R.string.update_starting), false)

                editor.putBoolean("is_auto_update_in_progress", false)
                Log.d(
                    "UpdateService",
                    "👤 Démarrage d'une mise à jour MANUELLE - respecter les choix utilisateur"
                )

                // Extraire les options depuis l'intent
                editor.putBoolean("update_films", intent.getBooleanExtra("update_films", true))
                editor.putBoolean("update_series", intent.getBooleanExtra("update_series", true))
                editor.putBoolean(
                    "update_channels",
                    intent.getBooleanExtra("update_channels", true)
                )
                editor.putBoolean("update_epg", intent.getBooleanExtra("update_epg", true))
                editor.putBoolean("keep_favorites", intent.getBooleanExtra("keep_favorites", true))
                commitPreferences(editor)

                Log.d(
                    "UpdateService",
                    "onStartCommand: Options de mise à jour sauvegardées depuis l'intent."
                )


                // Lancer la mise à jour manuelle immédiate via WorkManager
                scheduleAutoUpdate(getApplicationContext(), true)
                executor.execute(UpdateTask2(this, 1))
            } else if ("com.albevo.wave_iptv.STOP_UPDATE" == action) {
                Log.d("UpdateService", "onStartCommand: Reçu une demande d'arrêt de mise à jour.")
                cancelUpdate()
            } else if ("com.albevo.wave_iptv.ACTION_PREPARE_BIND" == action) {
                Log.d(
                    "UpdateService",
                    "onStartCommand: Préparation au rattachement - forcer startForeground"
                )
                showNotification(getString(R.string.update_service_ready), true)
            } else {
                showNotification(getString(R.string.update_service_ready), false)
                Log.d(
                    "UpdateService",
                    "onStartCommand: Action inconnue ou absente, maintien du service en foreground."
                )
            }
        } else {
            showNotification(getString(R.string.update_service_ready), false)
            Log.w(
                "UpdateService",
                "onStartCommand: Intent null reçu, notification foreground réactivée."
            )
        }
        return START_STICKY
    }

    /**
     * When the app's task is removed, a running update keeps its status and progress stored;
     * otherwise the flag is cleared and an empty 0% status is sent.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Forcer l’état de mise à jour dans les préférences avant de détruire la tâche
        if (isUpdating) {
            val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
            editor.putBoolean("is_updating", true)
            editor.putString("last_update_status", lastStatus)
            editor.putInt("last_update_progress", lastProgress)
            commitPreferences(editor)
        } else {
            val editor = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).edit()
            editor.putBoolean("is_updating", false)
            commitPreferences(editor)
            broadcastUpdateStatus(0, "")
        }

        super.onTaskRemoved(rootIntent)
    }

    /**
     * Uses notification id 1001. startForeground runs when forced or not yet in the foreground;
     * otherwise the existing notification's text is replaced. Failures are only logged.
     */
    fun showNotification(text: String, useForeground: Boolean) {
        try {
            val builder = buildNotification(text)
            if (useForeground || !isForeground) {
                startForeground(1001, builder)
                isForeground = true
            } else {
                // Mettre à jour la notification existante
                val notificationManager =
                    getSystemService<NotificationManager?>(NotificationManager::class.java)
                if (notificationManager != null) {
                    notificationManager.notify(1001, builder)
                }
            }
        } catch (e: Exception) {
            Log.w("UpdateService", "Erreur lors de la mise à jour de la notification foreground", e)
        }
    }

    /**
     * Fetches the whole film list in one request and feeds it to processFilmEntries in lots of
     * batchSize: 2,500 films with a batch size of 1,000 make lots of 1,000, 1,000 and 500. The
     * list length goes on as indicatorCap and batchSize as localBatchSize. It reports 20% at the
     * end and returns false on a null list, a stop or an exception.
     */
    fun downloadFilmsFallback(
        existingFilms: HashMap<String, String>,
        currentCategories: Map<Int, String>,
        allExistingFilms: HashMap<String, GroupEntity>,
        allProcessedFilmIds: HashSet<String>,
        allProcessedSourceIds: HashSet<Int>,
        filmsToInsert: ArrayList<FilmEntity>,
        filmsToUpdate: ArrayList<FilmEntity>,
        seenFilmIds: ArrayList<ContentHashEntity>,
        insertedCounter: IntArray,
        updatedCounter: IntArray,
        skippedCounter: IntArray,
        counters: IntArray,
        batchSize: Int,
        database: AppDatabase,
        contentHashDao: ContentHashDao,
        updateService: UpdateService,
        syncStartTime: Long,
        lastSyncTime: Long
    ): Boolean {
        try {
            val films = apiClient!!.getVodStreams().get() as JSONArray?
            if (films == null) {
                Log.e("UpdateService", "[Films] Fallback get_vod_streams a retourné null")
                return false
            }
            val total = films.length()
            // Only the initial capacity is capped at 1,000; a lot still grows to batchSize before
            // it is handed on.
            val batch = ArrayList<JSONObject>(Math.max(1, Math.min(batchSize, 1000)))
            for (i in 0..<total) {
                if (!shouldContinueUpdate()) return false
                val filmJson = films.getJSONObject(i)
                batch.add(filmJson)
                if (batch.size >= batchSize) {
                    if (!processFilmEntries(
                            batch, existingFilms, currentCategories,
                            allExistingFilms, allProcessedFilmIds, allProcessedSourceIds,
                            filmsToInsert, filmsToUpdate, seenFilmIds,
                            insertedCounter, updatedCounter, skippedCounter,
                            counters, total, batchSize,
                            database, contentHashDao, updateService,
                            syncStartTime, lastSyncTime
                        )
                    ) {
                        return false
                    }
                    batch.clear()
                }
            }
            if (!batch.isEmpty() && !processFilmEntries(
                    batch, existingFilms, currentCategories,
                    allExistingFilms, allProcessedFilmIds, allProcessedSourceIds,
                    filmsToInsert, filmsToUpdate, seenFilmIds,
                    insertedCounter, updatedCounter, skippedCounter,
                    counters, total, batchSize,
                    database, contentHashDao, updateService,
                    syncStartTime, lastSyncTime
                )
            ) {
                return false
            }
            reportContentProgress("films", 20, counters[0], updateService!!.getString(R.string.update_downloading_films), if (total > 0) total else -1)
            return true
        } catch (e: Exception) {
            Log.e("UpdateService", "[Films] Fallback get_vod_streams a échoué", e)
            return false
        }
    }

    /**
     * Same lot flow as downloadFilmsFallback for the series list, using processSeriesEntries and
     * reporting 40% at the end.
     */
    fun downloadSeriesFallback(
        existingSeries: HashMap<String, String>,
        currentCategories: Map<Int, String>,
        allExistingSeries: HashMap<String, GroupEntity>,
        allProcessedSeriesIds: HashSet<String>,
        allProcessedSourceIds: HashSet<Int>,
        seriesToInsert: ArrayList<SerieEntity>,
        seriesToUpdate: ArrayList<SerieEntity>,
        seenSeriesIds: ArrayList<ContentHashEntity>,
        insertedCounter: IntArray,
        updatedCounter: IntArray,
        skippedCounter: IntArray,
        counters: IntArray,
        batchSize: Int,
        database: AppDatabase,
        contentHashDao: ContentHashDao,
        updateService: UpdateService,
        syncStartTime: Long,
        lastSyncTime: Long
    ): Boolean {
        try {
            val series = apiClient!!.getSeries().get() as JSONArray?
            if (series == null) {
                Log.e("UpdateService", "[Séries] Fallback get_series a retourné null")
                return false
            }
            val total = series.length()
            val batch = ArrayList<JSONObject>(Math.max(1, Math.min(batchSize, 1000)))
            for (i in 0..<total) {
                if (!shouldContinueUpdate()) return false
                val seriesJson = series.getJSONObject(i)
                batch.add(seriesJson)
                if (batch.size >= batchSize) {
                    if (!processSeriesEntries(
                            batch, existingSeries, currentCategories,
                            allExistingSeries, allProcessedSeriesIds, allProcessedSourceIds,
                            seriesToInsert, seriesToUpdate, seenSeriesIds,
                            insertedCounter, updatedCounter, skippedCounter,
                            counters, total, batchSize,
                            database, contentHashDao, updateService,
                            syncStartTime, lastSyncTime
                        )
                    ) {
                        return false
                    }
                    batch.clear()
                }
            }
            if (!batch.isEmpty() && !processSeriesEntries(
                    batch, existingSeries, currentCategories,
                    allExistingSeries, allProcessedSeriesIds, allProcessedSourceIds,
                    seriesToInsert, seriesToUpdate, seenSeriesIds,
                    insertedCounter, updatedCounter, skippedCounter,
                    counters, total, batchSize,
                    database, contentHashDao, updateService,
                    syncStartTime, lastSyncTime
                )
            ) {
                return false
            }
            reportContentProgress("series", 40, counters[0], updateService!!.getString(R.string.update_series_analysis), if (total > 0) total else -1)
            return true
        } catch (e: Exception) {
            Log.e("UpdateService", "[Séries] Fallback get_series a échoué", e)
            return false
        }
    }

    /**
     * Queues ViewActionTask kind 17 on the single-thread executor and waits up to 5 seconds. A
     * rejected submit, an interrupt or a timeout is ignored, so callers check the database field
     * afterwards.
     */
    fun reopenDatabase() {
        try {
            val latch = CountDownLatch(1)
            executor.submit(ViewActionTask(this, latch, 17))
            latch.await(5, TimeUnit.SECONDS) // ✅ avec timeout de sécurité
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * Removes nulls and entries failing shouldKeepEpgEntry from the given list itself, then
     * inserts the rest. It returns the number of entries kept, not rows written by the database; a
     * stop or an empty list returns 0 with no write.
     */
    fun saveEpgEntries(epgEntities: ArrayList<EPGEntity?>): Int {
        if (!shouldContinueUpdate()) return 0
        if (epgEntities.isEmpty()) return 0
        var written = 0
        val it = epgEntities.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (e == null || !shouldKeepEpgEntry(e)) {
                it.remove()
            } else {
                written++
            }
        }
        if (written == 0) return 0
        val isManualUpdate = ManualUpdateState.manualUpdateActive.get()

        val epgDb = database
        IptvUtils.insertEpgPrograms(epgDb, epgEntities, epgEnabled, isManualUpdate)
        ManualUpdateState.waitWhileManualUpdateActive()
        return written
    }

    fun isDatabaseReady(): Boolean {
        if (this.database == null) return false
        try {
            // Vérifier que la base répond à une requête légère
            this.database!!.query("SELECT 1", null)
            return true
        } catch (e: Exception) {
            // La réouverture se fait dans ensureDatabaseOpen
            return false
        }
    }

    /**
     * Ouvre un flux EPG soit en HTTP, soit via l'API.
     * En HTTP, repli sur la pile classique puis de HTTPS vers HTTP.
     */
    @Throws(IOException::class)
    fun openEpgStream(rawUrl: String?, pickedFromUrl: Boolean): InputStream? {
        if (pickedFromUrl) {
            if (TextUtils.isEmpty(rawUrl)) throw IOException("EPG URL vide")

            val primaryUrl = rawUrl
            if (TextUtils.isEmpty(primaryUrl)) {
                throw IOException("Empty EPG URL")
            }

            var lastHttp2Error: IOException? = null
            var currentUrl: String? = primaryUrl
            var attempts = 0
            while (attempts <= 1) {
                try {
                    // 1) HTTP/2 stack
                    return NetworkUtils.fetchBody(currentUrl!!)
                } catch (io: IOException) {
                    Log.w(
                        "UpdateService",
                        "HTTP/2 EPG stream failed, trying legacy stack for $currentUrl",
                        io
                    )
                }

                try {
                    // 2) Pile réseau classique
                    return NetworkUtils.openStream(currentUrl!!, 15000, 30000, true)
                } catch (legacy: IOException) {
                    lastHttp2Error = legacy
                    if (attempts == 0 && currentUrl!!.lowercase(Locale.ROOT).startsWith("https://")) {
                        val downgraded = UrlUtils.downgradeToHttp(currentUrl)
                        if (!TextUtils.equals(downgraded, currentUrl)) {
                            Log.d(
                                "UpdateService",
                                "Fallback HTTPS→HTTP pour EPG: ${UrlUtils.maskCredentials(currentUrl)} -> ${UrlUtils.maskCredentials(downgraded)}"
                            )
                            currentUrl = downgraded
                            attempts++
                            continue
                        }
                    }
                }

                break
            }
            if (lastHttp2Error != null) throw lastHttp2Error
            return null
        } else {
            // Source API
            if (apiClient != null) {
                // The API stream request blocks until it returns.
                return apiClient!!.getEpgStream().get() as InputStream?
            }
            throw IOException("Aucune source EPG disponible")
        }
    }

    /**
     * Broadcast receiver pour les mises à jour automatiques quotidiennes.
     */
    class UpdateReceiver : BroadcastReceiver() {

        /**
         * Acts only on START_AUTO_UPDATE while "auto_update" is on. It takes a partial wake lock
         * for up to 30 minutes, starts the service with the same action and schedules the next
         * day's run.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if ("START_AUTO_UPDATE" != intent.action) return

            val prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("auto_update", false)) return

            prefs.getBoolean("is_updating", false)

            try {
                if (wakeLock == null) {
                    val powerManager =
                        context.getSystemService(Context.POWER_SERVICE) as PowerManager?
                    if (powerManager != null) {
                        wakeLock = powerManager.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK,
                            "IPTV:UpdateWakeLock"
                        )
                        // Not reference-counted, so one release frees it however often it was
                        // acquired; the timeout releases it on its own after 30 minutes.
                        wakeLock!!.setReferenceCounted(false)
                    }
                }
                if (wakeLock != null && !wakeLock!!.isHeld) {
                    wakeLock!!.acquire(30 * 60 * 1000L /*30 minutes*/)
                    Log.d("UpdateReceiver", "WakeLock acquis pour 30 minutes")
                }

                val service = Intent(context, UpdateService::class.java)
                service.setAction("START_AUTO_UPDATE")
                context.startService(service)

                // Reprogramme la MAJ pour le lendemain
                scheduleTomorrowUpdate(context)
            } catch (_: Exception) {
                // The wake lock is freed only when something above throws.
                releaseWakeLock()
            }
        }

        private fun scheduleTomorrowUpdate(context: Context) {
            try {
                // forceTomorrow is false; scheduleAutoUpdate with REPLACE then restarts the daily
                // job from the stored time.
                scheduleAutoUpdate(context, false)
                Log.d(
                    "UpdateReceiver",
                    "✅ Prochaine mise à jour RE-programmée avec WorkManager"
                )
            } catch (e: Exception) {
                Log.e(
                    "UpdateReceiver",
                    "❌ Erreur lors de la reprogrammation avec WorkManager",
                    e
                )
            }
        }

        companion object {
            private const val TAG = "UpdateReceiver"
            /**
             * One wake lock shared by every receiver instance in the process.
             */
            private var wakeLock: PowerManager.WakeLock? = null
            private fun releaseWakeLock() {
                if (wakeLock != null) {
                    try {
                        if (wakeLock!!.isHeld) wakeLock!!.release()
                    } catch (_: Exception) {
                    } finally {
                        wakeLock = null
                    }
                }
            }
        }
    }

    /**
     * Updates an M3U playlist of the session's current user. Automatic runs sync every type;
     * M3uPlaylistUpdater imports films, series and channels from the playlist's server URL, and
     * the guide update follows when it is selected. A missing user, database, playlist or URL
     * aborts the run, but a failed import just returns false.
     */
    fun performM3uUpdate(): Boolean {
        userId = SessionManager2.getInstance(applicationContext).currentUserId()
        playlistId = SessionManager2.getInstance(applicationContext).currentPlaylistId()
        if (userId != -1L && playlistId != -1L) {
            ensureDatabaseOpen()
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
            val filters = ImportTargets(syncFilms, syncSeries, syncChannels)
            val success = booleanArrayOf(true)
            // success is a one-element array shared with the ObjectHolder; the import fails when
            // runUpdate returns false or the array holds false.
            val parsed = updater.runUpdate(serverUrl, filters, ObjectHolder(this, success, 10))
            if (!parsed || !success[0]) {
                return false
            }

            // The guide update is skipped, and true returned, when the guide is not selected or a
            // stop was requested.
            return if (!syncEpg || !shouldContinueUpdate()) true else this.updateEpgOptimized()
        } else {
            abortUpdate(getString(R.string.update_error_user_playlist))
            return false
        }
    }

    /** The M3U update's progress (ObjectHolder kind 10): broadcast and shown like the Xtream steps. */
    fun updateProgress(progress: Int, status: String?) {
        broadcastUpdateStatus(progress, status ?: "")
    }

    /**
     * The inverse of shouldContinueUpdate.
     */
    fun isCancelled(): Boolean = !shouldContinueUpdate()
}



/**
 * Mutable counters that all start at 0; nothing here synchronizes access to them.
 */
class UpdateState {
    // Compteurs
    var categories = 0
    var channels = 0
    var films = 0
    var series = 0
    var totalChannels = 0
    var totalFilms = 0
    var totalSeries = 0

}

/**
 * Wraps a ReentrantLock and a separate flag. unlock and reset must run on the thread holding the
 * lock, since ReentrantLock throws IllegalMonitorStateException otherwise.
 */
object UpdateMutex {
    private val lock = ReentrantLock()
     val  isUpdating = AtomicBoolean(false)

    /**
     * Waits up to the timeout and returns false when the lock stays taken.
     */
    fun tryLock(timeout: Long, unit: TimeUnit): Boolean {
        return lock.tryLock(timeout, unit)
    }

    fun unlock() {
        lock.unlock()
    }

    /**
     * Clears the flag and releases one hold of the lock.
     */
    fun reset() {
        isUpdating.set(false)
        lock.unlock()
    }
}

object MemoryMonitor {
    private var lastLogTime: Long = 0L

    /**
     * Checks the heap at most once every 10 seconds and warns above 85% of the maximum: 450 MB
     * used of 512 MB is over 435.2 MB, so it warns. The window restarts even when no warning is
     * logged.
     */
    fun logIfNeeded() {
        val now = System.currentTimeMillis()
        if (now - lastLogTime > 10000) {
            val runtime = Runtime.getRuntime()
            val usedMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
            val maxMB = runtime.maxMemory() / (1024 * 1024)

            if (usedMB > maxMB * 0.85) {
                Log.w("MemoryMonitor", "⚠️ MÉMOIRE CRITIQUE: $usedMB/$maxMB MB")
            }

            lastLogTime = now
        }
    }
}
