package core

import androidx.media3.ui.TimeBar
import com.albevo.wave_iptv.VideoPlayerActivity_TV

/**
 * The live player's time bar: while the user scrubs, the controls stay up and the scrub time
 * shows the position; on release the player seeks there (not when the scrub was cancelled) and
 * the auto-hide restarts.
 */
class ScrubListener(private val activity: VideoPlayerActivity_TV) : TimeBar.OnScrubListener {
    override fun onScrubStart(timeBar: TimeBar, position: Long) {
        activity.autoHideRunnable?.let { activity.autoHideHandler.removeCallbacks(it) }
        activity.currentTimeView?.text = activity.formatTime(position)
    }

    override fun onScrubMove(timeBar: TimeBar, position: Long) {
        activity.currentTimeView?.text = activity.formatTime(position)
    }

    override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
        if (!canceled) {
            activity.player?.seekTo(position)
        }
        activity.scheduleAutoHide()
    }
}
