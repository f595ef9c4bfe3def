package model

/** Which content an update run brings in, and whether favourites are kept. */
class SyncOptions(
    @JvmField val films: Boolean,
    @JvmField val series: Boolean,
    @JvmField val channels: Boolean,
    @JvmField val epg: Boolean,
    @JvmField val keepFavorites: Boolean = true
)
