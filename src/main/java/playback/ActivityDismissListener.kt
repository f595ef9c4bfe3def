package playback

import android.content.DialogInterface
import com.albevo.wave_iptv.VideoPlayerActivity_TV

/** When a live player dialog closes (kind 2: auto framerate), the focus goes back to the player. */
class ActivityDismissListener(private val activity: VideoPlayerActivity_TV, private val kind: Int) :
    DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        activity.restorePlayerFocus()
    }
}
