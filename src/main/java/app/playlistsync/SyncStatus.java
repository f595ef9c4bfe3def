package app.playlistsync;

/**
 * Plain mutable holder. deleted stays false unless set.
 */
public final class SyncStatus {
    public String remoteId;
    public String name;
    public long localId;
    public long createdAt;
    public long updatedAt;
    public boolean deleted;
}
