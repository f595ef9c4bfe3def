package androidx.media3.exoplayer.audio

import app.ui.ChannelCache
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.VideoPlayerActivity_TV

/**
 * App code (not Media3): rebuilds the live player's zapping list from the profile's favourite
 * channels (group -999) with the given channel as the current one, then the player takes that
 * channel. The cache is filled on this background thread, so a zap retried shortly after finds it.
 */
class d_2(
    private val activity: VideoPlayerActivity_TV,
    private val userId: Long,
    private val playlistId: Long,
    private val channelId: Int,
) : Runnable {
    override fun run() {
        val channels = try {
            VideoPlayerActivity_TV.getChannelsForGroupId(
                AppDatabase.getInstance(activity)!!, userId, playlistId, ChannelCache.FAVORITES_GROUP_ID
            )
        } catch (e: Exception) {
            emptyList()
        }
        val index = channels.indexOfFirst { it.id == channelId }
        ChannelCache.init(userId, playlistId)
        ChannelCache.setChannels(channels)
        ChannelCache.setCurrentGroupId(ChannelCache.FAVORITES_GROUP_ID)
        ChannelCache.setCurrentIndex(index)
        activity.cacheInitialized = true
        activity.runOnUiThread {
            activity.channelCacheLoading = false
            activity.cachedGroupId = ChannelCache.FAVORITES_GROUP_ID
            activity.cachedChannelIndex = index
            activity.applyInitialChannel(channels.getOrNull(index))
        }
    }
}
