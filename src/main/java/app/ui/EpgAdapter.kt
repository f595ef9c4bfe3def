package app.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import app.iptv.util.IptvUtils
import app.iptv.util.ProgressInfo
import com.albevo.wave_iptv.EPGEntity
import com.albevo.wave_iptv.VideoPlayerActivity_TV
import com.myapp.wave.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The live player navigator's programme column (mini EPG): one row per programme with its title,
 * its times and, while it airs, its progress. The selected row is marked; a click plays it.
 */
class EpgAdapter(
    @JvmField val activity: VideoPlayerActivity_TV,
    diffCallback: DiffUtil.ItemCallback<Any>,
    private val host: VideoPlayerActivity_TV,
) : ListAdapter<Any, MiniEpgViewHolder>(diffCallback) {
    @JvmField var selectedPosition: Int = -1

    /** Row times, in the guide's time format and the device's zone (reset on a zone change). */
    @JvmField val timeFormat = SimpleDateFormat(IptvUtils.getTimeFormatPattern(activity), Locale.getDefault())

    private val epgFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)

    fun getItemAt(position: Int): Any? = if (position in 0 until itemCount) getItem(position) else null

    fun selectPosition(position: Int) {
        val previous = selectedPosition
        selectedPosition = position
        if (previous in 0 until itemCount) notifyItemChanged(previous)
        if (position in 0 until itemCount) notifyItemChanged(position)
    }

    /** The programmes of the channel shown; null empties the column. */
    fun setPrograms(programs: List<*>?) {
        submitList(programs?.let { ArrayList<Any>(it.filterNotNull()) })
    }

    /** Marks the programme airing now (or none with -1). */
    fun setCurrentIndex(index: Int) {
        selectPosition(index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MiniEpgViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_mini_epg, parent, false)
        val holder = MiniEpgViewHolder(view)
        holder.titleText = view.findViewById<TextView>(R.id.miniEpgTitle)
        holder.subtitleText = view.findViewById<TextView>(R.id.miniEpgSubtitle)
        holder.progressBar = view.findViewById<ProgressBar>(R.id.miniEpgProgress)
        return holder
    }

    override fun onBindViewHolder(holder: MiniEpgViewHolder, position: Int) {
        val program = getItem(position) as EPGEntity
        holder.titleText.text = program.title ?: ""
        val start = parse(program.start)
        val end = parse(program.stop)
        holder.subtitleText.text =
            if (start > 0 && end > 0) timeFormat.format(Date(start)) + " - " + timeFormat.format(Date(end)) else ""
        holder.bindProgress(if (start > 0 && end > 0) ProgressInfo(start, end, System.currentTimeMillis()) else null)
        holder.updateSelectionState(position == selectedPosition)
        holder.itemView.setOnClickListener {
            val at = holder.bindingAdapterPosition
            val item = getItemAt(at) as EPGEntity?
            if (item != null) host.onEpgSelected(item, at)
        }
    }

    private fun parse(value: String?): Long =
        try {
            if (value.isNullOrEmpty()) 0L else epgFormat.parse(value)?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
}
