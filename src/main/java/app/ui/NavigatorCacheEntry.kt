package app.ui

import com.albevo.wave_iptv.ChaineTVEntity

/**
 * A group's channel list as the live player's navigator loaded it, kept for a short while (the
 * reader drops entries older than 45 s), with what the list screen shows beside it.
 */
class NavigatorCacheEntry(
    @JvmField val createdAtMs: Long,
    @JvmField val channels: List<ChaineTVEntity>,
    @JvmField val groupName: String?,
    @JvmField val showNoFavorites: Boolean,
    @JvmField val epgTimestamp: Long
)
