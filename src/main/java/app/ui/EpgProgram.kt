package app.ui

/**
 * One programme of a channel's day list in the live player: times are epoch milliseconds; the
 * one airing now is marked current.
 */
class EpgProgram(
    @JvmField val id: String,
    @JvmField val title: String?,
    @JvmField val description: String?,
    @JvmField val startMs: Long,
    @JvmField val endMs: Long,
    @JvmField var isCurrent: Boolean
)
