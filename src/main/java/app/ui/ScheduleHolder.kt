package app.ui

/** Width of the guide's time axis: pixels per hour, and a time span converted to pixels. */
object ScheduleHolder {
    @JvmField
    var WIDTH_PER_HOUR: Int = 0

    @JvmStatic
    fun convertMillisToPixel(startMillis: Long, endMillis: Long): Int =
        ((endMillis - startMillis) * WIDTH_PER_HOUR / 3_600_000L).toInt()
}
