package app.ui

import com.albevo.wave_iptv.ChaineTVEntity

/**
 * The zapping list of the live player, shared with the guide: the channels of the current group
 * (or of the favourites, group -999) for one user and playlist, the position in it, and the group
 * and channel last chosen.
 */
object ChannelCache {
    const val FAVORITES_GROUP_ID = -999L

    @JvmField
    var channels: List<ChaineTVEntity> = ArrayList()

    @JvmField
    var currentIndex = -1

    @JvmField
    var isFavoritesMode = false

    @JvmField
    var currentGroupKey: String? = null

    @JvmField
    var originalGroupKey: String? = null

    private var userId = -1L
    private var playlistId = -1L
    private var groupId = -1L
    private var groupName: String? = null
    private var channelId: String? = null

    /** Binds the cache to a user and playlist; another session drops what was cached. */
    @JvmStatic
    @Synchronized
    fun init(userId: Long, playlistId: Long) {
        if (userId != this.userId || playlistId != this.playlistId) {
            clear()
        }
        this.userId = userId
        this.playlistId = playlistId
    }

    @JvmStatic
    fun isSessionValid(): Boolean = userId != -1L && playlistId != -1L

    @JvmStatic
    @Synchronized
    fun setChannels(list: List<ChaineTVEntity>) {
        channels = ArrayList(list)
        if (currentIndex >= channels.size) currentIndex = -1
    }

    @JvmStatic
    @Synchronized
    fun setCurrentIndex(index: Int) {
        currentIndex = if (index in channels.indices) index else -1
        if (currentIndex != -1) channelId = channels[currentIndex].id.toString()
    }

    /** Group -999 is the favourites list. */
    @JvmStatic
    @Synchronized
    fun setCurrentGroupId(id: Long) {
        groupId = id
        isFavoritesMode = id == FAVORITES_GROUP_ID
        currentGroupKey = "groupId:$id"
    }

    @JvmStatic
    fun getCurrentGroupId(): Long = groupId

    @JvmStatic
    fun setCurrentGroupName(name: String?) {
        groupName = name
    }

    @JvmStatic
    fun getCurrentGroupName(): String? = groupName

    @JvmStatic
    fun setCurrentChannelId(id: String?) {
        channelId = id
    }

    /** The id of the channel last played or chosen in the guide, as a string. */
    @JvmStatic
    fun getCurrentChannelId(): String? = channelId

    @JvmStatic
    fun setContextKey(key: String?) {
        currentGroupKey = key
    }

    /** Identifies what the list holds: user, playlist and group. */
    @JvmStatic
    val cacheKey: String
        get() = "$userId:$playlistId:$currentGroupKey"

    @JvmStatic
    @Synchronized
    fun clear() {
        channels = ArrayList()
        currentIndex = -1
        isFavoritesMode = false
        groupId = -1L
        groupName = null
        channelId = null
        currentGroupKey = null
        originalGroupKey = null
    }
}
