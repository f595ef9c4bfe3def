package app.ui;

/** The "clear history" row that heads the watch-history list. */
public final class HistoryHeaderItem extends HistoryListItem {
    @Override
    public int getViewType() {
        return 0;
    }
}
