package playback

import android.widget.CompoundButton
import android.widget.TextView
import com.albevo.wave_iptv.VideoPlayerActivity_TV

/** The auto framerate dialog's switch: the status line is refreshed as it is turned (kind 0). */
class FramerateCheckedListener(
    private val activity: VideoPlayerActivity_TV,
    private val statusView: TextView?,
    private val kind: Int,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        activity.updateFramerateStatus(statusView)
    }
}
