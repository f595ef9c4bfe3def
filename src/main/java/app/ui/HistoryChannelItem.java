package app.ui;

/** A watched channel's row in the watch-history list. */
public final class HistoryChannelItem extends HistoryListItem {
    public final ChannelHistoryItem item;

    public HistoryChannelItem(ChannelHistoryItem item) {
        this.item = item;
    }

    @Override
    public int getViewType() {
        return 1;
    }
}
