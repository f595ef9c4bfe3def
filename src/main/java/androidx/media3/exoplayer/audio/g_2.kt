/*
 * Runs one UI callback picked by a, with c as receiver and b as a success or on/off flag. Kind 4
 * reports a favorites-operation result, kind 8 shows a serie favorite toast, and any a of 10 or
 * more applies the auto-framerate choice. Other values of a match no branch and do nothing.
 */
package androidx.media3.exoplayer.audio

import android.widget.Toast
import com.myapp.wave.R
import com.albevo.wave_iptv.SerieDetailsActivity
import android.util.Log
import app.ui.ChannelFavManager
import com.albevo.wave_iptv.VideoPlayerActivity_TV

class g_2(
    @JvmField val a: Int,
    @JvmField val c: Any,
    @JvmField val b: Boolean
) : Runnable {

    // Type 5: hides the given indicator view once b is false
    override fun run() {
        when (a) {
            4 -> {
                val manager = c as ChannelFavManager
                // Neither the toast nor the refresh happens once the activity is finishing or
                // destroyed. On success refreshFavorites gets -1.
                if (manager.activity.isFinishing || manager.activity.isDestroyed) return
                if (b) {
                    androidx.media3.transformer.i_2.t(manager.activity, R.string.toast_tous_les_favoris_ont, manager.activity, 0)
                    manager.refreshFavorites(-1)
                } else {
                    androidx.media3.transformer.i_2.t(manager.activity, R.string.toast_erreur_lors_de_la_alt, manager.activity, 0)
                }
            }
            8 -> {
                val activity = c as SerieDetailsActivity
                val msgId = if (b) R.string.text_ajoutee_aux_favoris else R.string.text_retiree_des_favoris
                Toast.makeText(activity, "${activity.serie.title} ${activity.getString(msgId)}", Toast.LENGTH_SHORT).show()
            }
            in 10..Int.MAX_VALUE -> {
                // The live player's first-use auto-framerate warning was answered: it is recorded,
                // then the switch is applied.
                val activity = c as VideoPlayerActivity_TV
                // The ?. chain skips the preference write when channelProvider or prefs is null,
                // yet setAutoFramerate still runs.
                activity.channelProvider?.prefs?.edit()?.putBoolean("framerate_warning_shown", true)?.apply()
                activity.setAutoFramerate(b)
                Log.i("VideoPlayerActivity_TV", "Auto-framerate ${if (b) "activé" else "désactivé"}")
            }
        }
    }
}
