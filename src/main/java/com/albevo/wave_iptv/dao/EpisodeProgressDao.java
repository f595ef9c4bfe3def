/*
 * Declares per-episode progress storage keyed by user, playlist and a String id, with save, read,
 * reset and list operations.
 */
package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.EpisodeProgressEntity;

import java.util.ArrayList;

public interface EpisodeProgressDao {

    /**
     * Takes no playlist id, so it cannot be limited to one playlist.
     */
    void deleteEpisodeProgressByUser(long userId);

    EpisodeProgressEntity getEpisodeProgress(long userId, long playlistId, String id);

    void saveEpisodeProgress(EpisodeProgressEntity episodeProgressEntity);

    void resetEpisodeProgress(long userId, long playlistId, String id);

    ArrayList getEpisodeProgressList(long userId, long playlistId, String id);
}
