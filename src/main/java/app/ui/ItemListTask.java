package app.ui;

import app.lists.ItemListAdapter;

/** UI-thread action on the list-mode adapter. Kind 2 empties it before a group is loaded. */
public final class ItemListTask implements Runnable {
    public final ItemListAdapter adapter;
    public final int kind;

    public ItemListTask(ItemListAdapter adapter, int kind) {
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) {
            adapter.items.clear();
            adapter.notifyDataSetChanged();
        }
    }
}
