/*
 * Records, for one user and playlist, the season and episode last watched in a series and whether
 * the series is marked watched. The full constructor stamps lastWatchedDate with the current time.
 * The empty constructor leaves the date null and the int fields at 0. The setters change season,
 * episode, flag and date in place.
 */
package com.albevo.wave_iptv.entity;

import java.util.Date;

/**
 * Last season and episode watched of a series for one user: a row of serie_progress.
 */
public class SerieProgressEntity {
    public long userId;
    public long playlistId;
    public int serieId;
    public int lastSeasonWatched;
    public int lastEpisodeWatched;
    public boolean isWatched;
    public Date lastWatchedDate;

    public SerieProgressEntity() {}

    /**
     * Stamps the current time as the watch date, so a caller that restores an older date must call
     * setLastWatchedDate afterwards.
     */
    public SerieProgressEntity(long userId, long playlistId, int serieId, int lastSeasonWatched, int lastEpisodeWatched, boolean isWatched) {
        this.userId = userId;
        this.playlistId = playlistId;
        this.serieId = serieId;
        this.lastSeasonWatched = lastSeasonWatched;
        this.lastEpisodeWatched = lastEpisodeWatched;
        this.isWatched = isWatched;
        this.lastWatchedDate = new Date();
    }

    // Accessors the VOD player's progress save calls.
    public int getLastSeasonWatched() { return lastSeasonWatched; }
    public void setLastSeasonWatched(int season) { lastSeasonWatched = season; }
    public int getLastEpisodeWatched() { return lastEpisodeWatched; }
    public void setLastEpisodeWatched(int episode) { lastEpisodeWatched = episode; }
    public boolean isWatched() { return isWatched; }
    public void setWatched(boolean watched) { isWatched = watched; }
    public void setLastWatchedDate(Date date) { lastWatchedDate = date; }
}
