package app.ui

import android.content.DialogInterface
import android.view.KeyEvent
import com.albevo.wave_iptv.VideoPlayerActivity_TV

/** The audio delay dialog: BACK closes it without applying and gives the focus back to the player. */
class AudioOffsetKeyListener(
    private val activity: VideoPlayerActivity_TV,
    private val offsets: LongArray,
    private val dialog: DialogInterface,
) : DialogInterface.OnKeyListener {
    override fun onKey(d: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        if (event.action == KeyEvent.ACTION_UP) {
            dialog.dismiss()
            activity.restorePlayerFocus()
        }
        return true
    }
}
