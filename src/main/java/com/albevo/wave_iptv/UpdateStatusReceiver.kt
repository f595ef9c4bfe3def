/*
 * Shows or hides the EpgFragment update view from two status broadcasts. UPDATE_STATUS decides by
 * its "content_completed" extra, and UPDATE_COMPLETE always hides the view.
 */
package com.albevo.wave_iptv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * BroadcastReceiver pour afficher la vue de mise à jour pendant les mises à jour
 */
class UpdateStatusReceiver(
    private val epgFragment: EpgFragment
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent is ignored; actions other than the two below do nothing.
        if (intent == null) return
        val fragment = epgFragment
        when (intent.action) {
            "com.albevo.wave_iptv.UPDATE_STATUS" -> {
                // A missing extra reads as false, so the update view is shown.
                val contentCompleted = intent.getBooleanExtra("content_completed", false)
                if (contentCompleted) {
                    fragment.showUpdateView(false)
                } else {
                    fragment.showUpdateView(true)
                }
            }
            "com.albevo.wave_iptv.UPDATE_COMPLETE" -> {
                fragment.showUpdateView(false)
            }
        }
    }
}
