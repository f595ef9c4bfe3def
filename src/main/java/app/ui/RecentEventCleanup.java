package app.ui;

/** Forgets a favourite event key 150 ms after FavoriteChangeObserver saw it, so a later change is handled again. */
public final class RecentEventCleanup implements Runnable {
    public final FilmItemHolder adapter;
    public final String key;
    public final int kind;

    public RecentEventCleanup(FilmItemHolder adapter, String key, int kind) {
        this.adapter = adapter;
        this.key = key;
        this.kind = kind;
    }

    @Override
    public void run() {
        synchronized (adapter.eventLock) {
            adapter.recentEvents.remove(key);
        }
    }
}
