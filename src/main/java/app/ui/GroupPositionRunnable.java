package app.ui;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Posted step of the group navigator adapter. Kinds 0-3 refresh only the selection state of the
 * row at the position; kind 4 retries centring the selected row once it has a holder.
 */
public final class GroupPositionRunnable implements Runnable {
    public final GroupNavigatorAdapter adapter;
    public final int position;
    public final int kind;

    public GroupPositionRunnable(GroupNavigatorAdapter adapter, int position, int kind) {
        this.adapter = adapter;
        this.position = position;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 4) {
            RecyclerView recyclerView = adapter.recyclerView;
            if (recyclerView != null) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder instanceof GroupViewHolder4) {
                    adapter.centerViewHolder((GroupViewHolder4) holder);
                }
            }
            return;
        }
        adapter.notifyItemChanged(position, "SELECTION_CHANGED");
    }
}
