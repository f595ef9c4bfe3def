package com.albevo.wave_iptv;

/**
 * One programme of the guide: a row of the epg table.
 */
public class EPGEntity {
    public long id;
    public Long playlistId;
    public String channel;
    public String title;
    public String desc;
    public String start;
    public String stop;
    public boolean isEmpty;
    public int durationMinutes;
    public int startPosition;

    /** A programme the guide can show: a channel, a start and a stop. */
    public boolean isValid() {
        return channel != null && !channel.isEmpty() && start != null && !start.isEmpty() && stop != null && !stop.isEmpty();
    }

    /** The programme's picture (XMLTV icon), when the guide gives one; not stored. */
    public String imageUrl;
}
