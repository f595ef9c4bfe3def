package tvui

import app.iptv.util.TimeZoneGuard
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import org.threeten.bp.LocalDate

/**
 * Background fetch of one neighbouring channel's programmes for the day (prefetchEpgAround): the
 * result enters the player's EPG cache under the key, which then leaves the pending set.
 */
class EpgPrefetchTask(
    private val activity: VideoPlayerActivity_TV,
    private val channel: ChaineTVEntity,
    private val groupId: Long,
    private val playlistId: Long,
    private val day: LocalDate,
    private val key: String,
) : Runnable {
    override fun run() {
        try {
            val zone = TimeZoneGuard.systemZone(activity)
            val dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli()
            val dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            val result = activity.buildNavigatorEpg(channel, dayStart, dayEnd, day)
            activity.putCachedEpg(key, result.first)
        } catch (e: Exception) {
        } finally {
            activity.pendingEpgKeys.remove(key)
        }
    }
}
