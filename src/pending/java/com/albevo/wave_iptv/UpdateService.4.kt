package com.albevo.wave_iptv

import android.app.Service
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import api.XtreamClient
import broadcast.BroadcastHelper
import com.myapp.wave.R
import com.albevo.wave_iptv.dao.PlaylistDao
import com.albevo.wave_iptv.entity.PlaylistEntity
import app.data.SessionManager2
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import ui.UpdateServiceHelper
import app.update.EpgProgressHandler
import app.iptv.util.EpgTimeUtils
import app.iptv.util.IptvUtils
import app.iptv.util.ManualUpdateState
import app.iptv.util.TrafficCounters
import app.iptv.util.UpdateMode
import app.iptv.util.UpdateStateGuard
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

class UpdateService : Service() {

    companion object {
        private const val TAG = "UpdateService"
    }


    @Volatile var database: AppDatabase? = null
    var apiClient: XtreamClient? = null
    val serviceHelper = UpdateServiceHelper(this)

    val workerExecutor: ExecutorService = Executors.newFixedThreadPool(3)
    val batchExecutor: ExecutorService = Executors.newFixedThreadPool(2)
    val channelIds = HashSet<Int>()
    val pendingSeries = HashSet<String>()
    lateinit var channelCache: HashMap<String, Int>
    var accountId: Long = 0
    var playlistId: Long = 0
    var lastCacheCleanup = 0L
    var isForeground = false
    var isUpdating = false
    @Volatile
    var epgEnabled = false

    /**
     * Refreshes the TV guide: takes the run lock, prepares the staging table, downloads and
     * parses the guide, saves it in batches and then cleans up.
     */
    fun updateEpgOptimized():Boolean {
        val trafficCounters = TrafficCounters()
        TrafficCounters.setInstance(trafficCounters)

        val autoInProgress =
            getSharedPreferences("IPTVPrefs", MODE_PRIVATE)
                .getBoolean("is_auto_update_in_progress", false)
        val requiredMode = if (autoInProgress) UpdateMode.AUTO else UpdateMode.MANUAL
        val currentMode = UpdateStateGuard.updateState.get()
        var lockAcquired = false

        // The caller already owns the lock in the same mode. lockAcquired stays false, so the
        // finally block leaves releasing it to that owner.
        if (currentMode == requiredMode) {
            Log.d(TAG, "updateEPGOptimized: run lock already held by $requiredMode")
        } else {
            if (currentMode != UpdateMode.NONE) {
                // Only a manual run may take over from an auto run. It asks the auto work to stop,
                // then polls every 100 ms for up to 15 s to get the lock. Any other owner makes
                // this run give up at once.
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
            // Set only when this call took the lock itself. The finally block then releases it
            // with the same mode.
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
            // Staging is used only when the playlist exists. Rows are written to a fresh staging
            // table and replace the live guide only when promoted.
            if (epgEnabled && database != null && playlistId > -1L) {
                IptvUtils.recreateEpgStagingTable(database)
                stagingActive = true
            }

            broadcastUpdateStatus(80, getString(R.string.update_epg_preparation))
            Log.d(TAG, "\u23f3 Début de la mise à jour ULTRA-OPTIMISÉE du guide TV")

            var batchSize = IptvUtils.getEpgBatchSize(this)
            val manualUpdate = ManualUpdateState.manualUpdateActive.get()
            if (manualUpdate && batchSize > 0) {
                // Manual runs use smaller batches, with a floor of 1,800. For example, 4,000
                // becomes 3,000, while 2,000 gives 1,500 and is raised to 1,800. A size of 0 or
                // less is left unchanged.
                val reduced = (batchSize * 0.75f).toInt()
                batchSize = max(1_800, reduced)
            }
            // Calcul des bornes temporelles à partir de maintenant
            val startThreshold = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7L)
            val endThreshold = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7L)
            broadcastUpdateStatus(80, getString(R.string.update_epg_cleanup))
            cleanupEpg()
            var playlistIdl = -1L
            // Falls back to the session's current playlist when the field is 0 or negative. Any
            // failure yields -1, which suppresses the start and end broadcasts.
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
                // Marks the guide as updating. The finally block sends the matching end notice for
                // the same id, even on failure.
                broadcastEpgUpdate(playlistIdl, true)
                playlistNotified = true
            }
            broadcastUpdateStatus(81, getString(R.string.update_epg_downloading))
            Log.d(TAG, "\ud83d\udce5 Début du téléchargement EPG (API ou URL custom)...")

            val playlistDao: PlaylistDao = database!!.getPlaylistDao()
            val playlist: PlaylistEntity? = playlistDao.getPlaylistById(playlistId)
            val customEpgUrl: String? = playlist?.epgUrl?.trim { it <= ' ' }?.takeIf { it.isNotEmpty() }

