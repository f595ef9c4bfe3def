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
}
