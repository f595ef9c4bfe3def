package app.data;

/**
 * Outcome of a session recovery at start-up: which stores held a session and whether a usable
 * user and playlist pair was put back in force.
 */
public final class SessionState {
    public final boolean hasLocalSession;
    public final boolean hasBackupSession;
    public final boolean autoRestored;
    public final long userId;
    public final long playlistId;

    public SessionState(boolean hasLocalSession, boolean hasBackupSession, boolean autoRestored, long userId, long playlistId) {
        this.hasLocalSession = hasLocalSession;
        this.hasBackupSession = hasBackupSession;
        this.autoRestored = autoRestored;
        this.userId = userId;
        this.playlistId = playlistId;
    }
}
