package tvui

import android.os.SystemClock
import app.iptv.util.TimeZoneGuard
import app.ui.EpgLoadUiTask
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import org.threeten.bp.LocalDate

/**
 * Background load of the navigator's programme column for one channel: the programmes of the
 * selected day (today when none is chosen), handed to the mini guide on the UI thread. A forced
 * refresh also moves the navigator to its programme tab.
 */
class EpgLoadTask(
    private val activity: VideoPlayerActivity_TV,
    private val channel: ChaineTVEntity,
    private val playlistId: Long,
    private val forceRefresh: Boolean,
) : Runnable {
    override fun run() {
        val startedAt = SystemClock.uptimeMillis()
        val zone = TimeZoneGuard.systemZone(activity)
        val day = activity.selectedDate ?: LocalDate.now(zone)
        val dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli()
        val dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val result = try {
            activity.buildNavigatorEpg(channel, dayStart, dayEnd, day)
        } catch (e: Exception) {
            android.util.Pair(ArrayList(), true)
        }
        activity.runOnUiThread(EpgLoadUiTask(activity, result.first, result.second, forceRefresh, channel, startedAt))
    }
}
