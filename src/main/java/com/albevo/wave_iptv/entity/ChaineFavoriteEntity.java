package com.albevo.wave_iptv.entity;

import java.util.Date;

/**
 * A favourite channel of one user in one playlist: a row of chaine_favorites. displayOrder is the
 * user's order in the favourites list (null: after the ordered ones, newest first).
 */
public class ChaineFavoriteEntity {
    public long userId;
    public long playlistId;
    public int chaineId;
    public Date addedDate = new Date();
    public Integer displayOrder;

    public ChaineFavoriteEntity() {
    }

    public ChaineFavoriteEntity(long userId, long playlistId, int chaineId) {
        this.userId = userId;
        this.playlistId = playlistId;
        this.chaineId = chaineId;
    }
}
