package app.ui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Moves focus to the item at [position], scrolling to it first when [kind] is 0.
 */
class ScrollFocusTask(
    private val layoutManager: LinearLayoutManager,
    private val position: Int,
    private val recyclerView: RecyclerView,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Focus is requested after the layout pass that follows scrolling; if no holder is
                // bound then, nothing is focused.
                layoutManager.scrollToPositionWithOffset(position, 0)
                recyclerView.post {
                    val viewToFocus = recyclerView.findViewHolderForAdapterPosition(position)?.itemView
                    viewToFocus?.requestFocus()
                }
            }
            else -> {
                // Unlike kind 0, this falls back to focusing the list itself.
                val focusView = layoutManager.findViewByPosition(position)
                if (focusView != null) focusView.requestFocus()
                else recyclerView.requestFocus()
            }
        }
    }
}
