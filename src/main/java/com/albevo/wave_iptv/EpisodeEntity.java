package com.albevo.wave_iptv;

/**
 * One episode of a series: a row of the episodes table, keyed by the provider's episode id.
 */
public class EpisodeEntity {
    public String id;
    public Long userId;
    public Long playlistId;
    public String serieId;
    public int episodeNum;
    public String title;
    public int season;
    public String containerExtension;
    public int durationSecs;
    public String duration;
    public String videoCodec;
    public int videoWidth;
    public int videoHeight;
    public String videoFrameRate;
    public String audioCodec;
    public int audioChannels;
    public String audioLanguage;
    public int audioBitrate;
    public int bitrate;
    public String added;
    public String directSource;
    public String thumbnailUrl;
    public long episodeProgress;
    public long episodeDuration;
    public boolean isWatched;

    // Accessors the players and details screens call (added by the VOD player task).
    public String getTitle() {
        return title;
    }

    public String getSerieId() {
        return serieId;
    }

    public String getContainerExtension() {
        return containerExtension;
    }

    public String getAdded() {
        return added;
    }

    /** The only date an episode row holds: when the provider added it; "" when unknown. */
    public String getReleaseDate() {
        return added != null ? added : "";
    }

    /** The episode's synopsis (get_series_info "info.plot"), kept in memory only, not stored. */
    public String plot;
}
