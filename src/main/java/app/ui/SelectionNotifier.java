package app.ui;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Runnable for the channel navigator adapter.
 *
 * Kind 0: hands the view holder at the position back to the adapter
 * Other kinds: refreshes the selection state of the item at the position
 */
public final class SelectionNotifier implements Runnable {

    public final int kind;
    public final ChannelNavigatorAdapter owner;
    public final int position;

    public SelectionNotifier(ChannelNavigatorAdapter owner, int position, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ChannelNavigatorAdapter adapter = owner;
                // Only a ChannelViewHolder2 is handed to the adapter. Any other result, including
                // null, is ignored.
                RecyclerView.ViewHolder vh = adapter.recyclerView.findViewHolderForAdapterPosition(position);
                if (vh instanceof ChannelViewHolder2) {
                    adapter.scrollToViewHolder((ChannelViewHolder2) vh);
                }
                return;

            case 1:
                // The payload lets the adapter rebind only the selection state. Kinds 1, 2, 3 and
                // all others behave the same.
                owner.notifyItemChanged(position, "SELECTION_CHANGED");
                return;

            case 2:
                owner.notifyItemChanged(position, "SELECTION_CHANGED");
                return;

            case 3:
                owner.notifyItemChanged(position, "SELECTION_CHANGED");
                return;

            default:
                owner.notifyItemChanged(position, "SELECTION_CHANGED");
                return;
        }
    }
}
