/*
 * Declares series progress storage keyed by an int series id with user and playlist ids; the
 * per-user delete takes no playlist.
 */
package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.SerieProgressEntity;

public interface SerieProgressDao {

    void saveSerieProgress(SerieProgressEntity serieProgressEntity);

    void deleteSerieProgressByUser(long userId);

    SerieProgressEntity getSerieProgress(int id, long userId, long playlistId);

    void deleteSerieProgress(int id, long userId, long playlistId);
}
