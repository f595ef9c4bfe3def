/*
 * Declares the reads and writes on stored live channels. Many of the queries take both the user id
 * and the playlist id, and others take only the playlist id or neither. The default methods build
 * on the abstract ones. syncChannels compares the stored ids from getIdsInPlaylist with the ids of
 * the new list, deletes the difference through deleteByIds, then writes the whole list with
 * insertAll. getChannels turns the same id list into entities with one findByIdInPlaylist call per
 * id. Parameter order differs from method to method, so check each signature before calling.
 */
package com.albevo.wave_iptv

import app.ui.ChannelRow2
import app.ui.GroupChannelCount

/**
 * Live channels of the chaines_tv table (implemented by app.ui.ChaineTVDaoImpl).
 */
interface ChaineTVDao {
    fun insert(channel: ChaineTVEntity)
    fun insertAll(channels: List<ChaineTVEntity>)
    fun delete(channel: ChaineTVEntity)
    fun updateChaine(channel: ChaineTVEntity)
    /**
     * customName is nullable: the channel list's rename passes null for a blank name, and
     * getDisplayName falls back to the provider's name when customName is null.
     */
    fun updateCustomName(customName: String?, userId: Long, id: Int, playlistId: Long)
    fun setChannelHidden(userId: Long, id: Int, playlistId: Long, isHidden: Boolean)
    fun setGroupHidden(userId: Long, playlistId: Long, groupId: Long, isHidden: Boolean)
    /**
     * Takes the channel id before the user id, unlike setChannelHidden. The channel list's A-Z or
     * Z-A sort writes positions 0 to n-1 through it, one call per channel.
     */
    fun updateDisplayOrder(id: Int, newOrder: Int, userId: Long, playlistId: Long)
    fun resetDisplayOrder(userId: Long, playlistId: Long, groupId: Long)
    fun resetCustomNames(userId: Long, playlistId: Long, groupId: Long)
    fun findById(id: Int): ChaineTVEntity?
    fun findByIdForUser(id: Int, userId: Long, playlistId: Long): ChaineTVEntity?
    fun findByIdInPlaylist(id: Int, userId: Long, playlistId: Long): ChaineTVEntity?
    fun findByTvgId(tvgId: String): ChaineTVEntity?
    fun findByTvgIdForUser(userId: Long, playlistId: Long, tvgId: String): ChaineTVEntity?
    fun findByTvgIdOrId(value: String): ChaineTVEntity?
    fun getByGroupNameOrdered(groupe: String): ArrayList<ChaineTVEntity>
    fun getFirstGroupChannels(): ArrayList<ChaineTVEntity>
    fun findChannels(query: String, userId: Long, limit: Int, playlistId: Long): ArrayList<ChaineTVEntity>
    fun findByTvgIdLimited(limit: Int, tvgId: String, playlistId: Long): ArrayList<ChaineTVEntity>
    fun searchVisibleByNameWithOffset(query: String, userId: Long, offset: Int, playlistId: Long): ArrayList<ChaineTVEntity>
    fun findChannelsByTitle(query: String, userId: Long, limit: Int, playlistId: Long): ArrayList<ChaineTVEntity>
    fun findChannelsByDescription(query: String, userId: Long, limit: Int, playlistId: Long): ArrayList<ChaineTVEntity>
    fun findByNameIgnoreCase(userId: Long, playlistId: Long, name: String): ChaineTVEntity?
    fun findByUrlStream(userId: Long, playlistId: Long, urlStream: String): ChaineTVEntity?
    fun getOrderingSummaries(userId: Long, playlistId: Long): ArrayList<ChannelRow2>
    fun getMaxDisplayOrder(userId: Long, playlistId: Long, groupId: Long): Int
    fun countInPlaylist(userId: Long, playlistId: Long): Int
    fun countVisibleInPlaylist(userId: Long, playlistId: Long): Int
    fun countVisibleInGroup(userId: Long, playlistId: Long, groupId: Long): Int
    fun getCount(): Int
    /**
     * Elements may be null. getChannels skips them, while syncChannels compares them as they are.
     * Entity ids are a primitive int, so a null stored id always lands in the delete list.
     */
    fun getIdsInPlaylist(userId: Long, playlistId: Long): ArrayList<Int?>
    fun getTvgIds(playlistId: Long): ArrayList<String>
    fun getGroupChannelCounts(playlistId: Long): ArrayList<GroupChannelCount>
    fun getGroupChannelsOrdered(userId: Long, playlistId: Long, groupId: Long): ArrayList<ChaineTVEntity>
    fun getVisibleGroupChannelsOrdered(userId: Long, playlistId: Long, groupId: Long): ArrayList<ChaineTVEntity>
    fun getVisibleOrderedInPlaylist(userId: Long, playlistId: Long): ArrayList<ChaineTVEntity>
    fun getFirstVisiblePage(userId: Long, playlistId: Long): ArrayList<ChaineTVEntity>
    fun deleteByIds(ids: List<Int?>?, userId: Long, playlistId: Long)

    /**
     * Makes the playlist's channels those given: channels no longer listed are deleted, the others
     * inserted or replaced. Returns the number of channels kept.
     */
    fun syncChannels(userId: Long, playlistId: Long, channels: ArrayList<ChaineTVEntity>): Int {
        // Example: stored ids 1, 2, 3 and given channels 2, 3, 4 give kept {2, 3, 4} and gone [1].
        // Channel 1 is deleted, 2 and 3 are rewritten, 4 is added, and 3 is returned.
        val kept = HashSet<Int?>()
        for (channel in channels) kept.add(channel.id)
        val gone = ArrayList<Int?>()
        for (id in getIdsInPlaylist(userId, playlistId)) if (id !in kept) gone.add(id)
        // An empty gone list skips the delete call altogether.
        if (gone.isNotEmpty()) deleteByIds(gone, userId, playlistId)
        insertAll(channels)
        // Counts list entries, so two entries with the same id count twice.
        return channels.size
    }

    /** Every channel of the playlist, hidden ones included (the content update's tvg-id normalisation). */
    fun getChannels(userId: Long, playlistId: Long): ArrayList<ChaineTVEntity> {
        val channels = ArrayList<ChaineTVEntity>()
        // One lookup per id. A null id is skipped by continue, and an id whose row the lookup does
        // not find is left out.
        for (id in getIdsInPlaylist(userId, playlistId)) findByIdInPlaylist(id ?: continue, userId, playlistId)?.let { channels.add(it) }
        return channels
    }

    /** The M3U refresh: each channel's URL with the state the user gave it (favourite, name, hidden, order). */
    fun getUserStates(userId: Long, playlistId: Long): ArrayList<ChannelRow2>
    fun deleteByUrls(userId: Long, playlistId: Long, urls: List<String>)
    /** The user's channel of the playlist with the id; none for a null id. */
    fun findChannel(id: Int?, userId: Long, playlistId: Long): ChaineTVEntity? = id?.let { findByIdForUser(it, userId, playlistId) }
}
