package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.myapp.wave.R
import android.util.Log
import android.widget.Switch
import android.widget.Toast
import androidx.media3.exoplayer.audio.AudioCapabilities
import app.iptv.util.ObjectHolder
import com.albevo.wave_iptv.VideoPlayerActivity

/**
 * Listener de clic partagé par plusieurs écrans ; l'action exécutée dépend de [action].
 */
class MultiActionClickListener : View.OnClickListener {
    /**
     * Selects the branch in onClick; each branch casts owner, payload and extra to its own types,
     * so a mismatched constructor call throws ClassCastException on click.
     */
    val action: Int
    val owner: Any?
    val extra: Any?
    val payload: Any?


    /**
     * The parameter order differs from the property order: payload comes before extra.
     */
    constructor(owner: Any?, payload: Any?, extra: Any?, action: Int) {
        this.action = action
        this.owner = owner
        this.payload = payload
        this.extra = extra
    }

    override fun onClick(v: View) {
        when (action) {
            9 -> {
                val activity = owner as VideoPlayerActivity
                val checked = (payload as Switch).isChecked
                // When the switch already matches the current state, only the dialog is dismissed.
                if (checked != activity.isAudioPassthroughEnabled) {
                    try {
                        // If the capability refresh fails, capabilities stay null, and null is
                        // then passed on when enabling.
                        activity.audioCapabilities = AudioCapabilities.getCapabilities(activity)
                    } catch (e: Exception) {
                        Log.w(
                            "VideoPlayerActivity",
                            "Impossible de rafra\u00eechir les capacit\u00e9s audio avant changement de passthrough",
                            e
                        )
                        activity.audioCapabilities = null
                    }
                    if (checked) {
                        activity.audioCapabilities = VideoPlayerActivity.buildAudioCapabilities(activity.audioCapabilities)
                    }
                    // Settings and flags are updated and the player is released before the
                    // restart, so the new player starts with the new configuration.
                    activity.audioConfigChanged = true
                    ObjectHolder.getInstance(activity).setAudioPassthroughEnabled(checked)
                    activity.isAudioPassthroughEnabled = checked
                    activity.releasePlayer()
                    Toast.makeText(activity, activity.getString(R.string.audio_passthrough_restart_notice), Toast.LENGTH_SHORT)
                        .show()
                    activity.restartPlayer("passthrough-toggle")
                }
                (extra as androidx.appcompat.app.AlertDialog).dismiss()
            }
            else -> {
                (owner as Activity).startActivity(payload as Intent)
                // Every other action value starts the intent and then dismisses the dialog held in
                // the first array slot, if it is set.
                @Suppress("UNCHECKED_CAST")
                val dialog = (extra as Array<AlertDialog?>)[0]
                dialog?.dismiss()
            }
        }
    }
}
