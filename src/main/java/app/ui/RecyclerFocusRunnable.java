/*
 * Runs one focus, scroll or layout request on a RecyclerView, chosen by the mode given at
 * construction. Several modes aim at the first item, each in a different way: by adapter position
 * through a view holder, by position through the layout manager, or by child index 0. Mode 8 and
 * any value outside 0–13 match no case, so run does nothing for them.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.albevo.wave_iptv.ProfileSelectionActivity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * The mode picks one focus or layout action on the list; modes 0–2 behave alike, as do 9–11, and
 * any mode above 13 takes the default branch.
 */
public final class RecyclerFocusRunnable implements Runnable {
    public final int mode;
    public final RecyclerView recyclerView;

    public RecyclerFocusRunnable(RecyclerView recyclerView, int i) {
        this.mode = i;
        this.recyclerView = recyclerView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LinearLayoutManager linearLayoutManager = null;
        RecyclerView recyclerView = this.recyclerView;
        switch (this.mode) {
            case 0:
            case 1:
            case 2:
                // Only a LinearLayoutManager offers scrollToPositionWithOffset, so with any other
                // manager, or none, modes 0–2 do nothing. An offset of 0 puts item 0 flush with
                // the start edge.
                RecyclerView.LayoutManager layoutManager0 = recyclerView.getLayoutManager();
                if (layoutManager0 instanceof LinearLayoutManager) {
                    linearLayoutManager = (LinearLayoutManager) layoutManager0;
                }
                if (linearLayoutManager != null) {
                    linearLayoutManager.scrollToPositionWithOffset(0, 0);
                }
                break;
            case 3:
                // The holder is null when adapter item 0 has no laid-out view, for example when it
                // is scrolled off or not yet laid out. In that case no focus is requested.
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
                if (holder != null && holder.itemView != null) {
                    holder.itemView.requestFocus();
                }
                break;
            case 4:
                recyclerView.requestFocus();
                break;
            case 5:
                recyclerView.requestLayout();
                break;
            case 6:
                // Child 0 is the first attached child view, which after scrolling is the first
                // visible row rather than adapter item 0. Mode 7 relies on getChildAt returning
                // null for an empty list instead of checking the count.
                if (recyclerView.getChildCount() > 0) {
                    recyclerView.getChildAt(0).requestFocus();
                    break;
                }
                break;
            case 7:
                View childAt = recyclerView.getChildAt(0);
                if (childAt != null) {
                    childAt.requestFocus();
                    break;
                }
                break;
            case 9:
                // In modes 9–11, when item 0 has no view, focus falls back to the RecyclerView
                // itself so that it still lands inside the list. With no layout manager, nothing
                // happens.
                if (recyclerView.getLayoutManager() != null) {
                    View firstView2 = recyclerView.getLayoutManager().findViewByPosition(0);
                    if (firstView2 != null) {
                        firstView2.requestFocus();
                        break;
                    } else {
                        recyclerView.requestFocus();
                        break;
                    }
                }
                break;
            case 10:
                if (recyclerView.getLayoutManager() != null) {
                    View firstView3 = recyclerView.getLayoutManager().findViewByPosition(0);
                    if (firstView3 != null) {
                        firstView3.requestFocus();
                        break;
                    } else {
                        recyclerView.requestFocus();
                        break;
                    }
                }
                break;
            case 11:
                if (recyclerView.getLayoutManager() != null) {
                    View firstView4 = recyclerView.getLayoutManager().findViewByPosition(0);
                    if (firstView4 != null) {
                        firstView4.requestFocus();
                        break;
                    } else {
                        recyclerView.requestFocus();
                        break;
                    }
                }
                break;
            case 12:
                RecyclerView.LayoutManager layoutManager2 = recyclerView.getLayoutManager();
                // Mode 12 acts only with a LinearLayoutManager and has no fallback, so focus stays
                // where it was when item 0 is not laid out.
                if (layoutManager2 instanceof LinearLayoutManager) {
                    View firstView5 = ((LinearLayoutManager) layoutManager2).findViewByPosition(0);
                    if (firstView5 != null) {
                        firstView5.requestFocus();
                        break;
                    }
                }
                break;
            case 13:
                // When no holder comes back, smoothScrollToPosition(0) runs and nothing is focused this time; any
                // exception is swallowed.
                try {
                    RecyclerView.ViewHolder holder2 = recyclerView.findViewHolderForAdapterPosition(0);
                    if (holder2 != null) {
                        holder2.itemView.requestFocus();
                    } else {
                        recyclerView.smoothScrollToPosition(0);
                    }
                    break;
                } catch (Exception unused) {
                }
                break;
        }
    }
}
