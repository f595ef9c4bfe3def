/*
 * Holds one user's saved position in one episode of a playlist, with the episode's length and a
 * watched flag. The six-argument constructor stamps lastWatchedDate with the current time, and the
 * empty one leaves it null. The setters let a caller change position, length, flag and date on an
 * existing object before it is stored again.
 */
package com.albevo.wave_iptv.entity;

import java.util.Date;

/**
 * Playback position of an episode for one user: a row of episode_progress.
 */
public class EpisodeProgressEntity {
    public long userId;
    public long playlistId;
    public String episodeId;
    /**
     * Neither constructor sets serieId; it stays null unless it is assigned directly.
     */
    public String serieId;
    public long progress;
    public long duration;
    public boolean isWatched;
    public Date lastWatchedDate;

    public EpisodeProgressEntity() {}

    public EpisodeProgressEntity(long userId, long playlistId, String episodeId, long progress, long duration, boolean isWatched) {
        this.userId = userId;
        this.playlistId = playlistId;
        this.episodeId = episodeId;
        this.progress = progress;
        this.duration = duration;
        this.isWatched = isWatched;
        this.lastWatchedDate = new Date();
    }

    // Accessors the VOD player's progress save calls.
    public String getEpisodeId() { return episodeId; }
    public long getProgress() { return progress; }
    public long getDuration() { return duration; }
    public boolean isWatched() { return isWatched; }
    public void setProgress(long progress) { this.progress = progress; }
    public void setDuration(long duration) { this.duration = duration; }
    public void setWatched(boolean watched) { isWatched = watched; }
    public void setLastWatchedDate(Date date) { lastWatchedDate = date; }
}
