package app.customgroups

import androidx.recyclerview.widget.RecyclerView

/** Runnable that requests focus on the layout manager's view at index 0, if there is one. */
class FirstChildFocusRunnable(private val layoutManager: RecyclerView.LayoutManager, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // Both modes act alike. When s(0) returns null, nothing gets focus.
                layoutManager.findViewByPosition(0)?.requestFocus()
            }
            else -> {
                layoutManager.findViewByPosition(0)?.requestFocus()
            }
        }
    }
}
