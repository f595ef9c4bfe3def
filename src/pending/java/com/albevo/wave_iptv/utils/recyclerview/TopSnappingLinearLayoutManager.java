package com.albevo.wave_iptv.utils.recyclerview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.e1_2;
import androidx.recyclerview.widget.l0;
import androidx.recyclerview.widget.p0_2;

/**
 * Scrolls a requested child just far enough to bring it fully inside the padded area.
 */
public class TopSnappingLinearLayoutManager extends LinearLayoutManager {

    public TopSnappingLinearLayoutManager(int orientation) {
        super(orientation);
    }

    @Override
    public final boolean C0(RecyclerView parent,
                            View child,
                            Rect rect,
                            boolean immediate) {
        return snapChildToTop(parent, child, immediate)
                || D0(parent, child, rect, immediate, false);
    }

    @Override
    public final boolean D0(RecyclerView parent,
                            View child,
                            Rect rect,
                            boolean immediate,
                            boolean focusedChildVisible) {
        return snapChildToTop(parent, child, immediate)
                || super.D0(parent, child, rect, immediate, focusedChildVisible);
    }

    @Override
    public final void R0(RecyclerView recyclerView, int position) {
        // Built the same way as the scroller in snapChildToTop.
        l0 smoothScroller = new p0_2(this, recyclerView.getContext(), 1);

        smoothScroller.a = position;
        S0(smoothScroller);
    }

    public final boolean snapChildToTop(RecyclerView parent, View child, boolean immediate) {
        int position = e1_2.N(child);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }

        int parentTop = parent.getPaddingTop();
        int parentBottom = parent.getHeight() - parent.getPaddingBottom();

        int childTop = child.getTop();
        int childBottom = child.getBottom();

        // Only one edge is corrected. A child above the top is aligned to the top; otherwise a
        // child past the bottom has its bottom aligned. A child taller than the area is
        // top-aligned.
        int dy = 0;
        if (childTop < parentTop) {
            dy = childTop - parentTop;
        } else if (childBottom > parentBottom) {
            dy = childBottom - parentBottom;
        }

        // Moves of 1 px or less return false, so the caller's fallback runs.
        if (Math.abs(dy) <= 1) {
            return false;
        }

        // Non-immediate requests use a scroller aimed at the position. r0 is used only if the
        // second position lookup returns NO_POSITION.
        if (immediate) {
            parent.scrollBy(0, dy);
        } else {
            int targetPosition = e1_2.N(child);
            if (targetPosition != RecyclerView.NO_POSITION) {
                l0 scroller = new p0_2(this, parent.getContext(), 1);
                scroller.a = targetPosition;
                S0(scroller);
            } else {
                parent.r0(0, dy, null, false);
            }
        }
        return true;
    }
}
