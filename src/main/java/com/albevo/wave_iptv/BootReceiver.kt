/*
 * Reschedules the automatic update job and the automatic backup job after the device boots, using
 * settings read from the "IPTVPrefs" shared preferences. When auto update is on, it works out the
 * next occurrence of the configured hour and minute. It then enqueues a 24-hour periodic
 * UpdateWorker, first run delayed until that moment, under a fixed unique name. It also stores
 * that time and broadcasts it. When auto update is off, it cancels that unique work instead.
 * Backup scheduling is then handed to BackupWorker.schedule in both cases.
 */
package com.albevo.wave_iptv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.edit
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.albevo.wave_iptv.workers.BackupWorker
import com.albevo.wave_iptv.workers.UpdateWorker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BootReceiver"
        private const val UPDATE_WORK_NAME = "auto_update_work"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Only the standard boot action and the quick-boot power-on action are handled; any other
        // action makes this receiver do nothing.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED || 
            intent.action == "android.intent.action.QUICKBOOT_POWERON") {
            
            Log.d(TAG, "Boot completed - vérification des mises à jour automatiques")
            
            // Vérifier si la mise à jour automatique est activée
            val prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)

            // An unset key counts as disabled, so a fresh install takes the cancel branch below.
            if (prefs.getBoolean("auto_update", false)) {
                Log.d(TAG, "Mise à jour automatique activée")
                
                // Récupérer l'heure configurée (4h00 par défaut)
                val hour = prefs.getInt("auto_update_hour", 4)
                // With nothing stored, the target time is 04:00.
                val minute = prefs.getInt("auto_update_minute", 0)
                
                // Calculer le prochain délai jusqu'à l'heure configurée
                val now = Calendar.getInstance()
                // Starts from the current date and overwrites the time fields, giving the
                // configured time today, with seconds and milliseconds zeroed.
                val nextUpdate = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minute)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                
                // Si l'heure est déjà passée aujourd'hui, programmer pour demain
                if (nextUpdate.timeInMillis <= now.timeInMillis) {
                    // Uses <= so a boot at exactly the target time also moves to tomorrow.
                    // Example: at 05:30 with hour 4, today's 04:00 has passed, so the target
                    // becomes tomorrow 04:00.
                    nextUpdate.add(Calendar.DAY_OF_YEAR, 1)
                }
                
                // Always positive and at most 24 hours. In the example above it is 22.5 hours, in
                // milliseconds.
                val initialDelay = nextUpdate.timeInMillis - now.timeInMillis
                
                // Runs only with a connected network; a low battery does not hold it back.
                val constraints = Constraints(
                    requiredNetworkType = NetworkType.CONNECTED,
                    requiresBatteryNotLow = false
                )

                // After the initial delay the worker repeats every 24 hours. Retries back off
                // linearly, and the job is tagged "auto_update".
                val updateWorkRequest = PeriodicWorkRequestBuilder<UpdateWorker>(24, TimeUnit.HOURS)
                    .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.SECONDS)
                    .setConstraints(constraints)
                    .addTag("auto_update")
                    .build()

                // REPLACE cancels any job already enqueued under this name, so each boot restarts
                // the schedule from the newly computed delay.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    UPDATE_WORK_NAME,
                    ExistingPeriodicWorkPolicy.REPLACE,
                    updateWorkRequest
                )
                
                // Formats with the device's default locale and time zone; this is for logging
                // only.
                Log.d(TAG, "Mise à jour automatique programmée pour: ${SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Date(nextUpdate.timeInMillis))}")
                
                // Sauvegarder la prochaine mise à jour programmée
                prefs.edit {
                    // Stored as epoch milliseconds under "next_auto_update".
                    putLong("next_auto_update", nextUpdate.timeInMillis)
                }
                
                // Diffuser l'heure de la prochaine mise à jour pour mettre à jour l'UI
                val updateIntent = Intent("com.albevo.wave_iptv.UPDATE_SCHEDULED")
                // The extra carries the same epoch-millisecond value just saved, for any receiver
                // registered for this action.
                updateIntent.putExtra("next_update_time", nextUpdate.timeInMillis)
                context.sendBroadcast(updateIntent)
            } else {
                // Cancelling by the same unique name removes a schedule left from when the option
                // was on; if nothing is enqueued, nothing changes.
                Log.d(TAG, "Mise à jour automatique désactivée")
                
                // Annuler les mises à jour automatiques si elles étaient programmées
                WorkManager.getInstance(context).cancelUniqueWork(UPDATE_WORK_NAME)
            }

            // Gestion des backups automatiques: relancer selon les préférences
            val backupEnabled = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).getBoolean("backup_auto_enabled", false)
            // Backup settings are read whether or not auto update is on. They default to disabled
            // and 24 hours, and the enable decision is left to BackupWorker.schedule.
            val backupIntervalHours = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).getLong("backup_auto_hours", 24L)
            BackupWorker.schedule(context, backupEnabled, backupIntervalHours)
        }
    }
}
