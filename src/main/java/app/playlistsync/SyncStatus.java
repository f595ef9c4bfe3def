package app.playlistsync;

/**
 * Plain mutable holder for one synced watch-history entry. deleted stays false unless set.
 */
public final class SyncStatus {
    public String remoteId;
    public String name;
    public long localId;
    public long createdAt;
    public long updatedAt;
    public boolean deleted;
    public String contentId;
    public String contentType;
    public long watchedAt;
    public long durationWatched;
    public long totalDuration;
    public boolean finished;
}
