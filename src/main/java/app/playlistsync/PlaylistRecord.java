package app.playlistsync;

/**
 * Plain mutable holder for one synced favourite. position and displayOrder are boxed, so they may
 * be null.
 */
public final class PlaylistRecord {
    public String remoteId;
    public String title;
    public long updatedAt;
    public Integer position;
    public String contentId;
    public String contentType;
    public long addedAt;
    public Integer displayOrder;
}
