package playback

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ui.TrackSelectionAdapter
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.VideoPlayerActivity_TV

/**
 * Live player tasks. Kind 16 (background): the quality button shows when other channels of the
 * playlist carry the same guide id (alternate feeds). Kind 17: the audio list focuses its
 * selected row once it is laid out.
 */
class ActivityTask(
    private val activity: VideoPlayerActivity_TV,
    private val data: Any?,
    private val view: View,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            16 -> {
                val channel = data as ChaineTVEntity? ?: return
                val key = channel.tvgId
                if (key.isNullOrBlank()) return
                val related = AppDatabase.getInstance(activity)!!.getChaineTVDao()
                    .findByTvgIdLimited(20, key, activity.getActivePlaylistId())
                if (related.size > 1) {
                    activity.runOnUiThread { view.visibility = View.VISIBLE }
                }
            }
            17 -> {
                val list = view as RecyclerView
                val position = (list.adapter as? TrackSelectionAdapter)?.selectedPosition ?: 0
                list.scrollToPosition(position)
                list.post { list.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() }
            }
        }
    }
}
