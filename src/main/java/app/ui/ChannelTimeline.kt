package app.ui

/**
 * The guide's data: its channels in order and each channel's schedules (keyed by the row id),
 * inside the shown window [startTimeMillis, endTimeMillis).
 */
class ChannelTimeline {
    val channels = ArrayList<ChannelRow>()
    private val schedules = HashMap<String, List<ProgramGuideSchedule>>()
    var startTimeMillis = 0L
    var endTimeMillis = 0L

    /** The time the window opens at. */
    val initialTime get() = startTimeMillis

    fun setData(rows: List<ChannelRow>, byChannel: Map<String, List<ProgramGuideSchedule>>, start: Long, end: Long) {
        channels.clear()
        channels.addAll(rows)
        schedules.clear()
        schedules.putAll(byChannel)
        startTimeMillis = start
        endTimeMillis = end
    }

    fun getChannel(index: Int): ChannelRow? = channels.getOrNull(index)

    fun getPrograms(channelId: String): List<ProgramGuideSchedule> = schedules[channelId] ?: emptyList()

    /** Index of the channel's schedule covering the time, or -1. */
    fun getProgramIndexAt(time: Long, channelId: String): Int =
        getPrograms(channelId).indexOfFirst { time >= it.startsAtMillis && time < it.endsAtMillis }

    fun getProgram(index: Int, channelId: String): ProgramGuideSchedule = getPrograms(channelId)[index]
}
