/*
 * Runs an automatic IPTV update as a WorkManager job and mirrors its progress into
 * SharedPreferences. doWork takes a process-wide AUTO guard, points the session at the target user
 * and playlist, holds Wi-Fi and wake locks, and checks the network. It may downgrade playlist URLs
 * to HTTP, then uses a fresh UpdateEngine to run either films, series and channels in order, or a
 * separate EPG pass. EPG and EPG retries go to unique follow-up jobs named per playlist. onStopped
 * shares the stop flags, engine and locks with doWork, releases the EPG lock and may enqueue a
 * resumption.
 */
package com.albevo.wave_iptv.workers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.util.Log
import androidx.core.content.edit
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.UpdateService
import app.tasks.UpdateEngine
import model.ContentType
import model.SyncOptions
import app.data.SessionManager2
import app.iptv.util.IptvUtils
import app.iptv.util.NetworkUtils
import app.iptv.util.UpdateMode
import app.iptv.util.UpdateStateGuard
import app.iptv.util.UrlUtils
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

/**
 * WorkManager builds a new instance for each run of a request, so anything that must survive from
 * one attempt or follow-up to the next is kept in SharedPreferences, not in these fields.
 */
class UpdateWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    companion object {
        private val TAG = "UpdateWorker"
        /**
         * Auto-release timeout for the wake lock: 120 minutes, that is 7,200,000 ms, passed to
         * acquire so the lock expires even if releaseLocks never runs.
         */
        private val WAKE_LOCK_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(120)

        /**
         * Vérifie qu'une URL est joignable en ouvrant un flux. En cas d'échec, on la marque comme invalide.
         */
        private fun probeUrl(url: String, isEpg: Boolean): Boolean {
            // Succeeds as soon as a stream can be opened, and nothing is read from it. EPG URLs go
            // through NetworkUtils.openStream, playlist URLs through openConnection plus
            // maybeGunzip. Only IOException turns into false, and that includes
            // MalformedURLException from URL(url). Any other exception propagates to the caller,
            // which in normalizeUrls is caught and logged.
            var stream: InputStream? = null
            return try {
                if (isEpg) {
                    stream = NetworkUtils.openStream(url, 8000, 15000, true)
                } else {
                    val conn = NetworkUtils.openConnection(URL(url), 8000, 8000, true)
                    stream = NetworkUtils.maybeGunzip(conn, conn.inputStream)
                }
                true
            } catch (e: IOException) {
                Log.w(TAG, "${if (isEpg) "[EPG]" else "[M3U]"} probe échouée pour $url: ${e.message}")
                false
            } finally {
                // The stream is closed on every path so a probe does not keep a connection open;
                // an error while closing is ignored because the probe result is already decided.
                try { stream?.close() } catch (_: IOException) {}
            }
        }

