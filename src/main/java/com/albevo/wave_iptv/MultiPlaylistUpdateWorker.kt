/*
 * Schedules one daily background update for each playlist the user has enabled, each at its own
 * stored hour and minute. runMultiPlaylistUpdate first cancels the single-schedule work and all
 * earlier per-playlist requests. It then reads the active user's playlists from the database and
 * each playlist's settings from IPTVPrefs. Each enabled playlist gets a uniquely named periodic
 * UpdateWorker request, and the request's input data carries that playlist's id and owner id.
 * Errors are logged and never thrown to the caller.
 */
package com.albevo.wave_iptv

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.data.SessionManager2
import com.albevo.wave_iptv.entity.PlaylistEntity
import com.albevo.wave_iptv.workers.UpdateWorker
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit

/**
 * Multi-playlist auto-update (the settings' "every checked playlist" mode): one daily periodic
 * UpdateWorker per checked playlist, at its own hour. Was kind 9 of the merged runnable g_2.
 */
object MultiPlaylistUpdateWorker {
    @JvmStatic
    fun runMultiPlaylistUpdate(context: Context, forceTomorrow: Boolean) {
        try {
            val workManager = WorkManager.getInstance(context)
            // Both earlier schedules are cleared first, so a playlist unchecked since the last run
            // keeps no request and the single-schedule work does not run alongside these.
            workManager.cancelUniqueWork("auto_update_work") 
            workManager.cancelAllWorkByTag("auto_update_multi") 
            val db = AppDatabase.getInstance(context)
            if (db == null) {
                Log.w("UpdateService", "scheduleMultiAutoUpdates: DB indisponible")
                return
            }
            val currentUserId = SessionManager2.getInstance(context).getActiveUserId()
            val allPlaylists = db.getPlaylistDao().getPlaylistsByUser(currentUserId)
            if (allPlaylists.isEmpty()) {
                Log.w("UpdateService", "scheduleMultiAutoUpdates: aucune playlist pour l'utilisateur $currentUserId")
                return
            }
            val prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
            val now = Calendar.getInstance()
            var anyScheduled = false
            for (playlist in allPlaylists.filterIsInstance<PlaylistEntity>()) {
                val pid = playlist.playlistId
                // A playlist with no stored flag counts as unchecked and is skipped; one with no
                // stored time defaults to 04:00.
                val isEnabled = prefs.getBoolean("auto_update_multi_enabled_$pid", false)
                if (!isEnabled) continue
                val hour = prefs.getInt("auto_update_multi_hour_$pid", 4)
                val minute = prefs.getInt("auto_update_multi_minute_$pid", 0)
                // Out-of-range stored values are clamped, so an hour of 25 becomes 23 and a minute
                // of -5 becomes 0.
                val safeHour = Math.min(23, Math.max(0, hour))
                val safeMinute = Math.min(59, Math.max(0, minute))
                val target = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, safeHour)
                    set(Calendar.MINUTE, safeMinute)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                    // Example: at 10:00 with a 04:00 setting, today's 04:00 has passed, so the
                    // first run is tomorrow at 04:00 with a delay of 18 h. forceTomorrow moves
                    // even a later time today to tomorrow.
                    if (timeInMillis <= now.timeInMillis || forceTomorrow) {
                        add(Calendar.DAY_OF_YEAR, 1)
                    }
                }
                val delay = target.timeInMillis - now.timeInMillis
                val contentUriTriggers = LinkedHashSet<Nothing>().toSet()
                // The request only runs while a network is connected.
                val constraints = Constraints(NetworkType.CONNECTED, false, false, false, false, -1L, -1L, contentUriTriggers)
                val values = HashMap<String, Any>()
                values["playlist_id"] = pid
                values["user_id"] = playlist.userOwnerId
                val inputData = Data.Builder().putAll(values).build()
                val requestBuilder = PeriodicWorkRequest.Builder(UpdateWorker::class.java, 24L, TimeUnit.HOURS)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.SECONDS)
                    .setConstraints(constraints)
                    .addTag("auto_update_multi")
                    .addTag("playlist_$pid")
                requestBuilder.setInputData(inputData)
                val request = requestBuilder.build()
                // Because each unique name includes the playlist id, a rerun replaces that
                // playlist's request instead of adding a second one.
                workManager.enqueueUniquePeriodicWork("auto_update_work_playlist_$pid", ExistingPeriodicWorkPolicy.REPLACE, request)
                android.util.Log.d("UpdateService", "✅ Auto-update multi programmée pour playlist ${playlist.name} ($pid) à ${java.text.SimpleDateFormat("HH:mm dd/MM").format(target.time)}")
                anyScheduled = true
            }
            // When no playlist is enabled, nothing stays scheduled under the multi tag.
            if (!anyScheduled) {
                android.util.Log.w("UpdateService", "scheduleMultiAutoUpdates: aucune playlist cochée - annulation")
                workManager.cancelAllWorkByTag("auto_update_multi")
            }
        } catch (e: Exception) {
            // An exception stops scheduling for the remaining playlists, but requests already
            // enqueued are kept.
            android.util.Log.e("UpdateService", "Erreur lors de la programmation multi-playlists", e)
        }
    }
}
