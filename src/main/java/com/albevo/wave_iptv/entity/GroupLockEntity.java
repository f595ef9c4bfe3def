package com.albevo.wave_iptv.entity;

/**
 * A group locked by parental control for one user and playlist: a row of group_locks.
 */
public class GroupLockEntity {
    public long userId;
    public long playlistId;
    public long groupId;
    public boolean isLocked = true;
}
