/*
 * Removes rows of continue_watching by contentId through one reusable delete statement, each call
 * in its own transaction. The changed-row count from runStatement is dropped.
 */
package com.albevo.wave_iptv.dao

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

/**
 * Items to resume, table continue_watching.
 */
class ContinueWatchingDao_Impl(private val __db: RoomDatabase) : ContinueWatchingDao {
  private val __preparedStmtOfRemoveContinueWatching: SharedSQLiteStatement = __db.sharedStatement("DELETE FROM continue_watching WHERE contentId = ?")

  override fun removeContinueWatching(contentId: Long) {
    __db.runStatement(__preparedStmtOfRemoveContinueWatching, contentId)
  }
}
