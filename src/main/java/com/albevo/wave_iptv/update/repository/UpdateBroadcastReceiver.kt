/*
 * Translates the update service's two broadcast actions into UpdateRepository callbacks: a status
 * broadcast passes its progress and text, and a completion broadcast passes its message and
 * success flag. Other actions and a null intent do nothing.
 */
package com.albevo.wave_iptv.update.repository

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import db.UpdateRepository

class UpdateBroadcastReceiver(private val repository: UpdateRepository) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            "com.albevo.wave_iptv.UPDATE_STATUS" -> {
                // Absent extras become an empty string, 0 or false.
                val status = intent.getStringExtra("status") ?: ""
                val progress = intent.getIntExtra("progress", 0)
                repository.onStatusUpdate(progress, status)
            }
            "com.albevo.wave_iptv.UPDATE_COMPLETE" -> {
                val success = intent.getBooleanExtra("success", false)
                val message = intent.getStringExtra("message") ?: ""
                repository.onUpdateComplete(message, success)
            }
        }
    }
}
