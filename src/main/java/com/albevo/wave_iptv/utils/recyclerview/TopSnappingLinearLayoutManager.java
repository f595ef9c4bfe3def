/*
 * Replaces LinearLayoutManager's scroll-into-view behaviour with a minimal vertical shift. A child
 * sticking out above the padded top, or else below the padded bottom, is brought flush with that
 * edge. Both requestChildRectangleOnScreen overloads defer to the default only when no shift of
 * more than 1 px is needed. Animated scrolls, including smoothScrollToPosition, go through
 * TopSnappingSmoothScroller.
 */
package com.albevo.wave_iptv.utils.recyclerview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class TopSnappingLinearLayoutManager extends LinearLayoutManager {

    public TopSnappingLinearLayoutManager(int orientation) {
        super(null, orientation, false);
    }

    @Override
    public final boolean requestChildRectangleOnScreen(RecyclerView parent,
                            View child,
                            Rect rect,
                            boolean immediate) {
        // Forwarding with focusedChildVisible false routes a declined snap through the
        // five-argument overload to super.
        return snapChildToTop(parent, child, immediate)
                || requestChildRectangleOnScreen(parent, child, rect, immediate, false);
    }

    @Override
    public final boolean requestChildRectangleOnScreen(RecyclerView parent,
                            View child,
                            Rect rect,
                            boolean immediate,
                            boolean focusedChildVisible) {
        return snapChildToTop(parent, child, immediate)
                || super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible);
    }

    @Override
    public final void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new TopSnappingSmoothScroller(this, recyclerView.getContext(), 1);

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    /**
     * Computes only a vertical offset, measured against the padded top and bottom of parent.
     */
    public final boolean snapChildToTop(RecyclerView parent, View child, boolean immediate) {
        int position = getPosition(child);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }

        int parentTop = parent.getPaddingTop();
        int parentBottom = parent.getHeight() - parent.getPaddingBottom();

        int childTop = child.getTop();
        int childBottom = child.getBottom();

        int dy = 0;
        // Example: paddingTop 20 and a child top of -30 give dy = -50, moving the content down 50
        // px; a child past both edges is aligned by its top only.
        if (childTop < parentTop) {
            dy = childTop - parentTop;
        } else if (childBottom > parentBottom) {
            dy = childBottom - parentBottom;
        }

        // Offsets of 0 or 1 px count as already in place and return false, so the default handling
        // runs.
        if (Math.abs(dy) <= 1) {
            return false;
        }

        if (immediate) {
            parent.scrollBy(0, dy);
        } else {
            // Non-immediate snaps animate by target position through TopSnappingSmoothScroller
            // rather than by dy; smoothScrollBy is used only if this position lookup fails.
            int targetPosition = getPosition(child);
            if (targetPosition != RecyclerView.NO_POSITION) {
                RecyclerView.SmoothScroller scroller = new TopSnappingSmoothScroller(this, parent.getContext(), 1);
                scroller.setTargetPosition(targetPosition);
                startSmoothScroll(scroller);
            } else {
                parent.smoothScrollBy(0, dy, null);
            }
        }
        return true;
    }
}
