package playlist;

/** The outcome of adding a playlist: the new playlist's id (-1 on failure) and the error text. */
public final class PlaylistSaveResult {
    public final boolean success;
    public final String error;
    public final long userId;
    public final long playlistId;

    public PlaylistSaveResult(boolean success, String error, long userId, long playlistId) {
        this.success = success;
        this.error = error;
        this.userId = userId;
        this.playlistId = playlistId;
    }
}
