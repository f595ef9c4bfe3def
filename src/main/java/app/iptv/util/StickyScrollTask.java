/*
 * Centers the RecyclerView child at an adapter position through the sticky layout manager, and
 * retries once if that child is not laid out yet. The constructor's parameter order chooses the
 * behaviour: recyclerView before position builds the first attempt, and position before
 * recyclerView builds the retry.
 */
package app.iptv.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.utils.StickyLinearLayoutManager;

public final class StickyScrollTask implements Runnable {

    public final int mode;
    public final StickyLinearLayoutManager layoutManager;
    public final int position;
    public final RecyclerView recyclerView;

    /**
     * Builds the first attempt, mode 0, which queues one retry when the child is missing.
     */
    public StickyScrollTask(StickyLinearLayoutManager layoutManager, RecyclerView recyclerView, int position) {
        this.mode = 0;
        this.layoutManager = layoutManager;
        this.recyclerView = recyclerView;
        this.position = position;
    }

    public StickyScrollTask(StickyLinearLayoutManager layoutManager, int position, RecyclerView recyclerView) {
        this.mode = 1;
        this.layoutManager = layoutManager;
        this.position = position;
        this.recyclerView = recyclerView;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Si la vue n'est pas encore disposée, on réessaie une seule fois au passage suivant
                View child = this.layoutManager.findViewByPosition(position);
                if (child == null) {
                    this.recyclerView.post(new StickyScrollTask(this.layoutManager, this.position, this.recyclerView));
                } else {
                    this.layoutManager.centerChild(this.recyclerView, child);
                }
                return;
            }
            // Mode 1 runs when the posted task comes off the view's queue; if the child is still
            // missing, nothing happens and no further task is posted.
            default: {
                View child = this.layoutManager.findViewByPosition(position);
                if (child != null) {
                    this.layoutManager.centerChild(this.recyclerView, child);
                }
            }
        }
    }
}
