package com.albevo.wave_iptv.dao

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import com.albevo.wave_iptv.entity.GroupVisibilityEntity

/**
 * Which groups a user sees, table group_visibility (a group without a row is visible).
 */
class GroupVisibilityDao_Impl(private val __db: RoomDatabase) : GroupVisibilityDao {
  private val __insertionAdapterOfGroupVisibilityEntity: EntityInsertionAdapter<GroupVisibilityEntity> =
      __db.insertionAdapter("INSERT OR REPLACE INTO `group_visibility` (`userId`,`groupId`,`isVisible`) VALUES (?,?,?)") {
        arrayOf(it.userId, it.groupId, it.isVisible)
      }

  override fun saveGroupVisibility(groupVisibilityEntity: GroupVisibilityEntity) {
    __db.inTransaction { __insertionAdapterOfGroupVisibilityEntity.insert(groupVisibilityEntity) }
  }

  /** groupId -> isVisible for every row of the user. */
  override fun getGroupVisibilities(userId: Long): LinkedHashMap<Long, Boolean> =
      __db.runQuery("SELECT groupId, isVisible FROM group_visibility WHERE userId = ?", userId) {
        val result = LinkedHashMap<Long, Boolean>()
        while (it.moveToNext()) result[it.getLong(0)] = it.getInt(1) != 0
        result
      }

  /** null when the user has no row for the group. */
  override fun isGroupVisible(groupId: Long, userId: Long): Boolean? =
      __db.runQuery("SELECT isVisible FROM group_visibility WHERE userId = ? AND groupId = ?", userId, groupId) { firstBoolean(it) }

  override fun updateGroupVisibilities(groupVisibilities: ArrayList<GroupVisibilityEntity>) {
    __db.inTransaction { __insertionAdapterOfGroupVisibilityEntity.insert(groupVisibilities) }
  }
}
