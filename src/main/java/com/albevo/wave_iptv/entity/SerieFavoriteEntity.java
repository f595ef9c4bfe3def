package com.albevo.wave_iptv.entity;

import java.util.Date;

/**
 * A favourite of one user in one playlist: a row of serie_favorites.
 */
public class SerieFavoriteEntity {
    public long userId;
    public long playlistId;
    public int serieId;
    public Date addedDate = new Date();

    public SerieFavoriteEntity() {
    }

    public SerieFavoriteEntity(long userId, long playlistId, int serieId) {
        this.userId = userId;
        this.playlistId = playlistId;
        this.serieId = serieId;
    }
}
