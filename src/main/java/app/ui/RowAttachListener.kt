package app.ui

import android.view.View

/** Kind 0: a guide row leaving the window drops its global focus listener, registered on attach. */
class RowAttachListener(val holder: ProgramGuideViewHolder, val kind: Int) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        v.viewTreeObserver.removeOnGlobalFocusChangeListener(holder.focusListener)
        v.viewTreeObserver.addOnGlobalFocusChangeListener(holder.focusListener)
    }

    override fun onViewDetachedFromWindow(v: View) {
        v.viewTreeObserver.removeOnGlobalFocusChangeListener(holder.focusListener)
    }
}
