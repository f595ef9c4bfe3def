/*
 * Holds the views of one program guide row, looked up once from the item layout: the channel name,
 * the logo, the channel frame and the horizontal program grid. Construction also wires three
 * listeners to the row: a global focus handler on the view tree, an attach-state listener on the
 * root and a focus listener on the channel frame.
 */
package app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.myapp.wave.R
import com.albevo.wave_iptv.ProgramGuideRowGridView

class ProgramGuideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var epgUri: String? = null
    /** Id of the row's channel (null for none), compared with the playing channel. */
    var channelName: String? = null
    val container: ViewGroup
    val rowGrid: ProgramGuideRowGridView
    val nameView: TextView
    val logoView: ImageView
    val containerFrame: FrameLayout
    val focusListener: FocusChangeHandler

    init {
        // The item view must be a ViewGroup; otherwise this cast throws ClassCastException when
        // the holder is built.
        container = itemView as ViewGroup
        rowGrid = container.findViewById<View>(R.id.row) as ProgramGuideRowGridView
        nameView = container.findViewById<View>(R.id.programguide_channel_name) as TextView
        logoView = container.findViewById<View>(R.id.programguide_channel_logo) as ImageView
        containerFrame = container.findViewById<View>(R.id.programguide_channel_container) as FrameLayout
        focusListener = FocusChangeHandler(this, 2)
        // The view tree observer reports focus changes anywhere in the window, not only within
        // this row.
        container
            .viewTreeObserver
            .addOnGlobalFocusChangeListener(focusListener)
        container.addOnAttachStateChangeListener(
            RowAttachListener(
                this,
                0,
            ),
        )
        containerFrame.setOnFocusChangeListener(RowFocusListener(this, 11))
    }

    companion object {
        const val DEFAULT_FOCUS: Int = 0
    }
}
