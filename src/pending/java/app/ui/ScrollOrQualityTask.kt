/*
 * A single Runnable that does one of three jobs, picked by mode. Mode 0 updates a FilmsListHolder
 * adapter's selection. Mode 1 scrolls the program guide's current timeline row so its offset moves
 * toward count. Any other mode logs a quality check and shows or hides a view. The target is cast
 * according to mode, so a target of the wrong type makes run throw ClassCastException.
 */
package app.ui

import android.util.Log
import android.view.View
import androidx.media3.transformer.i_2
import com.albevo.wave_iptv.ProgramGuideFragment
import kotlin.math.abs

class ScrollOrQualityTask : Runnable {

    private val target: Any
    private val count: Int
    private val flag: Boolean
    private val mode: Int

    /**
     * This constructor fixes mode 2, which leads to the visibility branch.
     */
    constructor(count: Int, target: View, flag: Boolean) {
        this.target = target
        this.count = count
        this.flag = flag
        this.mode = 2
    }

    constructor(target: Any, count: Int, flag: Boolean, mode: Int) {
        this.target = target
        this.count = count
        this.flag = flag
        this.mode = mode
    }

    override fun run() {
        when (mode) {
            0 -> {
                val holder = target as FilmsListHolder
                holder.adapter.updateSelection(count, flag)
            }
            1 -> {
                val fragment = target as ProgramGuideFragment
                val row = fragment.currentTimelineRow() ?: return
                val currentScroll = count
                // For example, a row offset of 500 and a count of 1200 give a delta of 700.
                val delta = currentScroll - row.currentScrollOffset

                // Differences of 3 or less are ignored, so tiny corrections cause no scroll.
                if (abs(delta) > 3) {
                    // With flag set, a jump of over 100000 is split into moves of 2000. A delta of
                    // 250500 gives 125 steps totalling 250000, then a final move of 500. A
                    // negative delta uses -2000 steps.
                    if (abs(delta) > 100000 && flag) {
                        i_2.q(
                            delta,
                            "scrollTo: Gros saut erratique d\u00e9tect\u00e9 (dx=",
                            ") avec smoothScroll=true, division en plusieurs scrolls",
                            "ProgramGuideTimelineRow"
                        )
                        val s = if (delta > 0) 2000 else -2000
                        var remaining = delta
                        val steps = abs(delta) / abs(s)
                        repeat(steps) {
                            val step = s
                            // In right-to-left layouts the amount passed is negated.
                            if (row.layoutDirection == View.LAYOUT_DIRECTION_LTR) {
                                row.r0(step, 0, null, false)
                            } else {
                                row.r0(-step, 0, null, false)
                            }
                            remaining -= step
                        }
                        if (abs(remaining) > 3) {
                            if (row.layoutDirection == View.LAYOUT_DIRECTION_LTR) {
                                row.r0(remaining, 0, null, false)
                            } else {
                                row.r0(-remaining, 0, null, false)
                            }
                        }
                    } else if (flag) {
                        if (row.layoutDirection == View.LAYOUT_DIRECTION_LTR) {
                            row.r0(delta, 0, null, false)
                        } else {
                            row.r0(-delta, 0, null, false)
                        }
                    } else {
                        if (row.layoutDirection == View.LAYOUT_DIRECTION_LTR) {
                            row.scrollBy(delta, 0)
                        } else {
                            row.scrollBy(-delta, 0)
                        }
                    }
                }
            }
            else -> {
                // In this mode, count is logged as the number of variants found and flag decides
                // whether the view is visible or gone.
                Log.d("VideoPlayerActivity_TV", "QualityCheck: variantsFound=$count, show=$flag")
                val visibility = if (flag) View.VISIBLE else View.GONE
                (target as View).visibility = visibility
            }
        }
    }
}
