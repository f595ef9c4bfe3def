/*
 * Keeps a focused item in a horizontal list at a fixed fraction of the list's inner width. It
 * intercepts RecyclerView's request to bring a child on screen and scrolls by the offset between
 * the child's left edge and its anchor-centred position. Items near either end, vertical
 * orientation and a cleared stickyEnabled flag all fall back to default scrolling.
 */
package com.albevo.wave_iptv.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.media3.transformer.i_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.iptv.util.StickyScrollTask;

/**
 * LinearLayoutManager subclass that, in horizontal orientation, keeps the
 * focused item anchored at {@code anchorFraction} of the RecyclerView's
 * inner width.
 * <p>
 * Edge behaviour computed dynamically from the item count:
 * - First {@code edgeItemCount} items: scroll normally.
 * - Last  {@code edgeItemCount} items: scroll normally.
 * - Middle items: the item is kept at the anchor position.
 * <p>
 * When there are fewer items than {@code edgeItemCount}, the edge
 * zones naturally collapse and the entire list is treated as the "first"
 * zone (normal scrolling).
 */
public class StickyLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = "StickyLinearLayoutMgr";
    /**
     * Offsets of 2 px or less are ignored, so a child already at the anchor isn't nudged by
     * rounding.
     */
    private static final int SNAP_THRESHOLD = 2;

    public boolean stickyEnabled = true;
    public int edgeItemCount = 3;
    public float anchorFraction = 0.33f;

    public StickyLinearLayoutManager() {
        // Orientation 0 is HORIZONTAL, the only orientation in which the sticky logic acts.
        super(null, 0, false);
    }

    public StickyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public final void centerChild(RecyclerView rv, View child) {

        if (!stickyEnabled || getOrientation() != HORIZONTAL) return;

        int position = getPosition(child);
        if (position == RecyclerView.NO_POSITION) return;

        int totalItems = getItemCount();
        if (totalItems == 0) return;

        boolean isStart = position < edgeItemCount;
        // With 10 items and edgeItemCount 3, positions 0–2 and 7–9 are edges and only 3–6 are
        // anchored. With 5 items, every position falls in one zone or the other.
        boolean isEnd = position >= Math.max(totalItems - edgeItemCount, 0);

        if (isStart || isEnd) return;

        int rvWidth = rv.getWidth() - rv.getPaddingLeft() - rv.getPaddingRight();
        if (rvWidth <= 0) return;

        int childWidth = child.getWidth();

        // Unlike stickyScrollIfNeeded, no measuring is tried here, so an unlaid-out child is
        // simply left alone.
        if (childWidth <= 0 || childWidth >= rvWidth) return;

        // Example: width 1000 with 20 px padding on each side gives 960 and anchorX = 20 +
        // round(316.8) = 337. A 200 px child wants left 237, so a child at left 500 yields dx =
        // 263.
        int anchorX = rv.getPaddingLeft() + Math.round(rvWidth * anchorFraction);
        int desiredLeft = anchorX - childWidth / 2;
        int dx = child.getLeft() - desiredLeft;

        if (Math.abs(dx) <= SNAP_THRESHOLD) return;

        rv.scrollBy(dx, 0);
    }

    public final void scrollToPositionSticky(final RecyclerView rv, final int position) {

        if (!stickyEnabled) {

            scrollToPosition(position);

            return;

        }

        // The plain jump comes first so the target position gets laid out; the posted
        // StickyScrollTask runs later, outside this call.
        scrollToPosition(position);

        rv.post(new StickyScrollTask(this, rv, position));

    }

    @Override
    public final boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {

        // When the sticky check declines, this passes false for focusedChildVisible to the
        // five-argument overload. That overload runs the check again before deferring to the
        // default behaviour.
        return stickyScrollIfNeeded(parent, child, immediate) || requestChildRectangleOnScreen(parent, child, rect, immediate, false);

    }

    @Override
    public final boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {

        // Returning true tells RecyclerView the child was handled, so the default scroll-into-view
        // is skipped.
        return stickyScrollIfNeeded(parent, child, immediate) || super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible);

    }

    public final boolean stickyScrollIfNeeded(RecyclerView rv, View child, boolean immediate) {

        if (!stickyEnabled || getOrientation() != HORIZONTAL) return false;

        int position = getPosition(child);

        if (position == RecyclerView.NO_POSITION) return false;

        int totalItems = getItemCount();

        if (totalItems == 0) return false;

        boolean isStart = position < edgeItemCount;

        boolean isEnd = position >= Math.max(totalItems - edgeItemCount, 0);

        if (isStart || isEnd) return false;

        int rvWidth = rv.getWidth() - rv.getPaddingLeft() - rv.getPaddingRight();

        if (rvWidth <= 0) return false;

        int childWidth = child.getWidth();

        if (childWidth <= 0) {

            // A child that isn't laid out reports width 0, so it is measured against the list's
            // inner width and height to estimate its width.
            child.measure(View.MeasureSpec.makeMeasureSpec(rvWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.AT_MOST));

            childWidth = child.getMeasuredWidth();

        }

        if (childWidth <= 0 || childWidth >= rvWidth) return false;

        int anchorX = rv.getPaddingLeft() + Math.round(rvWidth * anchorFraction);

        int desiredLeft = anchorX - childWidth / 2;

        int dx = child.getLeft() - desiredLeft;

        if (Math.abs(dx) <= SNAP_THRESHOLD) return false;

        i_2.w(new StringBuilder("Sticky scroll: position=" + position + ", dx=" + dx + ", immediate="), immediate, TAG);

        // An immediate request jumps straight to the offset; otherwise the list animates there.
        if (immediate) {

            rv.scrollBy(dx, 0);

        } else {

            rv.smoothScrollBy(dx, 0, null);

        }

        return true;

    }

}
