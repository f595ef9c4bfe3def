/*
 * Declares favourite-series storage per user and playlist, mirroring the movie favourites with
 * save, remove, check and list queries.
 */
package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.SerieFavoriteEntity;

import java.util.ArrayList;

public interface SerieFavoriteDao {

    ArrayList getFavoriteSerieIds(long userId, long playlistId);

    /**
     * The raw ArrayList leaves element types unchecked; only getFavoriteSerieEntries returns a
     * typed list.
     */
    ArrayList getFavoriteSeriesOrdered(long userId, long playlistId);

    void saveFavoriteSerie(SerieFavoriteEntity serieFavoriteEntity);

    void deleteFavoriteSeriesByUser(long userId, long playlistId);

    void removeFavoriteSerie(int id, long userId, long playlistId);

    boolean isFavoriteSerie(int id, long userId, long playlistId);

    ArrayList getFavoriteSeries(long userId, long playlistId);

    /** The favourite rows themselves (ids and dates), for the cloud sync. */
    ArrayList<SerieFavoriteEntity> getFavoriteSerieEntries(long userId, long playlistId);
}
