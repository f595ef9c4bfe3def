package tvui

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.albevo.wave_iptv.VideoPlayerActivity_TV

/**
 * UI steps of the live player's channel panel, picked by kind. Kinds 0-2: an EPG load that was
 * dropped (panel hidden, no playlist, no channel) leaves the programme column empty with its
 * message. Kind 29: the channel list (on another day than today) scrolls to the selected channel.
 */
class PanelTask(private val activity: VideoPlayerActivity_TV, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0, 1, 2 -> {
                if (activity.isFinishing || activity.isDestroyed) return
                activity.epgEmptyMessage?.visibility = View.VISIBLE
            }
            29 -> {
                val list = activity.epgRecyclerView ?: return
                val adapter = activity.epgAdapter2 ?: return
                val selected = adapter.selectedPosition
                val layoutManager = list.layoutManager as? LinearLayoutManager ?: return
                layoutManager.scrollToPositionWithOffset(if (selected >= 0) selected else 0, 0)
            }
        }
    }
}
