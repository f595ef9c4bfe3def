package app.ui

import com.albevo.wave_iptv.EpgFragment

/** Guide actions run after a transition. Kind 4: fullscreen left, focus back on the main content. */
class EpgActionTask(val kind: Int, val fragment: EpgFragment) : Runnable {
    override fun run() {
        when (kind) {
            4 -> fragment.mainContentView?.requestFocus()
        }
    }
}
