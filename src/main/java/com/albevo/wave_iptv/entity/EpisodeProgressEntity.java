package com.albevo.wave_iptv.entity;

import java.util.Date;

/**
 * Playback position of an episode for one user: a row of episode_progress.
 */
public class EpisodeProgressEntity {
    public long userId;
    public long playlistId;
    public String episodeId;
    public String serieId;
    public long progress;
    public long duration;
    public boolean isWatched;
    public Date lastWatchedDate;
}
