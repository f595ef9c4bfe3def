package app.update
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.VideoPlayerActivity
import app.ui.HideLayoutRunnable


/**
 * A Runnable whose four slots are cast by kind. A slot of the wrong type for its kind throws
 * ClassCastException when run.
 */
class DispatchRunnable(
    val owner: Any?,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            3 -> {
                val activity = owner as VideoPlayerActivity
                val serieId = first as String
                val ratingBar = second as RatingBar
                val descriptionView = third as TextView
                val container = fourth as LinearLayout
                val handler = activity.handler
                try {
                    val database = AppDatabase.getInstance(activity.applicationContext)!!
                    val serie = database.getSerieDao().findByStringId(serieId)
                    // A missing serie passes a null rating along instead of failing.
                    val description = serie?.rating
                    handler.post(
                        androidx.media3.exoplayer.audio.i_2(20, description, ratingBar, descriptionView, container)
                    )
                } catch (ex: Exception) {
                    // Any exception during the read hides the container, posted on the same
                    // handler.
                    handler.post(HideLayoutRunnable(container, 1))
                }
            }
        }
    }
}
