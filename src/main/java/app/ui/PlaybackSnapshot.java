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

    /** The live player's state when it hands over: stream URL, channel id, playing, position. */
    public String url;

    public String channelId;

    public PlaybackSnapshot() {
    }

    public PlaybackSnapshot(String url, String channelId, boolean playing, long positionMs) {
        this.url = url;
        this.channelId = channelId;
        this.active = playing;
        this.timestamp = positionMs;
    }
}
