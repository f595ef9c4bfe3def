package app.ui

import android.view.View

/** Kind 11: the channel cell of a guide row shows its focus by selecting the channel name. */
class RowFocusListener(val holder: ProgramGuideViewHolder, val kind: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        holder.nameView.isSelected = hasFocus
    }
}