            // Returning here still runs the finally block, which releases the lock and ends the
            // playlist notice.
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
                File.createTempFile("epg_", ".xml", cacheDir)
            } catch (e: IOException) {
                Log.e(TAG, "\u274c Impossible de créer le fichier temporaire EPG", e)
                return false
            }
            tempFile = epgFile
            val downloadStart = SystemClock.elapsedRealtime()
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
                factory.isNamespaceAware = true
                val localParser = factory.newPullParser()
                try {
                    localParser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true)
                } catch (e: XmlPullParserException) {
                    // Relaxed mode is optional; parsing goes on without it
                }
                localParser.setInput(InputStreamReader(stream, "UTF-8"))

                var currentBatch = ArrayList<EPGEntity>(batchSize)
                // Held in an array so the background save task can add to it.
                val insertedCount = intArrayOf(0)
                val cleanedCount = AtomicInteger(0)
                val remainingTasks = AtomicInteger(0)
                var lastMemoryCheck = System.currentTimeMillis()
                var lastProgressReport = System.currentTimeMillis()
                var lastChannelReport = System.currentTimeMillis()
                var allEntries = 0
                var discardedOld = 0
                var discardedFuture = 0
                var channelCount = 0
                var tvSeen = false
                var programmeSeen = false

                var currentEpg: EPGEntity? = null

                var event = localParser.eventType
                parseLoop@ while (event != XmlPullParser.END_DOCUMENT) {
                    if (!shouldContinueUpdate2()) break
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
                                if (channelCount == 1 || channelCount % 250 == 0 || now - lastChannelReport > 1500L) {
                                    lastChannelReport = now
                                    reportEpgProgress(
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
                                val startTs = parseEpgTime(startStr)
                                val endTs = parseEpgTime(endStr)
                                // Only programmes overlapping the window from 7 days back to 7
                                // days ahead are kept. A programme that ended before the window
                                // counts as old; any other rejected programme counts as future.
                                if (endTs < startThreshold || startTs > endThreshold) {
                                    if (endTs < startThreshold) discardedOld += 1 else discardedFuture += 1
                                    // Skip the whole element; its end tag is handled on the next pass
                                    var depth = 1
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
                                    channelId = localParser.getAttributeValue(null, "channel")
                                    startTime = EpgTimeUtils.normalizeTimestamp(startStr)
                                    stopTime = EpgTimeUtils.normalizeTimestamp(endStr)
                                    playlistId = this@UpdateService.playlistId
                                    isExpired = false
                                    // Whole minutes, rounded toward zero. For example, a 90-minute
                                    // slot is 5,400,000 ms / 60,000 = 90.
                                    durationMinutes = ((endTs - startTs) / 60000L).toInt()
                                }
                            } else if (currentEpg != null) {
                                // title and desc are read only while a programme is open. Channel
                                // display names and other tags are ignored.
                                when (tagName) {
                                    "title" -> currentEpg?.title = readParserText(localParser, "title", cleanedCount)
                                    "desc" -> currentEpg?.description = readParserText(localParser, "desc", cleanedCount) ?: ""
                                }
                            }
                        } else if (event == XmlPullParser.END_TAG) {
                            val entry = currentEpg
                            if (tagName == "programme" && entry != null) {
                                if (entry.isValid && shouldKeepEpgEntry(entry)) {
                                    currentBatch.add(entry)
                                    allEntries += 1
                                }
                                currentEpg = null

                                val now = System.currentTimeMillis()
                                // The check runs every 5,000 kept entries or every 30 s.
                                // 1.048576E06 is bytes per MiB (1024 × 1024). Above 80% of the
                                // maximum heap the parser pauses 50 ms.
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
                                    // Maps progress onto 85..100, one point per 16,000 programmes,
                                    // capped at 240,000. For example, 80,000 entries give 80,000 /
                                    // 16,000 + 85 = 90.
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
                                    reportEpgProgress("epg", percent, count, message, -1)
                                }

                                if (currentBatch.size >= batchSize) {
                                    // The batch is copied before clearing because the worker
                                    // thread keeps using its list while this thread refills
                                    // currentBatch.
                                    val batchCopy = ArrayList(currentBatch)
                                    currentBatch.clear()
                                    // Only one batch is saved at a time
                                    while (remainingTasks.get() >= 1 && shouldContinueUpdate2()) {
                                        Thread.sleep(20L)
                                        ManualUpdateState.heartbeat()
                                    }
                                    if (!shouldContinueUpdate2()) break@parseLoop
                                    remainingTasks.incrementAndGet()
                                    batchExecutor.submit(Runnable {
                                        try {
                                            val inserted = saveEpgEntries(batchCopy)
                                            if (inserted > 0) {
                                                insertedCount[0] += inserted
                                            }
                                        } finally {
                                            // Decremented in finally so a failing save still frees
                                            // the slot; otherwise the wait loops above would spin
                                            // until cancelled.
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
                    // Recovery for a broken element. From a start tag, nextTag() jumps to the next
                    // tag. Otherwise one plain next() moves past the fault. An exception here is
                    // not caught, so it ends the run through the outer catch.
                    if (resync) {
                        if (localParser.eventType == XmlPullParser.START_TAG) {
                            localParser.nextTag()
                        } else {
                            localParser.next()
                        }
                        event = localParser.eventType
                    }
                }

                // The remainder is saved synchronously on this thread. A failure is logged but
                // does not fail the whole run.
                if (currentBatch.isNotEmpty()) {
                    val finalBatch = ArrayList(currentBatch)
                    try {
                        val inserted = saveEpgEntries(finalBatch)
                        if (inserted > 0) {
                            insertedCount[0] += inserted
                        }
                        Log.d(TAG, "[EPG] Lot final inséré avec succès: ${finalBatch.size} programmes")
                    } catch (e: Exception) {
                        Log.e(TAG, "[EPG] \u274c ERREUR CRITIQUE lors de l'insertion du lot final (${finalBatch.size} programmes)", e)
                    }
                }

                reportEpgProgress(
                    "epg",
                    95,
                    insertedCount[0],
                    getString(R.string.update_epg_finalizing),
                    if (allEntries > 0) allEntries else -1
                )
                var lastCommitReport = 0L
                // Waits for the last background batch, reporting at most every 750 ms.
                // Cancellation stops the wait early.
                while (remainingTasks.get() > 0) {
                    if (!shouldContinueUpdate2()) break
                    Thread.sleep(100L)
                    ManualUpdateState.heartbeat()
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastCommitReport <= 750L) continue
                    val pending = max(0, remainingTasks.get())
                    val inserted = insertedCount[0]
                    val total = if (allEntries > 0) allEntries else inserted
                    reportEpgProgress(
                        "epg",
                        96,
                        inserted,
                        getString(R.string.update_epg_committing_batches, inserted, pending),
                        total
                    )
                    lastCommitReport = now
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
                // When no entry was counted while parsing, the inserted count is used as the total
                // for progress.
                if (allEntries <= 0) {
                    allEntries = inserted
                }
                // With staging active, promotion reports its own progress through
                // EpgProgressHandler. Without staging, 99 and 100 are sent directly so the
                // progress bar still completes.
                if (epgEnabled && stagingActive && database != null && playlistId > -1L) {
                    val total = if (allEntries > 0) allEntries else inserted
                    IptvUtils.promoteStagingEpg(
                        database,
                        playlistId,
                        EpgProgressHandler(total, inserted, 2, this, this)
                    )
                    stagingApplied = true
                } else {
                    reportEpgProgress(
                        "epg",
                        99,
                        inserted,
                        getString(R.string.update_epg_finalizing),
                        allEntries
                    )
                    reportEpgProgress(
                        "epg",
                        100,
                        inserted,
                        getString(R.string.update_epg_completed, inserted),
                        allEntries
                    )
                }
            }

            val parseDuration = SystemClock.elapsedRealtime() - parseStart
            recordEpgStats(downloadDuration, parseDuration, trafficCounters.receivedBytes(), trafficCounters.sentBytes())
            Log.d(TAG, "\u2705 updateEPGOptimized() terminé avec succès - retour TRUE")

            try {
                var broadcastPlaylistId = this.playlistId
                if (broadcastPlaylistId <= 0) {
                    broadcastPlaylistId = SessionManager2.getInstance(this).currentPlaylistId()
                }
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

            // Fallback promotion for the case where staging is active but was not applied above.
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

            // Staging that was never promoted is discarded. A failed or cancelled run therefore
            // leaves the live guide as it was.
            if (epgEnabled && stagingActive && !stagingApplied && database != null && playlistId > -1L) {
                IptvUtils.resetEpgStaging(database)
            }

            // The downloaded file is removed on every path. A failed delete is only logged.
            if (tempFile != null && tempFile.exists()) {
                val deleted = tempFile.delete()
                if (!deleted) {
                    Log.w(TAG, "\u26a0\ufe0f Impossible de supprimer le fichier temporaire EPG: ${tempFile.absolutePath}")
                }
            }

            if (playlistNotified && targetPlaylistId > -1L) {
                broadcastEpgUpdate(targetPlaylistId, false)
            }

            // Clears the shared traffic counters so later traffic is not charged to this run.
            TrafficCounters.inst.set(null)
            if (lockAcquired) {
                UpdateStateGuard.resetState(requiredMode)
            }
        }
    }

}
