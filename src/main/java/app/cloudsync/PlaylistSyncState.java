/*
 * Mutable holder with no logic that groups a playlist entity with its title, remote uuid and
 * untyped lists of channels, tags, favorites and history.
 */
package app.cloudsync;

import com.albevo.wave_iptv.entity.PlaylistEntity;

import java.util.List;

public final class PlaylistSyncState {
    public PlaylistEntity playlist;
    public String title;
    public List channels;
    public List tags;
    public List favorites;
    public List history;
    public List movieFavorites;
    public List serieFavorites;
    public List channelFavorites;
    public String remoteUuid;
}
