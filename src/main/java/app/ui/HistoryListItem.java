package app.ui;

/**
 * Row of the live player's watch-history list: the "clear history" row (HistoryHeaderItem, view
 * type 0) or a watched channel (HistoryChannelItem, view type 1).
 */
public abstract class HistoryListItem {
    public abstract int getViewType();
}
