package tvui

import app.ui.ChannelCache
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.VideoPlayerActivity_TV

/**
 * Background load of the zapping list for one group: its channels go into ChannelCache (on this
 * thread) with the given channel as the current one, then the player takes that channel on the UI
 * thread.
 */
class ChannelCacheLoadTask(
    private val activity: VideoPlayerActivity_TV,
    private val groupId: Long,
    private val playlistId: Long,
    private val userId: Long,
    private val channelId: Int,
) : Runnable {
    override fun run() {
        val channels = try {
            VideoPlayerActivity_TV.getChannelsForGroupId(AppDatabase.getInstance(activity)!!, userId, playlistId, groupId)
        } catch (e: Exception) {
            emptyList()
        }
        val index = channels.indexOfFirst { it.id == channelId }
        ChannelCache.init(userId, playlistId)
        ChannelCache.setChannels(channels)
        ChannelCache.setCurrentGroupId(groupId)
        ChannelCache.setCurrentIndex(index)
        activity.cacheInitialized = true
        activity.runOnUiThread {
            activity.channelCacheLoading = false
            activity.cachedGroupId = groupId
            activity.cachedChannelIndex = index
            activity.applyInitialChannel(channels.getOrNull(index))
        }
    }
}
