package app.customgroups

import androidx.recyclerview.widget.e1_2

/** Runnable that requests focus on the layout manager's view at index 0, if there is one. */
class FirstChildFocusRunnable(private val layoutManager: e1_2, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // Both modes act alike. When s(0) returns null, nothing gets focus.
                layoutManager.s(0)?.requestFocus()
            }
            else -> {
                layoutManager.s(0)?.requestFocus()
            }
        }
    }
}
