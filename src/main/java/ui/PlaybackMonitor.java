package ui;

/** The player's playback monitor, as the VOD player declares it; the player keeps no instance. */
public final class PlaybackMonitor {
}
