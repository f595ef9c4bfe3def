package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.GroupLockEntity;

import java.util.LinkedHashMap;

public interface GroupLockDao {
    /**
     * Boxed Boolean: unboxing it throws NullPointerException if null comes back.
     */
    Boolean isGroupLocked(long groupId, long userId, long playlistId);

    void saveGroupLock(GroupLockEntity groupLockEntity);

    void setGroupLocked(long groupId, long id, long block);

    LinkedHashMap getGroupLocks(long userId, long playlistId);
}
