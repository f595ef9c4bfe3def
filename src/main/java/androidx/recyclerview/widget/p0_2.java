package androidx.recyclerview.widget;

import android.content.Context;

/**
 * The app's smooth scroller for TopSnappingLinearLayoutManager under the name its callers use (not
 * part of RecyclerView): a LinearSmoothScroller that brings the target item to the top (start) edge.
 */
public final class p0_2 extends LinearSmoothScroller {
    public final LinearLayoutManager layoutManager;
    public final int kind;

    public p0_2(LinearLayoutManager layoutManager, Context context, int kind) {
        super(context);
        this.layoutManager = layoutManager;
        this.kind = kind;
    }

    @Override
    protected int getVerticalSnapPreference() {
        return SNAP_TO_START;
    }
}
