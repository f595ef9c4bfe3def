package com.albevo.wave_iptv.dao

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import app.dao.AppSqlStatement
import com.albevo.wave_iptv.entity.GroupLockEntity

/**
 * Groups locked by parental control per user and playlist, table group_locks.
 */
class GroupLockDao_Impl(private val __db: RoomDatabase) : GroupLockDao {
  private val __insertionAdapterOfGroupLockEntity: EntityInsertionAdapter<GroupLockEntity> =
      __db.insertionAdapter("INSERT OR REPLACE INTO `group_locks` (`userId`,`playlistId`,`groupId`,`isLocked`) VALUES (?,?,?,?)") {
        arrayOf(it.userId, it.playlistId, it.groupId, it.isLocked)
      }
  private val __preparedStmtOfDeleteGroupLock: SharedSQLiteStatement = AppSqlStatement(__db, 5)

  /** null when the group has no lock row for this user and playlist. */
  override fun isGroupLocked(groupId: Long, userId: Long, playlistId: Long): Boolean? =
      __db.runQuery("SELECT isLocked FROM group_locks WHERE userId = ? AND playlistId = ? AND groupId = ?", userId, playlistId, groupId) { firstBoolean(it) }

  override fun saveGroupLock(groupLockEntity: GroupLockEntity) {
    __db.inTransaction { __insertionAdapterOfGroupLockEntity.insert(groupLockEntity) }
  }

  override fun deleteGroupLock(userId: Long, playlistId: Long, groupId: Long) {
    __db.runStatement(__preparedStmtOfDeleteGroupLock, userId, playlistId, groupId)
  }

  /** groupId -> isLocked for every lock row of the user's playlist. */
  override fun getGroupLocks(userId: Long, playlistId: Long): LinkedHashMap<Long, Boolean> =
      __db.runQuery("SELECT groupId, isLocked FROM group_locks WHERE userId = ? AND playlistId = ?", userId, playlistId) {
        val result = LinkedHashMap<Long, Boolean>()
        while (it.moveToNext()) result[it.getLong(0)] = it.getInt(1) != 0
        result
      }
}
