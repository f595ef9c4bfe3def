/*
 * Links a local playlist id to a remote playlist UUID for a user, along with the last sync time
 * and revision.
 */
package com.albevo.wave_iptv.entity;

import java.util.Date;

public class PlaylistSyncMappingEntity {
    public long playlistId;

    /**
     * Starts as an empty string rather than null when the no-argument constructor is used.
     */
    public String remotePlaylistUuid = "";

    public Date lastSyncedAt;

    public long lastRevision;

    public long userId;

    public PlaylistSyncMappingEntity() {
    }

    public PlaylistSyncMappingEntity(long playlistId, String remotePlaylistUuid, long userId) {
        this.playlistId = playlistId;
        this.remotePlaylistUuid = remotePlaylistUuid;
        this.userId = userId;
    }
}
