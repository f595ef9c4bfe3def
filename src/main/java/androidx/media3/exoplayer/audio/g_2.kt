package androidx.media3.exoplayer.audio

import android.widget.Toast
import com.myapp.wave.R
import com.albevo.wave_iptv.SerieDetailsActivity

/**
 * Runnable that branches on a and passes the flag b to the receiver in c. Any a outside 0..9 takes
 * the auto-framerate branch, so c must then be a VideoPlayerActivity_TV.
 */
class g_2(
    @JvmField val a: Int,
    @JvmField val c: Any,
    @JvmField val b: Boolean
) : Runnable {

    // Type 5: hides the given indicator view once b is false
    override fun run() {
        when (a) {
            8 -> {
                val activity = c as SerieDetailsActivity
                val msgId = if (b) R.string.text_ajoutee_aux_favoris else R.string.text_retiree_des_favoris
                Toast.makeText(activity, "${activity.serie.title}${activity.getString(msgId)}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
