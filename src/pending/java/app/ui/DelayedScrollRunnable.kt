/*
 * Makes one attempt to scroll the EPG list to the focused channel, then posts a
 * ScrollRetryRunnable 200 ms later with the same arguments. The Ref holders are read when run
 * executes, so later writes to them are picked up.
 */
package app.ui

import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.EpgFragment
import kotlin.jvm.internal.Ref

/**
 * Runnable réutilisable pour le retry du scroll.
 */
class DelayedScrollRunnable(
    private val bounds: Rect,
    private val recyclerView: RecyclerView,
    private val fragment: EpgFragment,
    private val focusedPosition: Ref.IntRef,
    private val focusedChannelId: Ref.ObjectRef<String>,
    private val smooth: Boolean
) : Runnable {
    override fun run() {
        EpgFragment.tryScrollToChannel(
            fragment,
            recyclerView,
            focusedChannelId.element,
            focusedPosition.element
        )
        // Posted every time, whatever tryScrollToChannel did; bounds and smooth are only passed on
        // to the retry.
        recyclerView.postDelayed(
            ScrollRetryRunnable(bounds, recyclerView, fragment, focusedPosition, focusedChannelId, smooth),
            200L
        )
    }
}
