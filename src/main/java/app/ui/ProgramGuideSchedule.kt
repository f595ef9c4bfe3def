/*
 * One guide slot, a program or a gap, with display and provider times and playback data.
 */
package app.ui

data class ProgramGuideSchedule(
    val id: Long,
    val startsAtMillis: Long,
    val endsAtMillis: Long,
    val originalTimes: OriginalTimes,
    val isClickable: Boolean,
    val displayTitle: String?,
    val program: Any?,
    val channelLogoUrl: String?,
    val videoUrl: String,
    val isGap: Boolean,
    val providerStartUtcMillis: Long?,
    val providerEndUtcMillis: Long?,
) {
    val isOnAir: Boolean
        get() {
            val now = System.currentTimeMillis()
            // Inclusive at both ends and the clock is read on each access: start 1000, end 2000,
            // now 2000 gives true.
            return now in startsAtMillis..endsAtMillis
        }
}
