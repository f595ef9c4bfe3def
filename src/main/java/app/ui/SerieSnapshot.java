package app.ui;

/** A stored series as the M3U refresh matches it: its key (the id as text) and the date it was added. */
public final class SerieSnapshot {
    public final String url;
    public final long createdAt;

    public SerieSnapshot(String url, long createdAt) {
        this.url = url;
        this.createdAt = createdAt;
    }
}
