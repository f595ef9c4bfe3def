package app.customgroups

import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.entity.CustomGroupEntryEntity
import com.albevo.wave_iptv.entity.GroupEntity
import java.util.Date

/** Custom groups of a profile: groups rows marked custom, with their entries (custom_group_entries). */
class CustomGroupRepository(private val database: AppDatabase?) {

    /** A new custom group of this type, placed after the playlist's groups. */
    fun createGroup(userId: Long, playlistId: Long, type: String, name: String, color: String?): GroupEntity {
        val dao = database!!.getGroupDao()
        val group = GroupEntity()
        group.playlistId = playlistId
        group.userId = userId
        group.type = type
        group.originalName = name
        group.customName = name
        group.categoryId = "custom_" + System.currentTimeMillis()
        group.isCustom = true
        group.accentColor = color
        group.addedOn = Date()
        group.order = dao.findByPlaylist(playlistId).size
        group.id = dao.insertGroup(group)
        return group
    }

    fun groupsOfType(userId: Long, playlistId: Long, type: String): ArrayList<GroupEntity> =
        database!!.getGroupDao().findCustomByUserPlaylistAndType(userId, playlistId, type)

    /** A null or blank colour leaves the group without one. */
    fun updateColor(groupId: Long, hex: String?) {
        val dao = database!!.getGroupDao()
        val group = dao.findById(groupId) ?: return
        group.accentColor = hex?.takeIf { it.isNotBlank() }
        dao.updateGroup(group)
    }

    /** Adds the item at the end of the group; null when it is already there. */
    fun addItemToCustomGroup(groupId: Long, contentId: Long, playlistId: Long, contentType: String, userId: Long): Long? {
        val dao = database!!.getCustomGroupEntryDao()
        if (dao.findGroupEntry(groupId, contentId, playlistId, contentType) != null) return null
        val entry = CustomGroupEntryEntity()
        entry.groupId = groupId
        entry.contentId = contentId
        entry.playlistId = playlistId
        entry.userId = userId
        entry.contentType = contentType
        entry.position = dao.countEntriesInGroup(groupId)
        return dao.insertGroupEntry(entry)
    }

    fun removeItem(groupId: Long, contentId: Long, playlistId: Long, contentType: String) =
        database!!.getCustomGroupEntryDao().removeGroupEntry(groupId, contentId, playlistId, contentType)

    @Suppress("UNCHECKED_CAST")
    fun entries(groupId: Long): List<CustomGroupEntryEntity> =
        database!!.getCustomGroupEntryDao().getEntriesByGroup(groupId) as List<CustomGroupEntryEntity>
}
