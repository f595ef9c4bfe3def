package app.ui;

/** A saved film position as the VOD player prunes them: the content id and when it was saved. */
public final class PlaybackPosition {
    public String contentId;
    public long timestamp;
}
