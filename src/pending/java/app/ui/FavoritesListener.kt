package app.ui

import app.iptv.util.TaskCallback
import com.albevo.wave_iptv.VideoPlayerActivity_TV

/**
 * The live player's time zone listener (kind 1): when the guide's time zone changes, the player
 * redraws its times on the UI thread (TvUiTask kind 13: onTimeZoneChanged).
 */
class FavoritesListener(private val activity: VideoPlayerActivity_TV, private val kind: Int) : TaskCallback {
    override fun onDone() {
        activity.runOnUiThread(TvUiTask(activity, 13))
    }
}
