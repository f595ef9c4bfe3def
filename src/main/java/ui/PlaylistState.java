package ui;

/** One playlist's automatic update in the playlist settings: on or off, and its time of day. */
public final class PlaylistState {
    public boolean enabled;
    public int hour;
    public int minute;
}
