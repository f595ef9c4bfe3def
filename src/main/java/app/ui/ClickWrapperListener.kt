package app.ui

import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.myapp.wave.R
import com.albevo.wave_iptv.EPGEntity
import com.albevo.wave_iptv.FilmDetailsActivity
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import com.albevo.wave_iptv.EpisodeEntity
import com.albevo.wave_iptv.SerieDetailsActivity

/** Click listener whose behaviour is selected by [kind]. */
class ClickWrapperListener : View.OnClickListener {
    /**
     * Selects the branch in onClick and decides what target and extra must hold; a mismatched pair
     * throws ClassCastException when clicked.
     */
    val kind: Int
    val target: Any?
    val extra: Any?

    constructor(target: Any?, extra: Any?, kind: Int) {
        this.kind = kind
        this.target = target
        this.extra = extra
    }


    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View) {
        when (this.kind) {
            9 -> {
                val ct = this.target as EpisodeAdapter
                val listener = ct.listener
                if (listener != null) {
                    (listener as SerieDetailsActivity).onEpisodeClick(this.extra as EpisodeEntity)
                }
            }
            11 -> {
                val ct = this.target as FilmDetailsActivity
                val extra = this.extra as AppCompatAlertDialog
                extra.dismiss()
                ct.finishAffinity()
            }

        }
    }
}
