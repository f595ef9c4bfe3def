package com.albevo.wave_iptv.entity;

import java.util.Date;

/**
 * A favourite of one user in one playlist: a row of movie_favorites.
 */
public class MovieFavoriteEntity {
    public long userId;
    public long playlistId;
    public int movieId;
    public Date addedDate = new Date();

    // Films browser: built as (userId, playlistId, movieId)
    public MovieFavoriteEntity() {
    }

    public MovieFavoriteEntity(long userId, long playlistId, int movieId) {
        this.userId = userId;
        this.playlistId = playlistId;
        this.movieId = movieId;
    }
}
