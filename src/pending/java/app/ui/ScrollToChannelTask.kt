/*
 * Both modes follow the same steps. They take the row at targetIndex, look up its horizontal
 * program list and ask programGuideManager for the program index at the current time, falling back
 * to 0 when none matches but the row has items. With an index and a list, the task calls
 * channelListPlayer and posts a settle runnable to the list; otherwise it focuses the row. The
 * non-zero mode does nothing while an overlay or player is active, and it gives the grid focus
 * before starting.
 */
package app.ui

import androidx.recyclerview.widget.RecyclerView
import app.widget.ScrollSettleRunnable
import com.myapp.wave.R
import com.albevo.wave_iptv.EpgFragment
import kotlin.jvm.internal.Ref

/**
 * Runnable that scrolls the program guide to the target channel's row and
 * moves to the program airing now within it.
 */
class ScrollToChannelTask(
    val fragment: EpgFragment,
    val targetIndex: Ref.IntRef,
    val mode: Int,
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                val viewHolder = fragment.programGrid().H(targetIndex.element)
                // A null view holder makes container and horizontalRecycler null, which leads to
                // the focus branch.
                val container = viewHolder?.itemView
                val horizontalRecycler = container?.findViewById<RecyclerView>(R.id.row)
                val currentTime = System.currentTimeMillis()
                // Held in an IntRef so the posted runnable gets the same index holder.
                val mainId = Ref.IntRef()
                mainId.element = fragment.programGuideManager.findProgramIndex(targetIndex.element, currentTime)
                
                // Example: no program covers the current time (-1) but the row holds 5 items, so
                // item 0 is used; with an empty or missing list the index stays -1.
                if (mainId.element < 0) {
                    val programCount = horizontalRecycler?.let { it.adapter?.getItemCount() } ?: 0
                    if (programCount > 0) {
                        mainId.element = 0
                    }
                }
                
                if (mainId.element >= 0 && horizontalRecycler != null) {
                    fragment.programGuideManager.channelListPlayer(currentTime)
                    val settle = ScrollSettleRunnable(
                        horizontalRecycler,
                        mainId,
                        container,
                        25,
                    )
                    horizontalRecycler.post(settle)
                } else {
                    // A null container leaves focus unchanged.
                    container?.requestFocus()
                }
            }

            else -> {
                // An overlay or an active player stops all scrolling and focus changes.
                if (fragment.playerOverlay != null || fragment.isPlayerActive()) {
                    // Leave focus where it is
                } else {
                    // The grid takes focus first so the row's focus lands inside it.
                    if (!fragment.programGrid().hasFocus()) {
                        fragment.programGrid().requestFocus()
                    }
                    val viewHolder = fragment.programGrid().H(targetIndex.element)
                    val container = viewHolder?.itemView
                    val horizontalRecycler = container?.findViewById<RecyclerView>(R.id.row)
                    val currentTime = System.currentTimeMillis()
                    val mainId = Ref.IntRef()
                    mainId.element = fragment.programGuideManager.findProgramIndex(targetIndex.element, currentTime)
                    
                    // Same fallback as mode 0: -1 becomes 0 only when the list has items.
                    if (mainId.element < 0) {
                        val programCount = horizontalRecycler?.let { it.adapter?.getItemCount() } ?: 0
                        if (programCount > 0) {
                            mainId.element = 0
                        }
                    }
                    
                    if (mainId.element >= 0 && horizontalRecycler != null) {
                        fragment.programGuideManager.channelListPlayer(currentTime)
                        val settle = androidx.media3.exoplayer.audio.i_2(
                            6,
                            fragment,
                            horizontalRecycler,
                            mainId,
                            container,
                        )
                        horizontalRecycler.post(settle)
                    } else if (fragment.playerOverlay == null && !fragment.isPlayerActive()) {
                        if (container != null) {
                            container.requestFocus()
                        } else {
                            fragment.programGrid().requestFocus()
                        }
                    }
                }
            }
        }
    }
}
