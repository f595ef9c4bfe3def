/*
 * Declares the data access for playlist groups, where only findOrCreateGroup has a body, built
 * from three of the declared calls. It looks a group up twice, first by category, original name
 * and type, then by original name and type alone. Only when both miss does it insert a new group,
 * whose order is the playlist's current group count.
 */
package com.albevo.wave_iptv.dao

import com.albevo.wave_iptv.entity.GroupEntity
import java.util.Date

/**
 * Categories (groups) of the playlists, table groups (implemented by app.dao.GroupDao_Impl).
 */
interface GroupDao {
    fun deleteGroup(group: GroupEntity)
    fun updateGroup(group: GroupEntity)
    fun updateDisplayOrder(order: Int, groupId: Long)
    fun setFlagById(id: Long)
    fun insertGroup(group: GroupEntity): Long
    fun insertAllGroups(groups: ArrayList<GroupEntity>): List<Long>
    fun insertGroupAndGetId(group: GroupEntity): Long
    fun shiftDisplayOrder(playlistId: Long, newDisplayOrder: Long): Int
    fun deleteCustomGroup(playlistId: Long, groupName: String)
    fun findVisibleByPlaylist(playlistId: Long): ArrayList<GroupEntity>
    /**
     * findOrCreateGroup uses the size of this list as the display order of a new group.
     */
    fun findByPlaylist(playlistId: Long): ArrayList<GroupEntity>
    fun findByPlaylistAndType(playlistId: Long, type: String): ArrayList<GroupEntity>
    fun findById(groupId: Long): GroupEntity?
    fun findByPlaylistAndCategory(playlistId: Long, categoryId: String): GroupEntity?
    fun findByPlaylistAndOriginalName(playlistId: Long, name: String): GroupEntity?
    fun findByPlaylistOriginalNameAndType(playlistId: Long, originalName: String, type: String): GroupEntity?
    fun findByPlaylistAndName(playlistId: Long, name: String): GroupEntity?
    fun findByPlaylistTypeAndName(playlistId: Long, name: String, type: String): GroupEntity?
    fun findCustomByUserAndType(userId: Long, type: String): ArrayList<GroupEntity>
    fun findCustomByUserPlaylistAndType(userId: Long, playlistId: Long, type: String): ArrayList<GroupEntity>
    /**
     * findOrCreateGroup tries this lookup first and falls back to
     * findByPlaylistOriginalNameAndType only when it returns null.
     */
    fun findByPlaylistCategoryOriginalAndType(playlistId: Long, categoryId: String, originalName: String, type: String): GroupEntity?
    fun deleteByOriginalName(playlistId: Long, originalName: String)
    fun updateCategoryName(groupId: Long, newName: String): Int

    /**
     * Returns the playlist's group with this category, name and type, creating it (visible, after
     * the last group) when there is none.
     */
    fun findOrCreateGroup(playlistId: Long, categoryId: String, originalName: String, type: String, userId: Long?): GroupEntity? {
        // The fallback lookup ignores categoryId, so a group matching only by original name and
        // type is returned even when its category differs from the one asked for.
        val existing = findByPlaylistCategoryOriginalAndType(playlistId, categoryId, originalName, type)
            ?: findByPlaylistOriginalNameAndType(playlistId, originalName, type)
        if (existing != null) return existing
        val group = GroupEntity()
        group.playlistId = playlistId
        group.categoryId = categoryId
        group.originalName = originalName
        group.type = type
        group.userId = userId
        group.addedOn = Date()
        // The count is taken before the insert, so a playlist with three groups gives the new one
        // order 3.
        group.order = findByPlaylist(playlistId).size
        // id is filled from what insertGroup returns, so the caller gets the group back with that
        // value set.
        group.id = insertGroup(group)
        return group
    }

    /** After an M3U refresh: removes the playlist's provider groups that no film, series or channel uses any more. */
    fun deleteUnusedGroupsForPlaylist(userId: Long, playlistId: Long): Int
}
