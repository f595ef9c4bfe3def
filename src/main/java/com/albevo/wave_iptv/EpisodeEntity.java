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
}
