package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.CustomGroupEntryEntity;

import java.util.ArrayList;

/**
 * Entries are addressed by entry id, group id, item type and type id; countAllEntries is the only
 * method keyed by user.
 */
public interface CustomGroupEntryDao {

    long insertGroupEntry(CustomGroupEntryEntity customGroupEntryEntity);

    int countEntriesInGroup(long groupId);

    ArrayList getEntriesByGroup(long groupId);

    void deleteEntry(long entryId);

    int findEntryPosition(long entryId, long groupId, long itemType, String typeId);

    CustomGroupEntryEntity findGroupEntry(long entryId, long groupId, long itemType, String typeId);

    void updateGroupEntry(long entryId, long position, long groupId, String typeId);

    int countAllEntries(long userId);

    void deleteEntriesOfGroup(int groupId, long itemType);
}
