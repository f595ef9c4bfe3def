/*
 * Reads and writes the entries of custom groups through an insertion adapter, three shared write
 * statements and five read queries built inline. Each write acquires its statement, binds it and
 * runs it inside a transaction. If execution throws, that transaction rolls back, and the
 * statement is then released so its compiled form can be reused. Reads acquire a RoomSQLiteQuery,
 * walk the cursor and close both in finally. addedAt is kept as epoch milliseconds converted
 * through IptvUtils on write and read, and position orders the entries within a group.
 * countGroupEntriesOfType is the only member that also filters by userId.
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
import com.albevo.wave_iptv.entity.CustomGroupEntryEntity
import androidx.room.util.query
import androidx.room.util.getColumnIndexOrThrow

/**
 * Items of the user's custom groups, table custom_group_entries.
 */
class CustomGroupEntryDao_Impl(private val __db: RoomDatabase) : CustomGroupEntryDao {
  /**
   * INSERT OR REPLACE means a new row that conflicts with an existing key or unique constraint
   * replaces that row instead of failing, and the adapter binds all eight columns in the listed
   * order.
   */
  private val insertAdapter: EntityInsertionAdapter<CustomGroupEntryEntity> = object : EntityInsertionAdapter<CustomGroupEntryEntity>(__db) {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `custom_group_entries` (`id`,`groupId`,`contentType`,`contentId`,`playlistId`,`userId`,`addedAt`,`position`) VALUES (?,?,?,?,?,?,?,?)"
    override fun bind(statement: SupportSQLiteStatement, entity: CustomGroupEntryEntity) {
      // An id of 0 is bound as NULL rather than 0, which lets SQLite assign the id when id is the
      // table's integer primary key. Any other id is written as given and replaces a row holding
      // it.
      if (entity.id == 0L) statement.bindNull(1) else statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.groupId)
      if (entity.contentType == null) statement.bindNull(3) else statement.bindString(3, entity.contentType)
      statement.bindLong(4, entity.contentId)
      statement.bindLong(5, entity.playlistId)
      statement.bindLong(6, entity.userId)
      // addedAt is stored as a number through IptvUtils.dateToMillis. When that yields null, the
      // column is written as NULL.
      val addedAt: Long? = IptvUtils.dateToMillis(entity.addedAt)
      if (addedAt == null) statement.bindNull(7) else statement.bindLong(7, addedAt)
      // position is an Int widened to Long for binding. getEntriesByGroup sorts on it first.
      statement.bindLong(8, entity.position.toLong())
    }
  }
  /**
   * Deletes every entry of one group by groupId alone, across all users and playlists.
   * deleteEntriesOfGroup is the method that runs it.
   */
  private val updateAdapter: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
    override fun createQuery(): String = "DELETE FROM custom_group_entries WHERE groupId = ?"
  }
  /**
   * Deletes one entry matched on all four keys, in the placeholder order groupId, contentType,
   * contentId, playlistId. Because contentType = ? never matches NULL in SQL, an entry stored with
   * a null contentType cannot be removed this way.
   */
  private val deleteAdapter: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
    override fun createQuery(): String = "DELETE FROM custom_group_entries WHERE groupId = ? AND contentType = ? AND contentId = ? AND playlistId = ?"
  }
  /**
   * Sets the position of a single entry by its row id. updateEntryPosition binds position first
   * and the id second to fit these placeholders.
   */
  private val statementPool: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
    override fun createQuery(): String = "UPDATE custom_group_entries SET position = ? WHERE id = ?"
  }

    /**
     * No userId filter applies, so the first matching row of any user is returned. The result is
     * null when nothing matches. An entry with a null contentType is never found, since
     * contentType = ? does not match NULL.
     */
    override fun findGroupEntry(groupId: Long, contentId: Long, playlistId: Long, contentType: String): CustomGroupEntryEntity? {
        // contentType is bound second, between groupId and contentId, to match the placeholder
        // order.
        val _sql: String = "SELECT * FROM custom_group_entries WHERE groupId = ? AND contentType = ? AND contentId = ? AND playlistId = ? LIMIT 1"
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 4)
        _statement.bindLong(1, groupId)
        _statement.bindString(2, contentType)
        _statement.bindLong(3, contentId)
        _statement.bindLong(4, playlistId)
        val _db: RoomDatabase = __db
        // Room rejects this blocking call when a suspending transaction is open, instead of
        // running the query outside that transaction.
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            // Each index is looked up by name once, before any row is read, and
            // getColumnIndexOrThrow throws if the column is missing from the result.
            val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
            val _cursorIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
            val _cursorIndexOfContentType: Int = getColumnIndexOrThrow(_cursor, "contentType")
            val _cursorIndexOfContentId: Int = getColumnIndexOrThrow(_cursor, "contentId")
            val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
            val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
            val _cursorIndexOfAddedAt: Int = getColumnIndexOrThrow(_cursor, "addedAt")
            val _cursorIndexOfPosition: Int = getColumnIndexOrThrow(_cursor, "position")
            var _result: CustomGroupEntryEntity? = null
            // moveToFirst is false on an empty result, which leaves _result null. Only the first
            // row is mapped.
            if (_cursor.moveToFirst()) {
                val _item = CustomGroupEntryEntity()
                _item.id = _cursor.getLong(_cursorIndexOfId)
                _item.groupId = _cursor.getLong(_cursorIndexOfGroupId)
                _item.contentType = _cursor.getString(_cursorIndexOfContentType)
                _item.contentId = _cursor.getLong(_cursorIndexOfContentId)
                _item.playlistId = _cursor.getLong(_cursorIndexOfPlaylistId)
                _item.userId = _cursor.getLong(_cursorIndexOfUserId)
                // A NULL addedAt passes null to IptvUtils.toDate. Otherwise the stored
                // milliseconds are handed over for conversion back.
                _item.addedAt = IptvUtils.toDate(if (!_cursor.isNull(_cursorIndexOfAddedAt)) _cursor.getLong(_cursorIndexOfAddedAt) else null)
                _item.position = _cursor.getInt(_cursorIndexOfPosition)
                _result = _item
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    /**
     * Counts one group's entries for a single user, playlist and content type. COUNT(*) always
     * yields one row, so 0 comes back when nothing matches.
     */
    override fun countGroupEntriesOfType(groupId: Long, userId: Long, playlistId: Long, contentType: String): Int {
        val _sql: String = "SELECT COUNT(*) FROM custom_group_entries WHERE groupId = ? AND userId = ? AND playlistId = ? AND contentType = ?"
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 4)
        _statement.bindLong(1, groupId)
        _statement.bindLong(2, userId)
        _statement.bindLong(3, playlistId)
        _statement.bindString(4, contentType)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            return if (_cursor.moveToFirst()) _cursor.getInt(0) else 0
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    /**
     * Counts how many playlists the group draws entries from. For example, entries in playlists 3,
     * 3 and 7 give 2.
     */
    override fun countDistinctPlaylists(groupId: Long): Int {
        // Filters on groupId only, so entries from every user are counted.
        val _sql: String = "SELECT COUNT(DISTINCT playlistId) FROM custom_group_entries WHERE groupId = ?"
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
        _statement.bindLong(1, groupId)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            return if (_cursor.moveToFirst()) _cursor.getInt(0) else 0
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    /**
     * Returns every entry of the group in display order, or an empty list when the group has none.
     * No user or playlist filter applies.
     */
    override fun getEntriesByGroup(groupId: Long): ArrayList<CustomGroupEntryEntity> {
        // position decides the order. addedAt only breaks ties between equal positions.
        val _sql: String = "SELECT * FROM custom_group_entries WHERE groupId = ? ORDER BY position ASC, addedAt ASC"
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
        _statement.bindLong(1, groupId)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
            val _cursorIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
            val _cursorIndexOfContentType: Int = getColumnIndexOrThrow(_cursor, "contentType")
            val _cursorIndexOfContentId: Int = getColumnIndexOrThrow(_cursor, "contentId")
            val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
            val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
            val _cursorIndexOfAddedAt: Int = getColumnIndexOrThrow(_cursor, "addedAt")
            val _cursorIndexOfPosition: Int = getColumnIndexOrThrow(_cursor, "position")
            // The list is pre-sized to the cursor's row count, so rows are appended without
            // growing it.
            val _result: ArrayList<CustomGroupEntryEntity> = ArrayList<CustomGroupEntryEntity>(_cursor.count)
            while (_cursor.moveToNext()) {
                val _item = CustomGroupEntryEntity()
                _item.id = _cursor.getLong(_cursorIndexOfId)
                _item.groupId = _cursor.getLong(_cursorIndexOfGroupId)
                _item.contentType = _cursor.getString(_cursorIndexOfContentType)
                _item.contentId = _cursor.getLong(_cursorIndexOfContentId)
                _item.playlistId = _cursor.getLong(_cursorIndexOfPlaylistId)
                _item.userId = _cursor.getLong(_cursorIndexOfUserId)
                _item.addedAt = IptvUtils.toDate(if (_cursor.isNull(_cursorIndexOfAddedAt)) null else _cursor.getLong(_cursorIndexOfAddedAt))
                _item.position = _cursor.getInt(_cursorIndexOfPosition)
                _result.add(_item)
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    /**
     * Counts the group's entries across all users, playlists and content types, which is 0 for an
     * empty or unknown group.
     */
    override fun countEntriesInGroup(groupId: Long): Int {
        val _sql: String = "SELECT COUNT(*) FROM custom_group_entries WHERE groupId = ?"
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
        _statement.bindLong(1, groupId)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            return if (_cursor.moveToFirst()) _cursor.getInt(0) else 0
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    /**
     * Binds position first and entryId second to fit SET position = ? WHERE id = ?. An unknown id
     * changes no row and raises no error, since the update count is discarded.
     */
    override fun updateEntryPosition(position: Int, entryId: Long) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _preparedStmt: SharedSQLiteStatement = statementPool
        val _stmt: SupportSQLiteStatement = _preparedStmt.acquire()
        _stmt.bindLong(1, position.toLong())
        _stmt.bindLong(2, entryId)
        try {
            // If executeUpdateDelete throws, setTransactionSuccessful is skipped and
            // endTransaction rolls the change back. The outer finally still releases the statement
            // for reuse.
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
     * Removes all entries of the group in one statement and one transaction, for every user and
     * playlist.
     */
    override fun deleteEntriesOfGroup(groupId: Long) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _preparedStmt: SharedSQLiteStatement = updateAdapter
        val _stmt: SupportSQLiteStatement = _preparedStmt.acquire()
        _stmt.bindLong(1, groupId)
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
     * Parameters arrive as groupId, contentId, playlistId, contentType but are bound in SQL order
     * groupId, contentType, contentId, playlistId. Binding them in parameter order would compare
     * the wrong columns.
     */
    override fun removeGroupEntry(groupId: Long, contentId: Long, playlistId: Long, contentType: String) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _preparedStmt: SharedSQLiteStatement = deleteAdapter
        val _stmt: SupportSQLiteStatement = _preparedStmt.acquire()
        _stmt.bindLong(1, groupId)
        _stmt.bindString(2, contentType)
        _stmt.bindLong(3, contentId)
        _stmt.bindLong(4, playlistId)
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
     * Inserts or replaces one entry in its own transaction and returns the row id that
     * insertAndReturnId reports for the written row.
     */
    override fun insertGroupEntry(entry: CustomGroupEntryEntity): Long {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        _db.beginTransaction()
        try {
            // The returned Long is handed back only after s() has run. If the write throws,
            // nothing is returned.
            val _result: Long = insertAdapter.insertAndReturnId(entry)
            _db.setTransactionSuccessful()
            // setTransactionSuccessful runs before the return, so the endTransaction in finally
            // commits. A throw from the insert skips it and rolls back.
            return _result
        } finally {
            _db.endTransaction()
        }
    }

}
