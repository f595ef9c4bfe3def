/*
 * Keeps a focused row of a vertical list at a fixed fraction of the viewport height, except for
 * rows within edgeCount of either end, which get the standard scroll-into-view behaviour. Both
 * requestChildRectangleOnScreen overloads first try scrollToStickyAnchor and defer to
 * LinearLayoutManager only when it declines. alignFocusedView does the same arithmetic as an
 * instant scroll for callers outside the focus path. scrollToPositionSticky jumps to a position,
 * then posts a ScrollToPositionTask to the RecyclerView so that it runs on a later pass of the UI
 * thread.
 */
package com.albevo.wave_iptv.utils.recyclerview;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import scroll.ScrollToPositionTask;

public class StickyFocusLinearLayoutManager extends LinearLayoutManager {

    /**
     * Offsets of this many pixels or fewer are left alone, so a row already within 2 px of its
     * anchor does not trigger a scroll.
     */
    private static final int MIN_DELTA_PX = 2;

    /**
     * When false, anchoring is skipped: the focus path falls back to LinearLayoutManager and
     * scrollToPositionSticky does a plain jump.
     */
    public boolean stickyEnabled = true;

    // Anzahl der Einträge am oberen/unteren Rand, die nicht verankert werden
    public int edgeCount = 4;

    // Position im Viewport (0=oben, 1=unten) – 0.5 ist Mitte
    public float anchorRatio = 0.5f;

    public StickyFocusLinearLayoutManager() {
        // LinearLayoutManager reads no context when given its orientation directly.
        super(null, VERTICAL, false);
    }

    public final void setEdgeCount(int edgeCount) {
        // Negative values are clamped to 0, and with 0 no row counts as an edge row, because
        // position < 0 and position >= total are both false.
        this.edgeCount = Math.max(0, edgeCount);
    }

    /**
     * 0f = Ziel am oberen Rand, 1f = am unteren Rand, 0.5f = Mitte
     */
    public final void setAnchorRatio(float ratio) {
        // Clamped into 0..1 so the anchor line stays within the padded viewport.
        this.anchorRatio = Math.max(0f, Math.min(1f, ratio));
    }

    /**
     * Scrolls instantly so the focused row is centred on the anchor line; unlike
     * scrollToStickyAnchor it does not measure a child that has not been laid out, so a row with
     * zero height is ignored.
     */
    public final void alignFocusedView(@NonNull RecyclerView rv, @NonNull View focused) {
        if (!stickyEnabled) return;
        if (getOrientation() != VERTICAL) return;

        final int position = getPosition(focused);
        if (position == RecyclerView.NO_POSITION) return;

        final int total = getItemCount();
        if (total == 0) return;

        final boolean topEdge = position < edgeCount;
        // With 20 items and edgeCount 4, positions 0–3 and 16–19 are edge rows; Math.max keeps the
        // bound at 0 when the list is shorter than edgeCount, so every row is then an edge row.
        final boolean bottomEdge = position >= Math.max(total - edgeCount, 0);
        if (topEdge || bottomEdge) return;

        final int viewportH = rv.getHeight() - rv.getPaddingTop() - rv.getPaddingBottom();
        if (viewportH <= 0) return;

        final int childH = focused.getHeight();
        // A row as tall as the viewport or taller cannot fit around the anchor, so it is left
        // unscrolled.
        if (childH <= 0 || childH >= viewportH) return;

        // Example: paddingTop 10, viewport 600, ratio 0.5 and row height 100 give anchorY = 10 +
        // 300 - 50 = 260; a row whose top is at 400 yields delta 140, moving the content up by 140
        // px.
        final int anchorY = rv.getPaddingTop() + Math.round(viewportH * anchorRatio) - (childH / 2);
        final int delta = focused.getTop() - anchorY;

        if (Math.abs(delta) <= MIN_DELTA_PX) return;

        rv.scrollBy(0, delta);
    }

    @Override
    public final boolean requestChildRectangleOnScreen(@NonNull RecyclerView parent,
                            @NonNull View child,
                            @NonNull Rect rect,
                            boolean immediate) {
        // Forwards with focusedChildVisible false, so a declined sticky scroll reaches super
        // through the five-argument overload.
        return scrollToStickyAnchor(parent, child, immediate)
                || requestChildRectangleOnScreen(parent, child, rect, immediate, false);
    }

    @Override
    public final boolean requestChildRectangleOnScreen(@NonNull RecyclerView parent,
                            @NonNull View child,
                            @NonNull Rect rect,
                            boolean immediate,
                            boolean focusedChildVisible) {
        return scrollToStickyAnchor(parent, child, immediate)
                || super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible);
    }

    /**
     * Returns true only when it started a scroll, so the requestChildRectangleOnScreen overloads
     * fall through to LinearLayoutManager for edge rows, tiny offsets, oversized rows, or when
     * sticky mode is off.
     */
    public final boolean scrollToStickyAnchor(@NonNull RecyclerView parent,
                                              @NonNull View child,
                                              boolean immediate) {
        if (!stickyEnabled) return false;
        if (getOrientation() != VERTICAL) return false;

        final int position = getPosition(child);
        if (position == RecyclerView.NO_POSITION) return false;

        final int total = getItemCount();
        if (total == 0) return false;

        final boolean topEdge = position < edgeCount;
        final boolean bottomEdge = position >= Math.max(total - edgeCount, 0);
        if (topEdge || bottomEdge) return false;

        final int viewportH = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
        if (viewportH <= 0) return false;

        int childH = child.getHeight();
        // A child that has not been laid out reports height 0, so it is measured with at-most
        // specs bounded by the parent width and viewport height to get a usable height.
        if (childH <= 0) {
            int wSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST);
            int hSpec = View.MeasureSpec.makeMeasureSpec(viewportH, View.MeasureSpec.AT_MOST);
            child.measure(wSpec, hSpec);
            childH = child.getMeasuredHeight();
        }
        if (childH <= 0 || childH >= viewportH) return false;

        final int anchorY = parent.getPaddingTop() + Math.round(viewportH * anchorRatio) - (childH / 2);
        final int delta = child.getTop() - anchorY;

        if (Math.abs(delta) <= MIN_DELTA_PX) return false;

        // Immediate requests jump in one step; otherwise the same offset is animated.
        if (immediate) {
            parent.scrollBy(0, delta);
        } else {
            parent.smoothScrollBy(0, delta);
        }
        return true;
    }

    public final void scrollToPositionSticky(@NonNull RecyclerView rv, int position) {
        if (!stickyEnabled) {
            scrollToPosition(position);
            return;
        }
        scrollToPosition(position);
        // Posted so that it runs on a later UI-thread pass than the scrollToPosition call above.
        rv.post(new ScrollToPositionTask(this, rv, position));
    }

    /** Focuses the row at the position, bringing it in first when it has no view yet. */
    public final void requestFocusOnPosition(@NonNull RecyclerView rv, int position) {
        View view = findViewByPosition(position);
        if (view != null) {
            view.requestFocus();
        } else {
            scrollToPositionSticky(rv, position);
        }
    }
}
