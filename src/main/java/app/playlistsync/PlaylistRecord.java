package app.playlistsync;

/**
 * Plain mutable holder. position is boxed, so it may be null.
 */
public final class PlaylistRecord {
    public String remoteId;
    public String title;
    public long updatedAt;
    public Integer position;
}
