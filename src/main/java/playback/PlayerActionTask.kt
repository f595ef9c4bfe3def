package playback

import android.view.View
import com.albevo.wave_iptv.VideoPlayerActivity_TV

/**
 * Live player action picked by kind. Kind 3: the controls' auto-hide, 3 s after they were last
 * shown; kept while a panel, the info or the navigator holds them.
 */
class PlayerActionTask(private val activity: VideoPlayerActivity_TV, private val kind: Int) : Runnable {
    override fun run() {
        if (kind != 3 || activity.isFinishing) return
        if (activity.controllerLocked || activity.inEpgMode || activity.controlsLocked2) return
        activity.playerView?.hideController()
        activity.controlsOverlay?.let {
            it.clearAnimation()
            it.visibility = View.GONE
        }
        activity.controlsVisible = false
    }
}
