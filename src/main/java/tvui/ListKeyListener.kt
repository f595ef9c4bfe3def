package tvui

import android.view.KeyEvent
import android.view.View
import com.albevo.wave_iptv.VideoPlayerActivity_TV

/**
 * Key listener of the live player's lists, by kind. Kind 1: the watch-history row; BACK or D-pad
 * up closes the history panel (with its hide animation when there is one).
 */
class ListKeyListener(private val activity: VideoPlayerActivity_TV, private val kind: Int) : View.OnKeyListener {
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (kind != 1 || event.action != KeyEvent.ACTION_DOWN) return false
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_DPAD_UP) return false
        val panel = activity.historyPanel ?: return false
        if (panel.visibility != View.VISIBLE) return false
        val hide = activity.historyHideAnimation
        if (hide != null) {
            panel.startAnimation(hide)
        } else {
            panel.visibility = View.GONE
        }
        return true
    }
}
