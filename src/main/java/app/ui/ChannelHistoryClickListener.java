package app.ui;

/** What the live player's history list asks of its host: the "clear history" row was chosen. */
public interface ChannelHistoryClickListener {
    void onClearHistoryRequested();
}
