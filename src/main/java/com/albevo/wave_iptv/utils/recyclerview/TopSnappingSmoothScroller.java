package com.albevo.wave_iptv.utils.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;

/**
 * The smooth scroller of TopSnappingLinearLayoutManager: a LinearSmoothScroller that brings the
 * target item to the top (start) edge.
 */
public final class TopSnappingSmoothScroller extends LinearSmoothScroller {
    public final LinearLayoutManager layoutManager;
    public final int kind;

    public TopSnappingSmoothScroller(LinearLayoutManager layoutManager, Context context, int kind) {
        super(context);
        this.layoutManager = layoutManager;
        this.kind = kind;
    }

    @Override
    protected int getVerticalSnapPreference() {
        return SNAP_TO_START;
    }
}
