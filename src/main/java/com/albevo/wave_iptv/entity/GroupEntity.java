package com.albevo.wave_iptv.entity;

import java.util.Date;

/**
 * A category (group) of a playlist: a row of the groups table. type is LIVE, VOD or SERIES; order
 * is stored as displayOrder.
 */
public class GroupEntity {
    public long id;
    public long playlistId;
    public String categoryId;
    public String originalName;
    public String customName;
    public String type;
    public int order;
    public Date addedOn;
    public boolean isVisible = true;
    public Long userId;
    public boolean isCustom;
    public String accentColor;

    public long getId() {
        return id;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getCustomName() {
        return customName;
    }

    public String getType() {
        return type;
    }

    public int getOrder() {
        return order;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean isCustom() {
        return isCustom;
    }

    // Films group drawer: the custom group's colour
    public String getAccentColor() {
        return accentColor;
    }
}
