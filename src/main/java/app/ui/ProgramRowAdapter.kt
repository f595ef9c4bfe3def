/*
 * Feeds one guide row with its programmes. Each cell is sized from the part of its time span that
 * falls inside the guide's timeline. The programme list is fetched again from the fragment's guide
 * manager on every count and bind, so the row keeps no copy of it. Clicks and focus are routed
 * back to the fragment.
 */
package app.ui

import android.content.res.Resources
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.ProgramGuideFragment
import com.albevo.wave_iptv.ProgramGuideItemView

/** The programmes of one guide row (the channel at channelIndex), each cell as wide as its time. */
class ProgramRowAdapter(
    val resources: Resources,
    val fragment: ProgramGuideFragment,
    val channelIndex: Int,
    val secondaryGuide: ProgramGuideFragment?,
) : RecyclerView.Adapter<ProgramRowAdapter.CellHolder>() {

    class CellHolder(val cell: ProgramGuideItemView) : RecyclerView.ViewHolder(cell)

    /**
     * An index with no channel gives an empty row instead of failing.
     */
    private fun schedules(): List<ProgramGuideSchedule> {
        val channel = fragment.programGuideManager.getChannel(channelIndex) ?: return emptyList()
        return fragment.programGuideManager.getPrograms(channel.id)
    }

    override fun getItemCount(): Int = schedules().size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellHolder =
        CellHolder(ProgramGuideItemView(parent.context))

    override fun onBindViewHolder(holder: CellHolder, position: Int) {
        val schedule = schedules()[position]
        val timeline = fragment.programGuideManager
        // The span is clamped to the timeline window. A programme that starts 30 minutes before
        // the timeline and runs 60 minutes into it is sized for 60 minutes, which is
        // WIDTH_PER_HOUR pixels.
        val start = maxOf(schedule.startsAtMillis, timeline.startTimeMillis)
        val end = minOf(schedule.endsAtMillis, timeline.endTimeMillis)
        holder.cell.setValues(schedule, ScheduleHolder.convertMillisToPixel(start, end))
        // Listeners are set again on each bind because holders are recycled across programmes.
        holder.cell.setOnClickListener { fragment.onScheduleClicked(schedule) }
        holder.cell.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) fragment.onScheduleSelected(schedule) }
    }
}
