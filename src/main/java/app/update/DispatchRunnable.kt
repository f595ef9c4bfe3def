/*
 * Bundles an owner and four arguments into one Runnable, with kind choosing the job and the casts
 * it expects. Kind 0 writes one EPG batch through the importer and adds the inserted count to a
 * running total. Kind 3 reads a serie's rating from the database and posts it, with the views, to
 * the activity's handler. Other kinds do nothing.
 */
package app.update

import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.VideoPlayerActivity
import app.ui.HideLayoutRunnable

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger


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
            0 -> {
                val importer = owner as ContentImporter
                val reporter = first as ProgressReporter
                val batch = second as ArrayList<com.albevo.wave_iptv.EPGEntity>
                // Element 0 is the running insert total shared between batch tasks.
                val insertedTotal = third as IntArray
                val pendingTasks = fourth as AtomicInteger
                try {
                    if (reporter.isActive()) {
                        val inserted = importer.saveEpgEntries(batch)
                        if (inserted > 0) {
                            insertedTotal[0] = insertedTotal[0] + inserted
                            // The log fires only when the total lands exactly on a multiple of
                            // 10000: totals of 9500 and then 10500, after a 1000-row batch, never
                            // log.
                            if (insertedTotal[0] % 10000 == 0) {
                                Log.i("UpdateServiceLogic", "📊 EPG Progress: ${insertedTotal[0]} programs inserted")
                            }
                        }
                    }
                } catch (ex: Exception) {
                    Log.e("UpdateServiceLogic", "❌ Error inserting EPG batch", ex)
                } finally {
                    // This runs in finally, so the pending count drops once per task even when the
                    // batch was skipped or threw.
                    pendingTasks.decrementAndGet()
                }
            }
            3 -> {
                val activity = owner as VideoPlayerActivity
                val serieId = first as String
                val ratingBar = second as RatingBar
                val descriptionView = third as TextView
                val container = fourth as LinearLayout
                val handler = activity.handler
                try {
                    // A null instance makes !! throw, and the catch below handles that by hiding
                    // the container.
                    val database = AppDatabase.getInstance(activity.applicationContext)!!
                    val serie = database.getSerieDao().findByStringId(serieId)
                    // A missing serie passes a null rating along instead of failing.
                    val description = serie?.rating
                    handler.post(
                        androidx.media3.exoplayer.audio.i_2(20, description, ratingBar, descriptionView, container)
                    )
                } catch (ex: Exception) {
                    handler.post(HideLayoutRunnable(container, 1))
                }
            }
        }
    }
}
