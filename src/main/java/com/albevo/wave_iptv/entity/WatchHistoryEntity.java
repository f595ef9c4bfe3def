package com.albevo.wave_iptv.entity;

import java.util.Date;

/**
 * One item a user watched: a row of watch_history.
 */
public class WatchHistoryEntity {
    public long id;
    public long userId;
    public long playlistId;
    public String contentType;
    public String contentId;
    public Date watchedAt = new Date();
    public long durationWatched;
    public long totalDuration;
    public boolean isFinished;
}
