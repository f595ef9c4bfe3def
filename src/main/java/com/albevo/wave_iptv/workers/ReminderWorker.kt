/*
 * Schedules and fires one-time reminder notifications through WorkManager. schedule packs the
 * reminder's id, title and note into the request's input data and delays it until scheduledAt.
 * doWork reads those same keys back, registers the channel, posts the notification under the id
 * and then marks the reminder inactive in the database, so the key names in both methods must stay
 * in step.
 */
package com.albevo.wave_iptv.workers

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.entity.ReminderEntity
import com.myapp.wave.R
import java.util.concurrent.TimeUnit

/**
 * A programme reminder from the guide: at its time, a notification with its title and note, then the
 * reminder is set inactive (a reminder is used once).
 */
class ReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        const val CHANNEL_ID = "programme_reminders"

        /** One work per saved reminder, due at its scheduledAt. */
        fun schedule(context: Context, reminder: ReminderEntity) {
            // A scheduledAt already in the past clamps to zero delay, so the reminder fires at
            // once rather than being dropped.
            val request = OneTimeWorkRequest.Builder(ReminderWorker::class.java)
                .setInitialDelay(maxOf(0L, reminder.scheduledAt.time - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
                .setInputData(
                    Data.Builder()
                        .putLong("id", reminder.id)
                        .putString("title", reminder.title)
                        .putString("note", reminder.note)
                        .build()
                )
                .addTag("reminder")
                .build()
            // One unique name per id with REPLACE means rescheduling a reminder cancels its
            // earlier pending work instead of notifying twice.
            WorkManager.getInstance(context).enqueueUniqueWork("reminder_${reminder.id}", ExistingWorkPolicy.REPLACE, request)
        }
    }

    override fun doWork(): Result {
        // Falls back to 0 when the key is absent.
        val id = inputData.getLong("id", 0L)
        val manager = NotificationManagerCompat.from(applicationContext)
        // A channel must exist before posting on Android 8 and later; creating one with an
        // existing id updates it rather than adding a second.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(applicationContext.getString(R.string.guide_reminders_channel))
                .build()
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_time)
            .setContentTitle(inputData.getString("title"))
            .setContentText(inputData.getString("note"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // The reminder id doubles as the notification id, so each reminder shows separately; the
        // Long is narrowed to its low 32 bits.
        manager.notify(id.toInt(), notification)
        // Deactivation follows posting; the !! throws if no database instance is returned, which
        // fails the work.
        AppDatabase.getInstance(applicationContext)!!.getReminderDao().deactivateReminder(id)
        return Result.success()
    }
}
