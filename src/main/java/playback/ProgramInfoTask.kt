/*
 * Computes the programme times on the calling thread and touches views only inside runOnUiThread;
 * any view passed as null is simply skipped. The start and stop strings become epoch milliseconds,
 * and those two numbers decide the time range, the live mark and the percentage shown.
 */
package playback

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Fills the channel info overlay with the programme on air: looks it up off the UI thread, then
 * shows title, description, start-end times, the live mark and the elapsed part; with no programme
 * the programme views are cleared.
 */
class ProgramInfoTask(
    private val activity: VideoPlayerActivity_TV,
    private val entity: ChaineTVEntity,
    private val titleView: TextView?,
    private val descriptionView: TextView?,
    private val timeView: TextView?,
    private val liveView: TextView?,
    private val progressBar: ProgressBar?,
    private val progressText: TextView?,
) : Runnable {
    override fun run() {
        val epg = activity.findCurrentEpg(entity)
        // The Z field takes each stamp's own offset, so a stamp ending in +0100 is read one hour
        // earlier in UTC.
        val parser = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // A missing field or an unparsable stamp gives null, which later hides the times and the
        // progress instead of throwing.
        val startMs = try { epg?.start?.let { parser.parse(it)?.time } } catch (e: Exception) { null }
        val endMs = try { epg?.stop?.let { parser.parse(it)?.time } } catch (e: Exception) { null }
        activity.runOnUiThread {
            if (epg == null) {
                titleView?.text = ""
                descriptionView?.text = ""
                timeView?.text = ""
                liveView?.visibility = View.GONE
                progressBar?.visibility = View.GONE
                progressText?.text = ""
                return@runOnUiThread
            }
            titleView?.text = epg.title ?: ""
            descriptionView?.text = epg.desc ?: ""
            // Requiring the end to be after the start keeps the percentage below from dividing by
            // zero.
            if (startMs != null && endMs != null && endMs > startMs) {
                timeView?.text = activity.formatTime(startMs) + " - " + activity.formatTime(endMs)
                val now = System.currentTimeMillis()
                val live = now in startMs until endMs
                liveView?.visibility = if (live) View.VISIBLE else View.GONE
                // Elapsed time is clamped to the programme length, so the value stays between 0
                // and 100; for a 3,600,000 ms programme with 900,000 ms gone, 900,000 * 100 /
                // 3,600,000 gives 25.
                val percent = ((now - startMs).coerceIn(0L, endMs - startMs) * 100 / (endMs - startMs)).toInt()
                progressBar?.visibility = View.VISIBLE
                progressBar?.progress = percent
                progressText?.text = "$percent%"
            } else {
                timeView?.text = ""
                liveView?.visibility = View.GONE
                progressBar?.visibility = View.GONE
                progressText?.text = ""
            }
        }
    }
}
