/*
 * Declares favourite-movie storage per user and playlist: save, remove, check and several list
 * queries.
 */
package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.MovieFavoriteEntity;

import java.util.ArrayList;

public interface MovieFavoriteDao {

    void saveFavoriteMovie(MovieFavoriteEntity movieFavoriteEntity);

    void deleteFavoriteMoviesByUser(long userId, long playlistId);

    void removeFavoriteMovie(int id, long userId, long playlistId);

    boolean isFavoriteMovie(int id, long userId, long playlistId);

    /**
     * Returns a raw ArrayList, so element types are not checked at compile time, unlike the typed
     * getFavoriteMovieEntries.
     */
    ArrayList getFavoriteMovieIds(long userId, long playlistId);

    ArrayList getFavoriteMovies(long userId, long playlistId);

    ArrayList getRecentFavoriteMovies(long userId, long playlistId);

    /** The favourite rows themselves (ids and dates), for the cloud sync. */
    ArrayList<MovieFavoriteEntity> getFavoriteMovieEntries(long userId, long playlistId);
}
