/*
 * Runs a periodic background backup through WorkManager: schedule replaces the unique
 * auto_backup_work job, and each run loads the backup selection and then creates the backup.
 */
package com.albevo.wave_iptv.workers

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.iptv.util.IptvUtils
import java.util.concurrent.TimeUnit

open class BackupWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    companion object {
        fun schedule(context: Context, enabled: Boolean, intervalHours: Long) {
            val wm = WorkManager.getInstance(context)
            // Cancelling first means a call with enabled false simply leaves no job queued.
            wm.cancelUniqueWork("auto_backup_work")

            if (!enabled) return
            // Intervals below a day are raised: 6 hours becomes 24, and 48 stays 48.
            val safeInterval = maxOf(24L, intervalHours)

            val request = PeriodicWorkRequest.Builder(
                BackupWorker::class.java,
                safeInterval,
                TimeUnit.HOURS
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(true)
                        .build()
                )
                .addTag("auto_backup_work")
                .build()

            // Enqueuing under the same unique name keeps at most one backup job.
            wm.enqueueUniquePeriodicWork(
                "auto_backup_work",
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }
    }

    final override fun doWork(): Result {
        return try {
            val ctx = applicationContext

            // ✅ 1. Charger la sélection de backup
            IptvUtils.loadBackupSelection(ctx)

            // ✅ 2. Créer le backup
            IptvUtils.createBackup(ctx)

            // ⚠️ IMPORTANT : PAS DE RESTAURATION ICI

            Result.success()

        } catch (e: Exception) {
            Log.e("BackupWorker", "Backup failed", e)
            // Any exception asks WorkManager to run the work again later under its backoff policy
            // instead of marking it failed.
            Result.retry()
        }
    }
}
