/*
 * Carries one watch_history row between WatchHistoryDao_Impl and its callers: who watched what,
 * when, how long, out of what total, and whether it finished. watchedAt defaults to the moment of
 * construction.
 */
package com.albevo.wave_iptv.entity;

import java.util.Date;

/**
 * One item a user watched: a row of watch_history.
 */
public class WatchHistoryEntity {
    /**
     * Left at 0 for a new entry, which the insert binds as NULL. getWatchHistory fills it from the
     * stored row.
     */
    public long id;
    public long userId;
    public long playlistId;
    public String contentType;
    /**
     * Kept as a String, while the DAO's four-key lookups compare it with contentType, user and
     * playlist.
     */
    public String contentId;
    public Date watchedAt = new Date();
    public long durationWatched;
    public long totalDuration;
    public boolean isFinished;

    // Setters the VOD player calls (added by the VOD player task).
    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setWatchedAt(Date watchedAt) {
        this.watchedAt = watchedAt;
    }

    public void setDurationWatched(long durationWatched) {
        this.durationWatched = durationWatched;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public void setFinished(boolean finished) {
        this.isFinished = finished;
    }
}
