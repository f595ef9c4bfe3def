package app.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import android.view.View;

/**
 * Kind 0: once the favourites list is filled, brings the given row into view and focuses it; -1
 * (no row asked for) focuses the first favourite, below the clear-all row.
 */
public final class ScrollToPositionTask implements Runnable {
    public final ChannelFavManager manager;
    public final int position;
    public final int kind;

    public ScrollToPositionTask(ChannelFavManager manager, int position, int kind) {
        this.manager = manager;
        this.position = position;
        this.kind = kind;
    }

    @Override
    public void run() {
        RecyclerView list = manager.recyclerView;
        int count = manager.adapter.getItemCount();
        if (list == null || count == 0) return;
        int target = position >= 0 ? position : (manager.adapter.getItemViewType(0) == 0 && count > 1 ? 1 : 0);
        target = Math.min(target, count - 1);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        if (layout != null) layout.scrollToPositionWithOffset(target, 0);
        int row = target;
        list.post(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
            View view = holder != null ? holder.itemView : list;
            view.requestFocus();
        });
    }
}
