package scroll;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.utils.recyclerview.StickyFocusLinearLayoutManager;

/**
 * Runs after a sticky list jumped to a position: once the row has a view, it is moved to the
 * list's anchor and focused.
 */
public final class ScrollToPositionTask implements Runnable {
    private final StickyFocusLinearLayoutManager manager;
    private final RecyclerView recyclerView;
    private final int position;

    public ScrollToPositionTask(StickyFocusLinearLayoutManager manager, RecyclerView recyclerView, int position) {
        this.manager = manager;
        this.recyclerView = recyclerView;
        this.position = position;
    }

    @Override
    public void run() {
        View view = manager.findViewByPosition(position);
        if (view != null) {
            manager.alignFocusedView(recyclerView, view);
            view.requestFocus();
        }
    }
}
