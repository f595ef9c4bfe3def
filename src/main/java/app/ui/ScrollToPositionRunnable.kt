/*
 * Moves focus to the grid item at a target position, but only if the fragment is still added and
 * that item's view holder is bound. Mode 0 also calls i_2.q with the position and two text pieces
 * when no holder is found, while other modes do nothing in that case.
 */
package app.ui

import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.EpgFragment
import kotlin.jvm.internal.Ref

class ScrollToPositionRunnable(val fragment: EpgFragment, val recyclerView: RecyclerView, val targetPosition: Ref.IntRef, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                if (fragment.isAdded) {
                    // The position is read from the shared IntRef at run time, so the caller can
                    // change it after creating the runnable; a null holder means the item is not
                    // laid out.
                    val holder = recyclerView.findViewHolderForAdapterPosition(targetPosition.element)
                    if (holder?.itemView != null) {
                        holder.itemView.requestFocus()
                    } else {
                        androidx.media3.transformer.i_2.q(
                            targetPosition.element,
                            "Sticky Scroll DOWN Grid: ViewHolder pour cible ",
                            " non trouv\u00e9 apr\u00e8s d\u00e9lai.",
                            "com.albevo.wave_iptv.EpgFragment"
                        )
                    }
                }
            }
            else -> {
                // The same focus attempt, with no call when the holder is missing.
                if (fragment.isAdded) {
                    val holder = recyclerView.findViewHolderForAdapterPosition(targetPosition.element)
                    if (holder?.itemView != null) {
                        holder.itemView.requestFocus()
                    }
                }
            }
        }
    }
}
