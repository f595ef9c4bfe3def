/*
 * Stores and queries per-content hash strings in the content_hashes table, keyed by content type,
 * content id, user id and playlist id, on top of Room. Fixed-text writes are prepared once in init
 * as an insertion adapter and three shared statements. Each write method binds its arguments, runs
 * inside a transaction and hands its shared statement back. The two list-based deletes build their
 * SQL on every call, because the placeholder count follows the list size. Reads acquire a pooled
 * query, read only the columns they select, and close the cursor and release the query in finally.
 * getHashes reuses the parent class's implementation, only wrapping it in a transaction.
 */
package app.dao

import android.database.Cursor
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.sqlite.db.SupportSQLiteStatement
import com.albevo.wave_iptv.AppDatabase_Impl
import com.albevo.wave_iptv.dao.ContentHashDao
import com.albevo.wave_iptv.entity.ContentHashEntity
import androidx.room.util.query
import androidx.room.util.appendPlaceholders

@Suppress("UNCHECKED_CAST")
public class ContentHashDaoImpl public constructor(
  database: AppDatabase_Impl,
) : ContentHashDao() {
  /**
   * Database used by every method. It is assigned first in init because the adapter and statements
   * below pass it to their constructors.
   */
  private val __db: RoomDatabase

  /**
   * Upsert adapter. INSERT OR REPLACE deletes any existing row that conflicts on a primary or
   * unique key before writing the new one, so a duplicate key replaces rather than fails.
   */
  private val insertAdapter: EntityInsertionAdapter<ContentHashEntity>

  /**
   * Compiled once and reused across calls. Each user pairs acquire with release in finally, so the
   * statement is free again even after a failure.
   */
  private val updateStatement: SharedSQLiteStatement

  private val deleteStatement: SharedSQLiteStatement

  /**
   * Differs from deleteStatement only by the extra content_type filter, so it clears one type
   * within a user/playlist pair.
   */
  private val deleteTypeStatement: SharedSQLiteStatement
  init {
    this.__db = database
    this.insertAdapter = object : EntityInsertionAdapter<ContentHashEntity>(__db) {
      override fun createQuery(): String = "INSERT OR REPLACE INTO `content_hashes` (`content_type`,`content_id`,`user_id`,`playlist_id`,`hash`,`last_checked`) VALUES (?,?,?,?,?,?)"
      override fun bind(statement: SupportSQLiteStatement, entity: ContentHashEntity) {
        // Nullable text is bound as SQL NULL, so all six placeholders always receive a value.
        if (entity.contentType == null) statement.bindNull(1) else statement.bindString(1, entity.contentType)
        // The Int contentId is widened to a long for SQLite's INTEGER binding.
        statement.bindLong(2, entity.contentId.toLong())
        statement.bindLong(3, entity.userId)
        statement.bindLong(4, entity.playlistId)
        if (entity.hash == null) statement.bindNull(5) else statement.bindString(5, entity.hash)
        statement.bindLong(6, entity.lastChecked)
      }
    }
    this.updateStatement = object : SharedSQLiteStatement(__db) {
      // There is no content_type or content_id filter, so every row of the user/playlist pair gets
      // the same hash. For example, three rows for user 5 and playlist 2 all end up with the new
      // value.
      override fun createQuery(): String = "UPDATE content_hashes SET hash = ? WHERE user_id = ? AND playlist_id = ?"
    }
    this.deleteStatement = object : SharedSQLiteStatement(__db) {
      override fun createQuery(): String = "DELETE FROM content_hashes WHERE user_id = ? AND playlist_id = ?"
    }
    this.deleteTypeStatement = object : SharedSQLiteStatement(__db) {
      override fun createQuery(): String = "DELETE FROM content_hashes WHERE user_id = ? AND playlist_id = ? AND content_type = ?"
    }
  }

  public override fun insertOrUpdate(entity: ContentHashEntity): Unit {
    // Room throws here if this blocking call is made while a coroutine-based transaction is in
    // progress.
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back.
    try {
      insertAdapter.insert(entity)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  public override fun insertOrUpdateBatch(entities: List<ContentHashEntity>): Unit {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      // The whole list is written inside one transaction. If one row fails, none of the batch is
      // kept, and an empty list commits nothing.
      insertAdapter.insert(entities)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  public override fun updateHash(
    userId: Long,
    playlistId: Long,
    hash: String,
  ): Unit {
    __db.assertNotSuspendingTransaction()
    // Arguments are bound in the order the placeholders appear in the SQL: hash first, then
    // user_id and playlist_id. This differs from the parameter order.
    val _stmt: SupportSQLiteStatement = updateStatement.acquire()
    var _argIndex: Int = 1
    _stmt.bindString(_argIndex, hash)
    _argIndex = 2
    _stmt.bindLong(_argIndex, userId)
    _argIndex = 3
    _stmt.bindLong(_argIndex, playlistId)
    // The outer finally releases the shared statement even if beginTransaction or execution
    // throws.
    try {
      __db.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    } finally {
      updateStatement.release(_stmt)
    }
  }

  public override fun deletePlaylist(userId: Long, playlistId: Long): Unit {
    __db.assertNotSuspendingTransaction()
    // Binds user_id then playlist_id and removes every content type's hashes for that pair.
    val _stmt: SupportSQLiteStatement = deleteStatement.acquire()
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, userId)
    _argIndex = 2
    _stmt.bindLong(_argIndex, playlistId)
    try {
      __db.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    } finally {
      deleteStatement.release(_stmt)
    }
  }

  public override fun deleteAllHashes(
    userId: Long,
    playlistId: Long,
    contentType: String,
  ): Unit {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = deleteTypeStatement.acquire()
    // Binding follows the SQL placeholder order (user, playlist, type), which here matches the
    // parameter order.
    _stmt.bindLong(1, userId)
    _stmt.bindLong(2, playlistId)
    _stmt.bindString(3, contentType)
    try {
      __db.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    } finally {
      deleteTypeStatement.release(_stmt)
    }
  }

  public override fun deleteHashesNotIn(
    contentType: String,
    userId: Long,
    playlistId: Long,
    ids: List<Int?>?,
  ): Unit {
    __db.assertNotSuspendingTransaction()
    // The SQL is rebuilt on each call because the NOT IN list needs one placeholder per id.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM content_hashes WHERE content_type = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND user_id = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND playlist_id = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND content_id NOT IN (")
    // A null list still gets one placeholder, which is bound to NULL below. In SQL, content_id NOT
    // IN (NULL) is never true, so a null list deletes nothing.
    val _inputSize: Int = if (ids == null) 1 else ids.size
    // For ids [7, 9] this produces "NOT IN (?,?)", with 7 bound at index 4 and 9 at index 5.
    // Matching rows whose content_id is neither 7 nor 9 are deleted. An empty list produces "NOT
    // IN ()", which SQLite treats as true for every row of that type, user and playlist.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The statement is compiled directly rather than taken from a shared slot, because its text
    // changes with the list length.
    val _stmt: SupportSQLiteStatement = __db.compileStatement(_sql)
    var _argIndex: Int = 1
    _stmt.bindString(_argIndex, contentType)
    _argIndex = 2
    _stmt.bindLong(_argIndex, userId)
    _argIndex = 3
    _stmt.bindLong(_argIndex, playlistId)
    _argIndex = 4
    if (ids == null) {
      _stmt.bindNull(_argIndex)
    } else {
      for (_item: Int? in ids) {
        // A null element makes the NOT IN list contain NULL. For any content_id that is not in the
        // list, the comparison is then unknown rather than true, so no row is deleted.
        if (_item == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _item.toLong())
        }
        _argIndex++
      }
    }
    __db.beginTransaction()
    try {
      _stmt.executeUpdateDelete()
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  public override fun findHash(
    contentType: String,
    userId: Long,
    contentId: Int,
    playlistId: Long,
  ): String? {
    val _sql: String =
        "SELECT hash FROM content_hashes WHERE content_type = ? AND content_id = ? AND user_id = ? AND playlist_id = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 4)
    var _argIndex: Int = 1
    // Placeholders follow the SQL order content_type, content_id, user_id, playlist_id, not the
    // parameter order, where userId comes before contentId.
    _statement.bindString(_argIndex, contentType)
    _argIndex = 2
    _statement.bindLong(_argIndex, contentId.toLong())
    _argIndex = 3
    _statement.bindLong(_argIndex, userId)
    _argIndex = 4
    _statement.bindLong(_argIndex, playlistId)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _result: String?
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null
        } else {
          _result = _cursor.getString(0)
        }
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  public override fun countHashes(
    userId: Long,
    playlistId: Long,
    contentType: String,
  ): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM content_hashes WHERE content_type = ? AND user_id = ? AND playlist_id = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 3)
    var _argIndex: Int = 1
    // contentType is bound first because the SQL filters on content_type first, although it is the
    // last parameter.
    _statement.bindString(_argIndex, contentType)
    _argIndex = 2
    _statement.bindLong(_argIndex, userId)
    _argIndex = 3
    _statement.bindLong(_argIndex, playlistId)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _result: Int
      // COUNT(*) always yields one row. The 0 fallback covers only an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0)
      } else {
        _result = 0
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  public override fun getHashes(
    userId: Long,
    playlistId: Long,
    contentType: String,
  ): HashMap<Int, String> {
    __db.beginTransaction()
    try {
      // The parent class's getHashes runs inside this transaction, so all of its reads happen
      // within one transaction. Its result is returned only after the commit flag is set.
      val _result: HashMap<Int, String> = super@ContentHashDaoImpl.getHashes(userId, playlistId,
          contentType)
      __db.setTransactionSuccessful()
      return _result
    } finally {
      __db.endTransaction()
    }
  }

  public override fun getHashRows(
    userId: Long,
    playlistId: Long,
    contentType: String,
  ): ArrayList<ContentHashRow> {
    val _sql: String =
        "SELECT content_id, hash FROM content_hashes WHERE content_type = ? AND user_id = ? AND playlist_id = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 3)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, contentType)
    _argIndex = 2
    _statement.bindLong(_argIndex, userId)
    _argIndex = 3
    _statement.bindLong(_argIndex, playlistId)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      // The list is presized to the cursor's row count. Each row becomes one ContentHashRow, with
      // a NULL hash kept as null.
      val _result: ArrayList<ContentHashRow> = ArrayList<ContentHashRow>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: ContentHashRow
        _item = ContentHashRow()
        _item.contentId = _cursor.getInt(0)
        if (_cursor.isNull(1)) {
          _item.hash = null
        } else {
          _item.hash = _cursor.getString(1)
        }
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  public override fun deleteHashesIn(contentType: String, userId: Long, playlistId: Long, ids: List<Int>) {
    // An empty list returns before any SQL is built, so an empty IN () list is never run.
    if (ids.isEmpty()) return
    __db.assertNotSuspendingTransaction()
    val _stringBuilder = StringBuilder("DELETE FROM content_hashes WHERE content_type = ? AND user_id = ? AND playlist_id = ? AND content_id IN (")
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(")")
    val _stmt: SupportSQLiteStatement = __db.compileStatement(_stringBuilder.toString())
    _stmt.bindString(1, contentType)
    _stmt.bindLong(2, userId)
    _stmt.bindLong(3, playlistId)
    // Ids fill placeholders 4 onward in list order. For [3, 8], 3 goes to index 4 and 8 to index
    // 5.
    ids.forEachIndexed { i, id -> _stmt.bindLong(4 + i, id.toLong()) }
    _stmt.executeUpdateDelete()
  }
}
