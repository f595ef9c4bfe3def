package app.ui;

/**
 * Row of the live player's watch-history list: the "clear history" row (HistoryHeaderItem) or a
 * watched channel (HistoryChannelItem).
 */
public abstract class HistoryListItem {
}
