package syncsnapshot;

/**
 * Holds the collector that reads a user's playlists, favourites and history for a push.
 */
public final class SnapshotHolder {
    public final Object collector;

    public SnapshotHolder(Object collector) {
        this.collector = collector;
    }
}
