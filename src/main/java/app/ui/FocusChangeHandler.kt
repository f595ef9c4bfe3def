package app.ui

import android.view.View
import android.view.ViewTreeObserver

/** Kind 2: a guide row's channel name is selected while focus lies in the row's programmes. */
class FocusChangeHandler(val holder: ProgramGuideViewHolder, val kind: Int) : ViewTreeObserver.OnGlobalFocusChangeListener {
    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        var ancestor = newFocus
        var inRow = false
        while (ancestor != null) {
            if (ancestor == holder.rowGrid) {
                inRow = true
                break
            }
            if (ancestor == holder.container) break
            ancestor = ancestor.parent as? View
        }
        holder.nameView.isSelected = inRow
    }
}
