package playback

import android.content.DialogInterface
import com.albevo.wave_iptv.VideoPlayerActivity_TV

/**
 * End of the live player's track dialogs (kind 1 audio, 2 subtitles): confirmed[0] tells OK from
 * other dismissals; either way the focus goes back to the player.
 */
class DialogDismissListener(
    private val activity: VideoPlayerActivity_TV,
    private val confirmed: BooleanArray,
    private val kind: Int,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        activity.restorePlayerFocus()
    }
}
