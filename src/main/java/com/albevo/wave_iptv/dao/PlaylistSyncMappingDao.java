/*
 * Declares lookup of a playlist's sync mapping by local playlist id or by remote UUID, and saving
 * one.
 */
package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.PlaylistSyncMappingEntity;

public interface PlaylistSyncMappingDao {
    PlaylistSyncMappingEntity getMappingByPlaylistId(long playlistId);

    PlaylistSyncMappingEntity getMappingByRemoteUuid(String remoteUuid);

    void saveSyncMapping(PlaylistSyncMappingEntity mapping);
}
