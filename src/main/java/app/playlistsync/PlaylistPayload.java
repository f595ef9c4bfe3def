package app.playlistsync;

import java.util.ArrayList;

/**
 * One playlist as it travels through pushPlaylists and pullPlaylists, with its favourites
 * (PlaylistRecord) and watch history (SyncStatus).
 */
public final class PlaylistPayload {
    public long localPlaylistId;
    public String remotePlaylistUuid;
    public String name;
    public String type;
    public String serverUrl;
    public String username;
    public String password;
    public String epgUrl;
    public boolean isActive;
    public long lastUpdatedAt;
    public ArrayList favorites = new ArrayList();
    public ArrayList history = new ArrayList();
}
