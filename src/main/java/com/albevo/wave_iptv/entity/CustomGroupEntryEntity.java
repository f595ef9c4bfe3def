package com.albevo.wave_iptv.entity;

import java.util.Date;

/**
 * One item (film, series or channel) placed in a user's custom group: a row of custom_group_entries.
 */
public class CustomGroupEntryEntity {
    public long id;
    public long groupId;
    public String contentType;
    public long contentId;
    public long playlistId;
    public long userId;
    public Date addedAt = new Date();
    public int position;
}
