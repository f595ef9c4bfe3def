package com.albevo.wave_iptv.entity;

/**
 * Whether a user sees a group: a row of group_visibility.
 */
public class GroupVisibilityEntity {
    public long userId;
    public long groupId;
    public boolean isVisible;

    public GroupVisibilityEntity() {}

    public GroupVisibilityEntity(long userId, long groupId, boolean isVisible) {
        this.userId = userId;
        this.groupId = groupId;
        this.isVisible = isVisible;
    }
}
