package app.update

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger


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
            0 -> {
                val importer = owner as ContentImporter
                val reporter = first as ProgressReporter
                val batch = second as ArrayList<com.albevo.wave_iptv.EPGEntity>
                val insertedTotal = third as IntArray
                val pendingTasks = fourth as AtomicInteger
                try {
                    if (reporter.isCancelled()) {
                        val inserted = importer.saveEpgEntries(batch)
                        if (inserted > 0) {
                            // The total is kept in a one-element array. Progress is logged only on
                            // exact multiples: a total of 10000 logs, but a step from 9990 to
                            // 10490 skips the log.
                            insertedTotal[0] = insertedTotal[0] + inserted
                            if (insertedTotal[0] % 10000 == 0) {
                                Log.i("UpdateServiceLogic", "📊 EPG Progress: ${insertedTotal[0]} programs inserted")
                            }
                        }
                    }
                } catch (ex: Exception) {
                    Log.e("UpdateServiceLogic", "❌ Error inserting EPG batch", ex)
                } finally {
                    // This runs even when the insert throws, so pendingTasks always counts this
                    // batch as done.
                    pendingTasks.decrementAndGet()
                }
            }
        }
    }
}
