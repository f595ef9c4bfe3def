/*
 * Declares group locks scoped by user and playlist.
 */
package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.GroupLockEntity;

import java.util.LinkedHashMap;

public interface GroupLockDao {
    /**
     * Returns a boxed Boolean, so unboxing a null result would throw; deleteGroupLock takes its
     * three long ids in a different order, which the compiler cannot catch.
     */
    Boolean isGroupLocked(long groupId, long userId, long playlistId);

    void saveGroupLock(GroupLockEntity groupLockEntity);

    void deleteGroupLock(long userId, long playlistId, long groupId);

    LinkedHashMap getGroupLocks(long userId, long playlistId);
}
