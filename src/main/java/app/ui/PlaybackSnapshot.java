package app.ui;

/**
 * Plain mutable holder. Fields start at the Java defaults: null, 0 and false.
 */
public final class PlaybackSnapshot {

    public String label;

    public int count;

    public boolean enabled;

    public boolean active;

    public long timestamp;

    public PlaybackSnapshot() {
    }
}