        private fun resolveUrl(url: String?, isEpg: Boolean): String? {
            if (url.isNullOrEmpty()) return null
            val trimmed = url.trim()
            if (!trimmed.lowercase().startsWith("https://")) return null

            // A working HTTPS URL needs no change, so null is returned here rather than the
            // trimmed URL.
            if (probeUrl(trimmed, isEpg)) return null

            val fallback = UrlUtils.downgradeToHttp(trimmed)
            // The fallback is probed only when downgradeToHttp produced something non-empty and
            // different from the input, so an unchanged URL is not probed a second time.
            if (!fallback.isNullOrEmpty() && fallback != trimmed && probeUrl(fallback, isEpg)) {
                Log.i(TAG, "${if (isEpg) "[EPG]" else "[M3U]"} fallback HTTP validé: ${UrlUtils.maskCredentials(trimmed)} -> ${UrlUtils.maskCredentials(fallback)}")
                return fallback
            }
            return null
        }
    }

    /**
     * Built in doWork before the main try and rebuilt after URL normalization. onStopped reads it
     * to release the EPG lock, decide on a follow-up and shut down its executor.
     */
    private var updateEngine: UpdateEngine? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Stop flag handed to UpdateEngine.runContentUpdate. doWork resets it to false at start,
     * onStopped sets it to true, and runEpgWorker copies stopRequested into it just before the EPG
     * run.
     */
    private val stopped = AtomicBoolean(false)
    @Volatile
    private var epgWorkerId: String? = null
    @Volatile
    private var stopRequested = false
    @Volatile
    private var currentType: ContentType? = null
    /**
     * Target ids resolved in doWork from input data or the session, with -1 meaning unknown; they
     * feed the follow-up input data and the unique follow-up work name.
     */
    private var playlistId: Long = -1L
    private var userId: Long = -1L

    /**
     * WorkManager calls this when the work is cancelled or its constraints stop holding, possibly
     * while doWork is still running on its own thread. The flags it writes are volatile or atomic
     * so that thread sees them.
     */
    override fun onStopped() {
        Log.w(TAG, "🛑 Worker onStopped() appelé - nettoyage en cours...")
        // Both stop flags are set first, before the slower cleanup below, so code reading them in
        // doWork's thread sees the stop as early as possible.
        stopRequested = true
        stopped.set(true)
        updateEngine?.let { engine ->
            val ownerId = engine.getEpgLockOwner()
            // The owner the engine reports is preferred; the captured epgWorkerId is used only
            // when the engine reports none.
            if (ownerId != null) {
                Log.w(TAG, "🔓 Release EPG lock sur annulation: ${ownerId.substring(0, 8)}")
                engine.releaseEpgLock(ownerId)
            } else if (epgWorkerId != null) {
                Log.w(TAG, "🔓 Tentative release EPG lock avec workerId capturé: ${epgWorkerId!!.substring(0, 8)}")
                engine.releaseEpgLock(epgWorkerId!!)
            }
        }
        epgWorkerId = null

        // Enregistrer l'annulation dans les préférences
        applicationContext.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
            .edit()
            .putString("last_update_status", "Mise à jour annulée")
            .putLong("last_cancel_time", System.currentTimeMillis())
            .apply()

        // S'assurer que le flag auto-worker est désactivé quand le Worker s'arrête
        IptvUtils.setAutoWorkerActive(applicationContext, false)

        // Libérer les locks (WakeLock, WifiLock)
        releaseLocks()
        // When the suppress_followup flag in AutoUpdateCoordinator is set, the stop is treated as
        // manual and nothing is rescheduled.
        val suppressFollowUp = applicationContext?.getSharedPreferences("AutoUpdateCoordinator", Context.MODE_PRIVATE)
            ?.getBoolean("suppress_followup", false) == true
        if (suppressFollowUp) {
            Log.i(TAG, "⏸️ Pas de follow-up: annulation manuelle detectée.")
        } else {
            // Si une mise à jour auto était en cours, planifier un rattrapage
            updateEngine?.let { engine ->
                val stillUpdating = engine.isUpdating()
                // Only a run the engine still reports as updating is resumed, 10 s later, with
                // REPLACE, which displaces any pending follow-up of this playlist. EPG resumes in
                // EPG scope; any other type resumes in content scope with that type forced.
                if (stillUpdating) {
                    val typeToFollow = currentType ?: engine.getCurrentContentType()
                    if (typeToFollow == ContentType.EPG) {
                        scheduleFollowUp(
                            ContentType.EPG,
                            WorkScope.EPG,
                            10,
                            "reprise EPG après interruption",
                            ExistingWorkPolicy.REPLACE
                        )
                    } else {
                        scheduleFollowUp(
                            typeToFollow,
                            WorkScope.CONTENT,
                            10,
                            "reprise contenu après interruption",
                            ExistingWorkPolicy.REPLACE
                        )
                    }
                }
            }
        }
        // Executor shutdown and the guard reset come last, after the follow-up decision, which
        // still queries the engine.
        updateEngine?.shutdownExecutor()
        // Réinitialiser le verrou AUTO si un stop survient
        UpdateStateGuard.resetState(UpdateMode.AUTO)
        Log.w(TAG, "🛑 Worker cleanup terminé")
    }

    /**
     * Returns retry when the guard is busy, the network is unusable or a content type asks for it.
     * Returns failure on the retry limit, failed preconditions or errors. Returns success
     * otherwise, including when the remaining work was handed to a follow-up job.
     */
    override fun doWork(): Result {
        // Monter l'état local de stop (utilisé par l'EPG)
        stopped.set(false)
        currentType = null
        stopRequested = false
        // 🔒 VERROU PROCESSUS-WIDE : un seul Worker à la fois
        if (!UpdateStateGuard.tryAcquire(UpdateMode.AUTO)) {
            // The guard was not acquired on this path, so it is left untouched.
            Log.w(TAG, "Another update is already running (${UpdateStateGuard.updateState.get()}), retrying later.")
            return Result.retry()
        }
        val suppressAuto = applicationContext?.getSharedPreferences("AutoUpdateCoordinator", Context.MODE_PRIVATE)
            ?.getBoolean("suppress_followup", false) == true
        // A manual update is in progress. The guard just taken is reset again and
        // UpdateService.requestStop is called. The job then ends as success, so WorkManager does
        // not retry it.
        if (suppressAuto) {
            Log.i(TAG, "🙅 Auto-update supprimée: exécution manuelle en cours, Worker ignoré.")
            UpdateStateGuard.resetState(UpdateMode.AUTO)
            UpdateService.requestStop(applicationContext, true)
            return Result.success()
        }
        // Indiquer qu'un Worker AUTO est actif
        IptvUtils.setAutoWorkerActive(applicationContext, true)
        val sessionManager = SessionManager2.getInstance(applicationContext)
        val previousUserId = sessionManager.getUserId()
        val previousPlaylistId = sessionManager.getPlaylistId()
        var sessionNeedsRestore = false

        // --- Résolution userId / playlistId ---
        val inputUserId = inputData.keyValueMap["user_id"] as? Long ?: previousUserId
        userId = inputUserId
        val inputPlaylistId = inputData.keyValueMap["playlist_id"] as? Long ?: previousPlaylistId
        playlistId = inputPlaylistId

        // A known playlist without a known user takes its owner from the playlist row; on a
        // database error the unresolved userId is kept and the run continues.
        if (playlistId > 0 && userId <= 0) {
            try {
                val db = AppDatabase.getInstance(applicationContext)
                if (db != null) {
                    val playlist = db.getPlaylistDao().getPlaylistById(playlistId)
                    playlist?.let { userId = it.userOwnerId }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Impossible de résoudre l'utilisateur pour la playlist $playlistId", e)
            }
        }

        // Appliquer temporairement le contexte ciblé
        if (userId > 0 && playlistId > 0 &&
            (previousUserId != userId || previousPlaylistId != playlistId)) {
            // The session is switched only when both ids are positive and differ from the current
            // ones. The outer finally switches it back, so normalizeUrls and
            // markAllTypesCompleted, which read the session, act on the target playlist during
            // this run.
            sessionManager.setUserId(userId)
            sessionManager.setPlaylistId(playlistId)
            sessionNeedsRestore =
                previousUserId != userId || previousPlaylistId != playlistId
        }

        // An engine must exist for the stale-state check below; it is replaced again once URLs are
        // normalized.
        updateEngine?.shutdownExecutor()
        updateEngine = UpdateEngine(applicationContext)

        try {
            // --- Paramètres d'exécution (types, follow-up, etc.) ---
            val isFollowUp = inputData.keyValueMap["is_follow_up"] as? Boolean ?: false
            val forcedTypeName = inputData.keyValueMap["forced_content_type"] as? String
            // An unknown enum name is logged and ignored rather than failing the job.
            val forcedContentType: ContentType? = forcedTypeName?.let {
                try {
                    ContentType.valueOf(it)
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG, "⚠️ Type forcé invalide reçu: $it", e)
                    null
                }
            }
            val scopeName = inputData.keyValueMap["work_scope"] as? String
            // A missing or unknown scope name defaults to CONTENT.
            val workScope = scopeName?.let {
                WorkScope.values().firstOrNull { scope ->
                    scope.name == it
                }
            } ?: WorkScope.CONTENT
            // A forced EPG type wins over the scope: forced_content_type=EPG with
            // work_scope=CONTENT still runs the EPG pass.
            val workerScope = when {
                forcedContentType == ContentType.EPG -> WorkScope.EPG
                else -> workScope
            }
            Log.d(
                TAG,
                "📛 Tags Worker: $tags, followUp=$isFollowUp, scope=${workerScope.name}" +
                    (if (forcedContentType != null) ", forcedType=${forcedContentType.name}" else "")
            )
            if (isFollowUp) {
                Log.d(TAG, "🔁 Worker identifié comme reprise planifiée (follow-up)")
            } else {
                Log.d(TAG, "🆕 Worker identifié comme lancement (auto/manuelle)")
                // Si on vient d’un lancement explicite et qu’une update était marquée en cours,
                // on considère que l’état est périmé et on repart propre.
                if (workerScope == WorkScope.CONTENT && updateEngine?.isUpdating() == true) {
                    Log.w(TAG, "⚠️ Mise à jour précédente toujours marquée active - réinitialisation forcée")
                    cancelFollowUp()
                    updateEngine?.restartUpdateCycle()
                }
                // Every fresh launch starts the EPG retry counter from zero.
                clearEpgRetryCount()
            }
            val startTimeMillis = System.currentTimeMillis()
            // runAttemptCount counts earlier Result.retry() runs of this same request and is 0 on
            // the first run; each follow-up is a new request, so its count restarts.
            val attemptCount = runAttemptCount
            if (attemptCount > 0) {
                Log.d(TAG, "🔁 Tentative $attemptCount / 120")
            }
            // This return comes before the inner try, so the guard and the auto-worker flag are
            // reset here by hand. Example: a run with count 121 fails at once; a run with count
            // 120 still starts.
            if (attemptCount > 120) {
                Log.e(TAG, "❌ Limite de retries dépassée ($attemptCount > 120)")
                recordError("Limite de retries atteinte")
                cancelFollowUp()
                IptvUtils.setAutoWorkerActive(applicationContext, false)
                UpdateStateGuard.resetState(UpdateMode.AUTO)
                return Result.failure()
            }

            Log.i(TAG, "🚀 Worker optimisé démarré - CHUNKING PAR TYPE")
            Log.i(TAG, "⏰ Heure: ${SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(Date())}")
            Log.i(TAG, "🆔 Worker ID: $id")
            Log.i(TAG, "⏱️ Timeout par type: 3600s")

            return try {
                // Locks
                wifiLock = acquireWifiLock()
                wakeLock = acquireWakeLock()

                // Préconditions
                if (!checkPreconditions()) {
                    Log.w(TAG, "⚠️ Préconditions non remplies")
                    return Result.failure()
                }
                if (!hasUsableNetwork()) {
                    Log.w(TAG, "📡 Réseau indisponible ou non validé - tentative différée")
                    // The status records a wait for all content because the target type is not
                    // resolved yet; the retry lets WorkManager run the request later.
                    recordNetworkWait(null)
                    return Result.retry()
                }

                // Runs before the new engine is built, so any downgraded URL is already stored in
                // the playlist row when the engine is constructed.
                normalizeUrls()
                updateEngine?.shutdownExecutor()
                val engine = UpdateEngine(applicationContext)
                updateEngine = engine

                engine.cleanupStaleUpdate()

                // A forced type is pushed into the engine so the engine's current type matches
                // what this job runs.
                forcedContentType?.let(engine::overrideContentType)
                var targetType = when (forcedContentType) {
                    null -> engine.getCurrentContentType()
                    else -> forcedContentType
                }
                // An EPG-scoped job always processes EPG, even when the engine's current type is
                // another one.
                if (workerScope == WorkScope.EPG && targetType != ContentType.EPG) {
                    Log.w(
                        TAG,
                        "📌 Worker EPG reçu mais type courant=${targetType} - forçage EPG",
                    )
                    engine.overrideContentType(ContentType.EPG)
                    targetType = ContentType.EPG
                }
                currentType = targetType
                Log.i(TAG, "📋 Type actuel à traiter: ${targetType.key.uppercase()}")

                val prefs = engine.context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
                // All four content types are enabled; only keep_favorites comes from user
                // preferences, with true as the default.
                val options = SyncOptions(
                    films = true,
                    series = true,
                    channels = true,
                    epg = true,
                    keepFavorites = prefs.getBoolean("keep_favorites", true)
                )
                Log.d(TAG, "⚙️ Options: films=${options.films}, series=${options.series}, channels=${options.channels}, epg=${options.epg}")

                // A second network check after URL probing and engine setup, which can take time;
                // this time the status names the target type.
                if (!hasUsableNetwork()) {
                    Log.w(TAG, "📡 Réseau perdu pendant la préparation - nouvelle tentative ultérieure")
                    recordNetworkWait(targetType)
                    return Result.retry()
                }

                // Both runners return the final Result and hand any later stage to a follow-up job
                // instead of looping here.
                when (workerScope) {
                    WorkScope.EPG -> runEpgWorker(options)
                    else -> runContentPipeline(targetType, options)
                }
            } catch (e: Exception) {
                Log.e(TAG, "💥 Erreur critique Worker", e)
                recordError(e.message)
                Result.failure()
            } finally {
                // Runs on every path once the locks were requested, including early returns and
                // exceptions, and undoes the guard taken at the start of doWork.
                releaseLocks()
                updateEngine?.shutdownExecutor()
                currentType = null
                IptvUtils.setAutoWorkerActive(applicationContext, false)
                // 🔓 LIBÉRER LE VERROU PROCESSUS-WIDE
                UpdateStateGuard.resetState(UpdateMode.AUTO)
            }
        } finally {
            // Restores the previous session even when the job returned before reaching the inner
            // try.
            if (sessionNeedsRestore) {
                sessionManager.setUserId(previousUserId)
                sessionManager.setPlaylistId(previousPlaylistId)
            }
        }
    }

    /**
     * Enqueues another UpdateWorker run for the same playlist and user, delayed by delaySeconds
     * and requiring a connected network; nothing is enqueued when the engine no longer reports an
     * update. The unique name is per playlist, shared when the id is not positive, and matches
     * cancelFollowUp. REPLACE drops a pending job of that name. APPEND_OR_REPLACE chains after it,
     * or starts a new chain if it failed or was cancelled.
     */
    private fun scheduleFollowUp(
        contentType: ContentType?,
        scope: WorkScope,
        delaySeconds: Long,
        reason: String,
        policy: ExistingWorkPolicy,
    ) {
        // Non-null assertion: every caller reaches this only after updateEngine has been assigned.
        val engine = updateEngine!!
        if (!engine.isUpdating()) {
            Log.w(TAG, "⏭️ Skip planification: mise à jour déjà terminée ou annulée")
            return
        }

        // Used only in the log line. The job itself carries contentType, and with null no forced
        // type is sent, so the next run asks the engine for its type.
        val effectiveType = contentType ?: engine.getCurrentContentType()

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The backoff criteria apply only if the follow-up run itself returns Result.retry().
        val followUpWork = OneTimeWorkRequestBuilder<UpdateWorker>()
            .setConstraints(constraints)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.SECONDS)
            .addTag("auto_update_followup")
            .addTag("playlist_${playlistId}")
            .setInputData(
                Data.Builder()
                    .putBoolean("is_follow_up", true)
                    .putString("work_scope", scope.name)
                    .putLong("playlist_id", playlistId)
                    .putLong("user_id", userId)
                    .apply {
                        if (contentType != null) {
                            putString("forced_content_type", contentType.name)
                        }
                    }
                    .build()
            )
            .build()

        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            if (playlistId > 0) "auto_update_followup_$playlistId" else "auto_update_followup",
            policy,
            followUpWork
        )

        Log.i(
            TAG,
            "⏭️ Planification follow-up ${scope.name} → ${effectiveType.key.uppercase()} dans ${delaySeconds}s ($reason)"
        )
        Log.d(TAG, "📈 Backoff linéaire plafonné à 7200s (120 retries max)")
    }

    private fun checkPreconditions(): Boolean {
        // Checks the ids held by the engine, not this worker's fields: both must differ from -1.
        // An update already flagged as in progress is allowed and only logged.
        val engine = updateEngine!!
        val userId = engine.userId
        val playlistId = engine.playlistId

        return if (userId != -1L && playlistId != -1L) {
            Log.d("UpdateEngine", "✅ Préconditions OK (scopées worker) - userId=$userId, playlistId=$playlistId")
            if (engine.isUpdating()) {
                Log.d(TAG, "ℹ️ Mise à jour déjà en cours - reprise normale")
            }
            true
        } else {
            Log.w("UpdateEngine", "❌ Aucun utilisateur/playlist ciblé pour cette mise à jour - userId=$userId, playlistId=$playlistId")
            Log.w(TAG, "❌ Échec préconditions UpdateEngine")
            false
        }
    }

    private fun normalizeUrls() {
        // Probes the stored playlist and EPG URLs of the session's playlist, which doWork has
        // pointed at the target, and writes the row back only if at least one URL changed. Any
        // exception is logged and swallowed, so the update goes on with the URLs as stored.
        val ctx = applicationContext
        try {
            val currentPlaylistId = SessionManager2.getInstance(ctx).getPlaylistId()
            if (currentPlaylistId == -1L) return

            val db = AppDatabase.getInstance(ctx) ?: return
            val playlist = db.getPlaylistDao().getPlaylistById(currentPlaylistId) ?: return
            var updated = false

            val resolvedM3u = resolveUrl(playlist.serverUrl, isEpg = false)
            if (resolvedM3u != null) {
                playlist.serverUrl = resolvedM3u
                updated = true
            }

            val resolvedEpg = resolveUrl(playlist.epgUrl, isEpg = true)
            if (resolvedEpg != null) {
                playlist.epgUrl = resolvedEpg
                updated = true
            }

            if (updated) {
                db.getPlaylistDao().updatePlaylist(playlist)
                Log.i(TAG, "🔁 URL playlist normalisées pour l'auto-update (playlistId=$currentPlaylistId)")
            }
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Impossible de normaliser les URL avant la mise à jour auto", e)
        }
    }

    /**
     * Runs FILMS, then SERIES, then CHANNELS inside this job, and hands EPG to a separate
     * EPG-scoped job. Example: started at SERIES, a SUCCESS moves on to CHANNELS; a SUCCESS there
     * gives next = EPG, so an EPG follow-up is enqueued 30 s later and this job succeeds.
     * RETRY_REQUIRED on any type ends with Result.retry(), and the next attempt resolves its start
     * type again in doWork.
     */
    private fun runContentPipeline(startType: ContentType, options: SyncOptions): Result {
        // With EPG as the start type no content type runs here; the job only hands off to the EPG
        // scope or closes the cycle.
        if (startType == ContentType.EPG) {
            Log.i(TAG, "ℹ️ Pipeline contenu déjà terminé - bascule vers EPG")
            if (options.epg) {
                clearEpgRetryCount()
                scheduleFollowUp(
                    ContentType.EPG,
                    WorkScope.EPG,
                    30,
                    "transition vers EPG",
                    ExistingWorkPolicy.APPEND_OR_REPLACE
                )
            } else {
                Log.i(TAG, "ℹ️ Option EPG désactivée - finalisation immédiate")
                markAllTypesCompleted()
                cancelFollowUp()
            }
            return Result.success()
        }

        var type = startType
        while (type != ContentType.EPG) {
            val start = System.currentTimeMillis()
            // Updated for each type so onStopped resumes the type actually running.
            currentType = type

            Log.i(TAG, "🔄 Traitement ${type.key.uppercase()} (bundle contenu)")
            markTypeStarted(type)

            // The shared stopped flag is passed in, so a stop set by onStopped is visible to the
            // running update.
            val typeResult = UpdateTypeResult.of(updateEngine!!.runContentUpdate(type, options, stopped))
            val elapsed = System.currentTimeMillis() - start

            when (typeResult) {
                UpdateTypeResult.Status.SUCCESS -> {
                    // Any type outside the three content types maps to null, which ends the cycle
                    // as complete.
                    val next = when (type) {
                        ContentType.FILMS -> ContentType.SERIES
                        ContentType.SERIES -> ContentType.CHANNELS
                        ContentType.CHANNELS -> ContentType.EPG
                        else -> null
                    }

                    Log.i(TAG, "✅ ${type.key.uppercase()} terminé → ${next?.key?.uppercase() ?: "(fin)"}")
                    markTypeCompleted(type)
                    recordTypeProgress(type)

                    if (next == null) {
                        Log.i(TAG, "🎉 Tous les contenus terminés par pipeline contenu")
                        markAllTypesCompleted()
                        cancelFollowUp()
                        return Result.success()
                    }
                    // EPG never runs inline here. It gets its own job 30 s later with
                    // APPEND_OR_REPLACE, queued behind any pending follow-up of the same name, and
                    // the retry counter is cleared first so its limit starts at zero.
                    if (next == ContentType.EPG) {
                        if (options.epg) {
                            clearEpgRetryCount()
                            scheduleFollowUp(
                                ContentType.EPG,
                                WorkScope.EPG,
                                30,
                                "bundle terminé",
                                ExistingWorkPolicy.APPEND_OR_REPLACE
                            )
                        } else {
                            Log.i(TAG, "ℹ️ EPG désactivé - mise à jour complète")
                            markAllTypesCompleted()
                            cancelFollowUp()
                        }
                        return Result.success()
                    }
                    type = next
                    continue
                }

                // The engine can report the whole cycle as finished, which ends the job without
                // running the remaining types.
                UpdateTypeResult.Status.COMPLETED -> {
                    Log.i(TAG, "🎉 Mise à jour complète signalée depuis UpdateEngine (bundle contenu)")
                    markAllTypesCompleted()
                    cancelFollowUp()
                    return Result.success()
                }

                UpdateTypeResult.Status.RETRY_REQUIRED -> {
                    Log.w(TAG, "⚠️ ${type.key.uppercase()} en échec - retry (${elapsed / 1000}s)")
                    recordRetry(type)
                    // With a count of 120 (the 121st run) this returns failure instead of
                    // retrying; doWork's start check uses > 120, so this limit is the one reached
                    // first.
                    if (runAttemptCount >= 120) {
                        Log.e(TAG, "❌ Limite de retries atteinte pour ${type.key}")
                        recordError("Retry max atteint sur ${type.key}")
                        cancelFollowUp()
                        return Result.failure()
                    }
                    return Result.retry()
                }

                else -> {
                    // Any other status is a critical error: pending follow-ups are cancelled and
                    // the job fails without a retry.
                    Log.e(TAG, "❌ Erreur critique sur ${type.key.uppercase()}")
                    recordError("Erreur critique sur ${type.key}")
                    cancelFollowUp()
                    return Result.failure()
                }
            }
        }

        Log.i(TAG, "ℹ️ Aucun contenu à traiter - succès silencieux")
        return Result.success()
    }

    /**
     * Runs the EPG pass in its own job. A failed attempt does not use Result.retry(). Instead, a
     * new follow-up is enqueued and this job ends as success. The attempt number lives in
     * UpdateWorkerState preferences because each follow-up is a new request whose runAttemptCount
     * restarts at 0.
     */
    private fun runEpgWorker(options: SyncOptions): Result {
        if (!options.epg) {
            Log.i(TAG, "ℹ️ EPG désactivé via options - finalisation directe")
            clearEpgRetryCount()
            markAllTypesCompleted()
            cancelFollowUp()
            return Result.success()
        }

        val type = ContentType.EPG
        currentType = type
        Log.i(TAG, "🔄 Traitement EPG (worker dédié)")
        markTypeStarted(type)
        // Copies a stop already requested before this point into the flag the engine receives.
        stopped.set(stopRequested)

        val typeResult = UpdateTypeResult.of(updateEngine!!.runContentUpdate(type, options, stopped))
        // Captured after the run so onStopped can still release the EPG lock when the engine no
        // longer reports an owner.
        epgWorkerId = updateEngine!!.getEpgLockOwner()
        epgWorkerId?.let {
            // substring(0, 8) throws for ids shorter than eight characters; the catch then logs
            // only the length.
            try {
                Log.d(TAG, "📋 EPG workerId capturé: ${it.substring(0, 8)}")
            } catch (_: Exception) {
                Log.d(TAG, "📋 EPG workerId capturé (long=${it.length})")
            }
        }

        when (typeResult) {
            UpdateTypeResult.Status.SUCCESS, UpdateTypeResult.Status.COMPLETED -> {
                Log.i(TAG, "🎉 EPG terminé avec succès")
                clearEpgRetryCount()
                markTypeCompleted(ContentType.EPG)
                recordTypeProgress(ContentType.EPG)
                markAllTypesCompleted()
                cancelFollowUp()
                epgWorkerId = null
                return Result.success()
            }

            UpdateTypeResult.Status.RETRY_REQUIRED -> {
                Log.w(TAG, "⚠️ EPG en échec - retry")
                recordRetry(type)
                val prefs = applicationContext.getSharedPreferences("UpdateWorkerState", Context.MODE_PRIVATE)
                // The counter survives across jobs and is cleared on success, on final failure, on
                // fresh launches and when the content pipeline hands over to EPG.
                val attempt = prefs.getInt("epg_retry_count", 0) + 1
                prefs.edit().putInt("epg_retry_count", attempt).apply()

                // The 51st consecutive failed EPG attempt ends the cycle with failure.
                if (attempt > 50) {
                    Log.e(TAG, "❌ Limite de reprises EPG atteinte ($attempt)")
                    recordError("Retry max atteint sur EPG")
                    cancelFollowUp()
                    clearEpgRetryCount()
                    return Result.failure()
                }

                // The delay grows by 10 s per attempt and is capped at 180 s: attempt 1 waits 10
                // s, attempt 2 waits 20 s, attempt 7 waits 70 s, and attempt 18 or later waits 180
                // s.
                val delaySeconds = if (attempt == 1) 10L else min(attempt * 10L, 180L)
                // If the engine no longer reports an update, scheduleFollowUp skips the enqueue
                // and EPG is not retried.
                scheduleFollowUp(
                    ContentType.EPG,
                    WorkScope.EPG,
                    delaySeconds,
                    "retry EPG (tentative $attempt)",
                    ExistingWorkPolicy.APPEND_OR_REPLACE
                )
                Log.i(TAG, "⏭️ Reprise EPG auto planifiée (tentative $attempt)")
                // Success, so WorkManager does not retry this request as well as running the
                // follow-up.
                return Result.success()
            }

            else -> {
                Log.e(TAG, "❌ Erreur critique pendant l'EPG")
                recordError("Erreur critique sur EPG")
                cancelFollowUp()
                clearEpgRetryCount()
                return Result.failure()
            }
        }
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off. It is not reference-counted,
     * so the single release in releaseLocks frees it, and the timeout frees it if that release
     * never happens. Returns null when the service is missing or acquire throws; the update then
     * runs without the lock.
     */
    private fun acquireWakeLock(): PowerManager.WakeLock? {
        return try {
            val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            powerManager?.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "WaveIPTV:UpdateWakeLock"
            )?.apply {
                setReferenceCounted(false)
                acquire(WAKE_LOCK_TIMEOUT_MS)
                Log.d(TAG, "🔒 WakeLock acquis (${WAKE_LOCK_TIMEOUT_MS / 60000} min)")
            }
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Impossible d'acquérir le WakeLock", e)
            null
        }
    }

    /**
     * A high-performance Wi-Fi lock held until releaseLocks, with no timeout; failures return null
     * and do not stop the update.
     */
    private fun acquireWifiLock(): WifiManager.WifiLock? {
        return try {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            wifiManager?.createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "WaveIPTV:UpdateWifiLock"
            )?.apply {
                setReferenceCounted(false)
                acquire()
                Log.d(TAG, "🔒 WifiLock acquis")
            }
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Impossible d'acquérir le WifiLock", e)
            null
        }
    }

    /**
     * Requires the active network to offer Internet and to be either validated or not flagged as a
     * captive portal. Example: Internet, not validated, no captive-portal flag gives true;
     * Internet, not validated, captive portal gives false. A missing service, active network or
     * capability set counts as unusable.
     */
    private fun hasUsableNetwork(): Boolean {
        val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false

        val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Réseau validé, ou au moins pas derrière un portail captif
        val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ||
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)

        return hasInternet && isValidated
    }

    /**
     * Called from both doWork's finally and onStopped. The isHeld check and the nulled fields make
     * a second call do nothing. Release errors are logged rather than thrown, so the second lock
     * is still released.
     */
    private fun releaseLocks() {
        wifiLock?.let {
            if (it.isHeld) {
                try {
                    it.release()
                    Log.d(TAG, "🔓 WifiLock relâché")
                } catch (e: Exception) {
                    Log.w(TAG, "⚠️ Erreur lors du release WifiLock", e)
                }
            }
        }
        wifiLock = null

        wakeLock?.let {
            if (it.isHeld) {
                try {
                    it.release()
                    Log.d(TAG, "🔓 WakeLock relâché")
                } catch (e: Exception) {
                    Log.w(TAG, "⚠️ Erreur lors du release WakeLock", e)
                }
            }
        }
        wakeLock = null
    }

    /**
     * Writes the in-progress status into IPTVPrefs; update_start_time is rewritten for each type,
     * so it marks the start of the current type, not of the cycle.
     */
    private fun markTypeStarted(type: ContentType) {
        applicationContext.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
            .edit()
            // On marque les DEUX flags (is_updating ET is_auto_update_in_progress)
            .putBoolean("is_updating", true)
            .putBoolean("is_auto_update_in_progress", true)
            .putString("current_update_type", type.key)
            .putString("last_update_status", "Mise à jour ${type.key} en cours...")
            .putLong("update_start_time", System.currentTimeMillis())
            .apply()
    }

    /**
     * Per-type keys use the lower-cased enum name, such as completed_films for FILMS, while the
     * status text uses type.key.
     */
    private fun markTypeCompleted(type: ContentType) {
        applicationContext.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("completed_${type.name.lowercase()}", true)
            .putLong("completed_time_${type.name.lowercase()}", System.currentTimeMillis())
            .putString("last_update_status", "${type.key} terminé avec succès")
            .apply()
        Log.d(TAG, "✅ ${type.key.uppercase()} marqué comme terminé")
    }

    /**
     * Closes a whole cycle. It clears both in-progress flags, the current type and the start time,
     * then sets progress to 100 and writes a final status.
     */
    private fun markAllTypesCompleted() {
        Log.i(TAG, "🎉 markAllTypesCompleted() APPELÉ - Début nettoyage état global")

        val context = applicationContext
        val prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)

        // 🔍 Log état avant modification
        val wasUpdating = prefs.getBoolean("is_updating", false)
        val oldStatus = prefs.getString("last_update_status", "")
        val oldProgress = prefs.getInt("last_update_progress", 0)
        Log.d(TAG, "🔍 AVANT: is_updating=$wasUpdating, status='$oldStatus', progress=$oldProgress")

        // Réinitialisation complète de l'état global
        val nowMillis = System.currentTimeMillis()

        // commit = true writes synchronously, so the values are persisted before the job returns
        // and the read-back below sees them.
        prefs.edit(commit = true) {
            putBoolean("is_updating", false)
            putBoolean("is_auto_update_in_progress", false)
            remove("current_update_type")
            remove("update_start_time")
            putLong("last_update_check", nowMillis)
            putString("last_update_status", "Mise à jour automatique terminée (4 types)")
            putInt("last_update_progress", 100)
        }

        // 🔍 Log état après modification
        Log.d(TAG, "🔍 CHANGEMENTS: is_updating=false, status='Mise à jour automatique terminée (4 types)', progress=100")
        Log.d(TAG, "🔍 SharedPreferences commit() effectué")

        // 🔍 Vérification après commit
        val nowUpdating = prefs.getBoolean("is_updating", false)
        val newStatus = prefs.getString("last_update_status", "")
        val newProgress = prefs.getInt("last_update_progress", 0)
        Log.d(TAG, "🔍 APRÈS: is_updating=$nowUpdating, status='$newStatus', progress=$newProgress")

        Log.i(TAG, "🧹 État global marqué comme terminé - 4 types traités")

        try {
            // Uses the session's playlist, which during doWork is the target playlist because the
            // session is restored only in doWork's outer finally. The !! throws when no database
            // instance is returned, and the catch logs that.
            val playlistId = SessionManager2.getInstance(context).getPlaylistId().takeIf { it != -1L }
            if (playlistId != null) {
                AppDatabase.getInstance(context)!!.getPlaylistDao().updateLastUpdateDate(playlistId, Date())
                Log.d(TAG, "📅 Dernière mise à jour playlist (auto) mise à jour")
            }
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Impossible de mettre à jour la date de dernière mise à jour (auto)", e)
        }
    }

    /**
     * Progress here is per type: 100 means the type just finished, not the whole cycle.
     */
    private fun recordTypeProgress(type: ContentType) {
        // Mettre à jour la progression après la fin de chaque type
        applicationContext.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
            .edit()
            .putInt("last_update_progress", 100) // Type terminé = 100% de sa propre progression
            .putString("last_update_status", "${type.key}: 100%")
            .putLong("last_update_time", System.currentTimeMillis())
            .apply()
    }

    /**
     * Writes only the status text and a per-type retry timestamp; the in-progress flags stay set.
     */
    private fun recordRetry(type: ContentType) {
        applicationContext.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
            .edit()
            .putString("last_update_status", "Retry ${type.key}...")
            .putLong("retry_time_${type.name.lowercase()}", System.currentTimeMillis())
            .apply()
    }

    /**
     * Ends the cycle in the status record: both flags are cleared, progress goes back to 0, and
     * the message is put after "Erreur: ". A null message shows as the text null.
     */
    private fun recordError(message: String?) {
        applicationContext.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
            .edit()
            // Marquer explicitement qu'il n'y a plus de mise à jour
            .putBoolean("is_updating", false)
            .putBoolean("is_auto_update_in_progress", false)
            .remove("update_start_time")
            .putString("last_update_status", "Erreur: $message")
            .putInt("last_update_progress", 0) // Remettre à 0 car erreur
            .putLong("last_error_time", System.currentTimeMillis())
            .apply()
    }

    /**
     * is_updating goes false while is_auto_update_in_progress stays true, which records an auto
     * update waiting for the network rather than running. With a null type the target is the
     * generic text "contenus".
     */
    private fun recordNetworkWait(type: ContentType?) {
        val prefs = applicationContext.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
        val target = type?.key ?: "contenus"
        val statusMessage = "Connexion réseau indisponible - nouvelle tentative pour $target"

        prefs.edit()
            .putBoolean("is_updating", false)
            .putBoolean("is_auto_update_in_progress", true)
            .putString("current_update_type", target)
            .putString("last_update_status", statusMessage)
            .putInt("last_update_progress", 0)
            .putLong("last_update_time", System.currentTimeMillis())
            .apply()
    }

    /**
     * Removes the key only when it is present, so no write happens when there is nothing to clear.
     */
    private fun clearEpgRetryCount() {
        val prefs = applicationContext.getSharedPreferences("UpdateWorkerState", Context.MODE_PRIVATE)
        if (prefs.contains("epg_retry_count")) {
            prefs.edit().remove("epg_retry_count").apply()
        }
    }

    /**
     * Cancels every unfinished job under this playlist's unique follow-up name except the current
     * one, so a follow-up run calling this does not cancel itself. get() blocks until WorkManager
     * answers, which happens on the worker's background thread.
     */
    private fun cancelFollowUp() {
        val workManager = WorkManager.getInstance(applicationContext)
        workManager
            .getWorkInfosForUniqueWork(
                // Même nom unique que dans scheduleFollowUp
                if (playlistId > 0) "auto_update_followup_$playlistId" else "auto_update_followup"
            ).get()
            .filter { it.id != id && !it.state.isFinished }
            .forEach { workManager.cancelWorkById(it.id) }
    }
}
