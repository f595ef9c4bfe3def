package com.albevo.wave_iptv.entity;

import java.util.Date;

/**
 * Playback position of a film for one user: a row of film_progress.
 */
public class FilmProgressEntity {
    public long userId;
    public long playlistId;
    public int filmId;
    public long progress;
    public long duration;
    public boolean isWatched;
    public Date lastWatchedDate;

    public FilmProgressEntity() {}

    public FilmProgressEntity(long userId, long playlistId, int filmId, long progress, long duration, boolean isWatched) {
        this.userId = userId;
        this.playlistId = playlistId;
        this.filmId = filmId;
        this.progress = progress;
        this.duration = duration;
        this.isWatched = isWatched;
        this.lastWatchedDate = new Date();
    }

    // Accessors the VOD player's progress save logs (added by the VOD player task).
    public int getFilmId() {
        return filmId;
    }

    public long getProgress() {
        return progress;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isWatched() {
        return isWatched;
    }
}
