/*
 * Declares storage for entries of custom groups: inserting, listing, counting, finding, removing
 * and repositioning. Most methods address an entry by group id plus content id, playlist id and
 * content type.
 */
package com.albevo.wave_iptv.dao;

import com.albevo.wave_iptv.entity.CustomGroupEntryEntity;

import java.util.ArrayList;

public interface CustomGroupEntryDao {

    long insertGroupEntry(CustomGroupEntryEntity customGroupEntryEntity);

    int countEntriesInGroup(long groupId);

    ArrayList getEntriesByGroup(long groupId);

    void deleteEntriesOfGroup(long groupId);

    int countGroupEntriesOfType(long groupId, long userId, long playlistId, String contentType);

    CustomGroupEntryEntity findGroupEntry(long groupId, long contentId, long playlistId, String contentType);

    void removeGroupEntry(long groupId, long contentId, long playlistId, String contentType);

    int countDistinctPlaylists(long groupId);

    /**
     * Position comes before the entry id, and both are numeric, so swapped arguments still
     * compile.
     */
    void updateEntryPosition(int position, long entryId);
}
