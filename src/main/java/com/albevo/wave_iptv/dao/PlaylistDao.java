/*
 * Declares playlist persistence, with default methods built on the abstract ones:
 * removePlaylistForUser unlinks and then deletes, and deleteByUserId repeats removePlaylistForUser
 * over each of the user's playlists. Two methods expose a playlist as LiveData for observers.
 */
package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.PlaylistEntity;

import java.util.ArrayList;
import java.util.Date;

import androidx.lifecycle.LiveData;

public interface PlaylistDao {

    ArrayList getPlaylistsByUser(long userId);

    void unlinkPlaylistFromUser(long userId, long playlistId);

    void updatePlaylistEntry(PlaylistEntity playlistEntity);

    long insertPlaylist(PlaylistEntity playlistEntity);

    ArrayList getAllPlaylists();

    PlaylistEntity getPlaylistById(long playlistId);

    void deletePlaylist(long playlistId);

    int countPlaylists();

    void updatePlaylist(PlaylistEntity infoList);

    void updateLastUpdateDate(long playlistId, Date time);

    LiveData observePlaylist(long playlistId);

    int countPlaylistsByUser(long userId);

    PlaylistEntity findPlaylist(long playlistId);

    LiveData observePlaylistUpdates(long playlistId);

    default void removePlaylistForUser(long userId, long playlistId) {
        // Unlinking runs before the delete, so the user link is removed while the playlist row
        // still exists.
        unlinkPlaylistFromUser(userId, playlistId);
        deletePlaylist(playlistId);
    }


    /** Marks the playlist active (it does not touch the user's other playlists). */
    void activatePlaylist(long playlistId);

    /** Makes this the user's only active playlist. */
    default void setActivePlaylist(long userId, long playlistId) {
        unlinkPlaylistFromUser(userId, playlistId);
        activatePlaylist(playlistId);
    }

    /** Deletes every playlist the user owns (an incomplete profile being removed). */
    default void deleteByUserId(long userId) {
        // An empty list deletes nothing; each element is cast to PlaylistEntity, so any other
        // element type throws ClassCastException.
        for (Object playlist : getPlaylistsByUser(userId)) {
            removePlaylistForUser(userId, ((PlaylistEntity) playlist).getPlaylistId());
        }
    }
}
