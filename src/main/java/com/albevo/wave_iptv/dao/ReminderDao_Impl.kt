/*
 * Saves programme reminders and switches them off by id; both writes go through the RoomDatabase
 * helpers.
 */
package com.albevo.wave_iptv.dao

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import app.dao.AppSqlStatement
import com.albevo.wave_iptv.entity.ReminderEntity

/**
 * Programme reminders, table reminders.
 */
class ReminderDao_Impl(private val __db: RoomDatabase) : ReminderDao {
  /**
   * nullif binds an id of 0 as NULL, so a new reminder with id 0 is never stored under key 0,
   * while a nonzero id replaces the row already holding that id.
   */
  private val __insertionAdapterOfReminderEntity: EntityInsertionAdapter<ReminderEntity> =
      __db.insertionAdapter("INSERT OR REPLACE INTO `reminders` (`id`,`userId`,`contentType`,`contentId`,`title`,`scheduledAt`,`note`,`isActive`,`isRecurring`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)") {
        arrayOf(it.id, it.userId, it.contentType, it.contentId, it.title, it.scheduledAt, it.note, it.isActive, it.isRecurring)
      }

  private val __preparedStmtOfDeactivateReminder = AppSqlStatement(__db, 21)

  /**
   * Returns the row id SQLite records for the inserted row.
   */
  override fun saveReminder(reminderEntity: ReminderEntity): Long =
    __db.inTransaction { __insertionAdapterOfReminderEntity.insertAndReturnId(reminderEntity) }

  override fun deactivateReminder(id: Long) {
    __db.runStatement(__preparedStmtOfDeactivateReminder, id)
  }
}
