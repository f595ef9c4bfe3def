package tvui

import com.albevo.wave_iptv.VideoPlayerActivity_TV

/** Kind 2: the program panel's channel list focuses the row at position once it is laid out. */
class ChannelPositionTask(private val activity: VideoPlayerActivity_TV, private val position: Int, private val kind: Int) :
    Runnable {
    override fun run() {
        activity.epgRecyclerView?.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
    }
}
