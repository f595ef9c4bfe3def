package app.ui;

/** The fragment that owns a tab list of ListSelectionAdapter (kind 0) and hears which tab was picked. */
public interface TabSelectionListener {
    void onTabSelected(int position);
}
