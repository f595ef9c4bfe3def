/*
 * Reads and writes watch_history rows through Room. There is one insert-or-replace adapter, three
 * held DELETE statements and three read queries, and the user and playlist scope each row. Each
 * write acquires its statement, binds it, runs it inside a transaction and then releases it. Each
 * read acquires a RoomSQLiteQuery, runs it through query(), and closes the cursor and releases the
 * query in finally. Every method starts with assertNotSuspendingTransaction, so a call made inside
 * a suspending Room transaction fails at once.
 */
package com.albevo.wave_iptv.dao

import android.database.Cursor
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.EntityUpsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.sqlite.db.SupportSQLiteStatement
import app.iptv.util.IptvUtils
import com.albevo.wave_iptv.entity.WatchHistoryEntity
import androidx.room.util.query
import androidx.room.util.getColumnIndexOrThrow

/**
 * What a user watched, newest first, table watch_history.
 */
class WatchHistoryDao_Impl(private val __db: RoomDatabase) : WatchHistoryDao {
  /**
   * OR REPLACE makes a row that clashes on a key replace the stored one instead of failing the
   * insert. An id of 0 is bound as NULL, so a fresh entity carries no id of its own, while any
   * other id overwrites that row.
   */
  private val insertAdapter: EntityInsertionAdapter<WatchHistoryEntity> = object : EntityInsertionAdapter<WatchHistoryEntity>(__db) {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `watch_history` (`id`,`userId`,`playlistId`,`contentType`,`contentId`,`watchedAt`,`durationWatched`,`totalDuration`,`isFinished`) VALUES (?,?,?,?,?,?,?,?,?)"
    override fun bind(statement: SupportSQLiteStatement, entity: WatchHistoryEntity) {
      if (entity.id == 0L) statement.bindNull(1) else statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.userId)
      statement.bindLong(3, entity.playlistId)
      if (entity.contentType == null) statement.bindNull(4) else statement.bindString(4, entity.contentType)
      if (entity.contentId == null) statement.bindNull(5) else statement.bindString(5, entity.contentId)
      // watchedAt is stored as the Long that IptvUtils.dateToMillis returns. A null result is
      // stored as NULL, and getWatchHistory converts the value back with IptvUtils.toDate.
      val watchedAt: Long? = IptvUtils.dateToMillis(entity.watchedAt)
      if (watchedAt == null) statement.bindNull(6) else statement.bindLong(6, watchedAt)
      statement.bindLong(7, entity.durationWatched)
      statement.bindLong(8, entity.totalDuration)
      // Stored as 1 or 0, and getWatchHistory reads any non-zero value as true.
      statement.bindLong(9, if (entity.isFinished) 1L else 0L)
    }
  }
  /**
   * Held statement that deletes every row of one user across all playlists. deleteWatchHistory
   * binds its only placeholder.
   */
  private val updateAdapter: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
    override fun createQuery(): String = "DELETE FROM watch_history WHERE userId = ?"
  }
  /**
   * Deletes one item's rows for one user and playlist. removeWatchHistoryEntry binds the four
   * placeholders in this order.
   */
  private val deleteAdapter: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
    override fun createQuery(): String = "DELETE FROM watch_history WHERE userId = ? AND playlistId = ? AND contentType = ? AND contentId = ?"
  }
  /** Keeps the 100 newest entries of a user's playlist. */
  private val statementPool: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
    // With 130 rows for one user and playlist, the subquery keeps the 100 latest by watchedAt and
    // the outer DELETE removes the other 30. With 100 rows or fewer, nothing is deleted. SQLite
    // sorts NULL watchedAt last under DESC, so those rows are the first to go.
    override fun createQuery(): String = "DELETE FROM watch_history WHERE userId = ? AND playlistId = ? AND id NOT IN (SELECT id FROM watch_history WHERE userId = ? AND playlistId = ? ORDER BY watchedAt DESC LIMIT 100)"
  }

    /**
     * Clears the user's history in all playlists in one transaction. The count of deleted rows is
     * dropped.
     */
    override fun deleteWatchHistory(userId: Long) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _preparedStmt: SharedSQLiteStatement = updateAdapter
        // acquire() can hand back the statement that SharedSQLiteStatement keeps for reuse, so it
        // has to go back through release() once the work is done.
        val _stmt: SupportSQLiteStatement = _preparedStmt.acquire()
        _stmt.bindLong(1, userId)
        try {
            _db.beginTransaction()
            // s() runs only when c() returns without throwing, while m() runs in either case. The
            // outer finally hands _stmt back through l even if c() or m() throws. All
            // statement-based write methods below follow this nesting.
            try {
                _stmt.executeUpdateDelete()
                _db.setTransactionSuccessful()
            } finally {
                _db.endTransaction()
            }
        } finally {
            _preparedStmt.release(_stmt)
        }
    }


    /**
     * userId and playlistId are each bound twice (positions 1–2 and 3–4), so the held statement
     * must declare four placeholders in that order. The Int from c() is returned only after s()
     * has run.
     */
    override fun cleanupWatchHistory(userId: Long, playlistId: Long): Int {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _preparedStmt: SharedSQLiteStatement = statementPool
        val _stmt: SupportSQLiteStatement = _preparedStmt.acquire()
        _stmt.bindLong(1, userId)
        _stmt.bindLong(2, playlistId)
        _stmt.bindLong(3, userId)
        _stmt.bindLong(4, playlistId)
        try {
            _db.beginTransaction()
            try {
                // The number of rows deleted: 0 when the pair already had 100 entries or fewer.
                val _result: Int = _stmt.executeUpdateDelete()
                _db.setTransactionSuccessful()
                return _result
            } finally {
                _db.endTransaction()
            }
        } finally {
            _preparedStmt.release(_stmt)
        }
    }


    /**
     * True when a row matches all four keys. COUNT(*) > 0 always yields one row holding 1 or 0, so
     * moveToFirst succeeds and the false branch only guards.
     */
    override fun hasWatchHistory(contentType: String, contentId: String, userId: Long, playlistId: Long): Boolean {
        val _sql: String = "SELECT COUNT(*) > 0 FROM watch_history WHERE userId = ? AND playlistId = ? AND contentType = ? AND contentId = ?"
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 4)
        _statement.bindLong(1, userId)
        _statement.bindLong(2, playlistId)
        _statement.bindString(3, contentType)
        _statement.bindString(4, contentId)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        // The arguments false and null mean the cursor is not copied and no CancellationSignal is
        // passed.
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            return if (_cursor.moveToFirst()) _cursor.getInt(0) != 0 else false
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    /**
     * A row with the same contentId but another contentType does not count.
     */
    override fun isWatched(userId: Long, playlistId: Long, contentId: String): Boolean {
        val _sql: String = "SELECT COUNT(*) > 0 FROM watch_history WHERE userId = ? AND playlistId = ? AND contentType = ? AND contentId = ?"
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 4)
        _statement.bindLong(1, userId)
        _statement.bindLong(2, playlistId)
        // contentType is fixed to "LIVE". isWatched(u, p, id) equals hasWatchHistory("LIVE", id,
        // u, p), since both use the same SQL.
        _statement.bindString(3, "LIVE")
        _statement.bindString(4, contentId)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            return if (_cursor.moveToFirst()) _cursor.getInt(0) != 0 else false
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    /**
     * Because the adapter inserts with OR REPLACE, saving an entity that keeps its non-zero id
     * replaces its row instead of adding a second one.
     */
    override fun insertWatchEntry(entry: WatchHistoryEntity) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        _db.beginTransaction()
        try {
            insertAdapter.insert(entry)
            _db.setTransactionSuccessful()
        } finally {
            _db.endTransaction()
        }
    }


    /**
     * When no row matches all four keys, nothing changes and no error is raised.
     */
    override fun removeWatchHistoryEntry(contentType: String, contentId: String, userId: Long, playlistId: Long) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _preparedStmt: SharedSQLiteStatement = deleteAdapter
        val _stmt: SupportSQLiteStatement = _preparedStmt.acquire()
        _stmt.bindLong(1, userId)
        _stmt.bindLong(2, playlistId)
        _stmt.bindString(3, contentType)
        _stmt.bindString(4, contentId)
        try {
            _db.beginTransaction()
            try {
                _stmt.executeUpdateDelete()
                _db.setTransactionSuccessful()
            } finally {
                _db.endTransaction()
            }
        } finally {
            _preparedStmt.release(_stmt)
        }
    }


    /**
     * With limit 20 and 35 stored rows, the 20 newest come back. SQLite treats a negative LIMIT as
     * no limit.
     */
    override fun getWatchHistory(limit: Int, userId: Long, playlistId: Long): ArrayList<WatchHistoryEntity> {
        // Newest watchedAt first. limit is bound third although it is the first parameter.
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM watch_history WHERE userId = ? AND playlistId = ? ORDER BY watchedAt DESC LIMIT ?", 3)
        _statement.bindLong(1, userId)
        _statement.bindLong(2, playlistId)
        _statement.bindLong(3, limit.toLong())
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            // Indices are looked up by name once, before the loop, so reading does not depend on
            // the column order of SELECT *. A missing column throws IllegalArgumentException.
            val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
            val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
            val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
            val _cursorIndexOfContentType: Int = getColumnIndexOrThrow(_cursor, "contentType")
            val _cursorIndexOfContentId: Int = getColumnIndexOrThrow(_cursor, "contentId")
            val _cursorIndexOfWatchedAt: Int = getColumnIndexOrThrow(_cursor, "watchedAt")
            val _cursorIndexOfDurationWatched: Int = getColumnIndexOrThrow(_cursor, "durationWatched")
            val _cursorIndexOfTotalDuration: Int = getColumnIndexOrThrow(_cursor, "totalDuration")
            val _cursorIndexOfIsFinished: Int = getColumnIndexOrThrow(_cursor, "isFinished")
            val _result: ArrayList<WatchHistoryEntity> = ArrayList<WatchHistoryEntity>(_cursor.count)
            while (_cursor.moveToNext()) {
                val _item = WatchHistoryEntity()
                _item.id = _cursor.getLong(_cursorIndexOfId)
                _item.userId = _cursor.getLong(_cursorIndexOfUserId)
                _item.playlistId = _cursor.getLong(_cursorIndexOfPlaylistId)
                if (_cursor.isNull(_cursorIndexOfContentType)) {
                    _item.contentType = null
                } else {
                    _item.contentType = _cursor.getString(_cursorIndexOfContentType)
                }
                if (_cursor.isNull(_cursorIndexOfContentId)) {
                    _item.contentId = null
                } else {
                    _item.contentId = _cursor.getString(_cursorIndexOfContentId)
                }
                // A NULL column stays null here and reaches IptvUtils.toDate as null.
                var _tmpWatchedAt: Long? = null
                if (!_cursor.isNull(_cursorIndexOfWatchedAt)) {
                    _tmpWatchedAt = _cursor.getLong(_cursorIndexOfWatchedAt)
                }
                _item.watchedAt = IptvUtils.toDate(_tmpWatchedAt)
                _item.durationWatched = _cursor.getLong(_cursorIndexOfDurationWatched)
                _item.totalDuration = _cursor.getLong(_cursorIndexOfTotalDuration)
                _item.isFinished = _cursor.getInt(_cursorIndexOfIsFinished) != 0
                _result.add(_item)
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

}
