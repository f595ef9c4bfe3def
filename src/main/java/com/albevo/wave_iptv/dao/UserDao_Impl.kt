/*
 * Manages profile rows in the users table and picks the current profile as the one with the latest
 * last_active_at. Writes use explicit transactions: begin, run, setTransactionSuccessful, then
 * endTransaction in a finally block, so an exception before setTransactionSuccessful rolls the
 * work back. Reads acquire a RoomSQLiteQuery, run it, then close the cursor and release the query
 * in finally. readFirstUser turns the first row into a UserEntity. setActiveUser stamps
 * last_active_at, which getCurrentUser sorts on. deleteUser clears the user's films, series and
 * chaines_tv rows before the profile row.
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
import androidx.lifecycle.LiveData
import com.albevo.wave_iptv.entity.UserEntity
import java.util.concurrent.Callable
import androidx.room.util.query
import androidx.room.util.getColumnIndexOrThrow

/**
 * Profiles, table users. The current profile is the one active last.
 */
class UserDao_Impl(private val __db: RoomDatabase) : UserDao {
  private val insertAdapter: EntityInsertionAdapter<UserEntity> = object : EntityInsertionAdapter<UserEntity>(__db) {
    // OR ABORT makes a clash on a unique key, such as an existing userId, throw instead of
    // replacing the row.
    override fun createQuery(): String = "INSERT OR ABORT INTO `users` (`userId`,`name`,`avatar`,`created_at`,`last_active_at`) VALUES (?,?,?,?,?)"
    override fun bind(statement: SupportSQLiteStatement, entity: UserEntity) {
      // A userId of 0 is bound as NULL, so a new profile is never stored under id 0, and
      // insertUser returns the row id SQLite records.
      if (entity.userId == 0L) statement.bindNull(1) else statement.bindLong(1, entity.userId)
      if (entity.name == null) statement.bindNull(2) else statement.bindString(2, entity.name)
      if (entity.avatar == null) statement.bindNull(3) else statement.bindString(3, entity.avatar)
      // A date that dateToMillis maps to null is stored as NULL.
      val createdAt: Long? = IptvUtils.dateToMillis(entity.createdAt)
      if (createdAt == null) statement.bindNull(4) else statement.bindLong(4, createdAt)
      val lastActiveAt: Long? = IptvUtils.dateToMillis(entity.lastActiveAt)
      if (lastActiveAt == null) statement.bindNull(5) else statement.bindLong(5, lastActiveAt)
    }
  }
  private val updateAdapter: EntityDeletionOrUpdateAdapter<UserEntity> = object : EntityDeletionOrUpdateAdapter<UserEntity>(__db) {
    // userId is set to its own value, so the key never changes, and a user with no row updates
    // nothing.
    override fun createQuery(): String = "UPDATE OR ABORT `users` SET `userId` = ?,`name` = ?,`avatar` = ?,`created_at` = ?,`last_active_at` = ? WHERE `userId` = ?"
    override fun bind(statement: SupportSQLiteStatement, entity: UserEntity) {
      statement.bindLong(1, entity.userId)
      if (entity.name == null) statement.bindNull(2) else statement.bindString(2, entity.name)
      if (entity.avatar == null) statement.bindNull(3) else statement.bindString(3, entity.avatar)
      val createdAt: Long? = IptvUtils.dateToMillis(entity.createdAt)
      if (createdAt == null) statement.bindNull(4) else statement.bindLong(4, createdAt)
      val lastActiveAt: Long? = IptvUtils.dateToMillis(entity.lastActiveAt)
      if (lastActiveAt == null) statement.bindNull(5) else statement.bindLong(5, lastActiveAt)
      statement.bindLong(6, entity.userId)
    }
  }
  private val deleteAdapter: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
    override fun createQuery(): String = "DELETE FROM users WHERE userId = ?"
  }
  /**
   * One shared DELETE per content table, built once; deleteUser runs them in the order films,
   * series, chaines_tv.
   */
  private val userContentStatements: List<SharedSQLiteStatement> =
      listOf("films", "series", "chaines_tv").map { __db.sharedStatement("DELETE FROM $it WHERE userId = ?") }
  private val statementPool: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
    // strftime('%s','now') gives whole seconds since the epoch, so 1000 seconds become 1000000
    // milliseconds and the last three digits are always 0. getCurrentUser sorts this value against
    // the ones the adapters write, so both must use the same unit.
    override fun createQuery(): String = "UPDATE users SET last_active_at = CAST(strftime('%s', 'now') AS INTEGER) * 1000 WHERE userId = ?"
  }

    override fun getAllUsers(): ArrayList<UserEntity> {
        // Plain ORDER BY name is case-sensitive and puts NULL names first.
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM users ORDER BY name ASC", 0)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
            val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")
            val _cursorIndexOfAvatar: Int = getColumnIndexOrThrow(_cursor, "avatar")
            val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "created_at")
            val _cursorIndexOfLastActiveAt: Int = getColumnIndexOrThrow(_cursor, "last_active_at")
            val _result: ArrayList<UserEntity> = ArrayList<UserEntity>(_cursor.count)
            while (_cursor.moveToNext()) {
                val _item = UserEntity()
                _item.userId = _cursor.getLong(_cursorIndexOfUserId)
                _item.name = _cursor.getString(_cursorIndexOfName)
                _item.avatar = _cursor.getString(_cursorIndexOfAvatar)
                // The isNull check passes NULL on as null to IptvUtils.toDate instead of reading it as a
                // number.
                _item.createdAt = IptvUtils.toDate(if (_cursor.isNull(_cursorIndexOfCreatedAt)) null else _cursor.getLong(_cursorIndexOfCreatedAt))
                _item.lastActiveAt = IptvUtils.toDate(if (_cursor.isNull(_cursorIndexOfLastActiveAt)) null else _cursor.getLong(_cursorIndexOfLastActiveAt))
                _result.add(_item)
            }
            return _result
        } finally {
            // The cursor is closed and the query released even when reading throws.
            _cursor.close()
            _statement.release()
        }
    }


    override fun insertUserList(users: ArrayList<UserEntity>) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        _db.beginTransaction()
        try {
            // The whole list goes in one transaction, so a single clash under OR ABORT throws
            // before setTransactionSuccessful, and endTransaction rolls back every row of the
            // list.
            insertAdapter.insert(users)
            _db.setTransactionSuccessful()
        } finally {
            _db.endTransaction()
        }
    }


    override fun insertUser(user: UserEntity): Long {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        _db.beginTransaction()
        try {
            // Returns the row id of the new row; a clash throws instead.
            val _result: Long = insertAdapter.insertAndReturnId(user)
            _db.setTransactionSuccessful()
            return _result
        } finally {
            _db.endTransaction()
        }
    }


    override fun updateUser(user: UserEntity) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        _db.beginTransaction()
        try {
            // handle returns the number of updated rows, which is not used here.
            updateAdapter.handle(user)
            _db.setTransactionSuccessful()
        } finally {
            _db.endTransaction()
        }
    }


    override fun deleteUser(userId: Long) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _preparedStmt: SharedSQLiteStatement = deleteAdapter
        // The statement is acquired and bound before the transaction opens, and it is released in
        // the outer finally even when the transaction throws.
        val _stmt: SupportSQLiteStatement = _preparedStmt.acquire()
        _stmt.bindLong(1, userId)
        try {
            _db.beginTransaction()
            try {
                // The content tables keep userId NOT NULL with ON DELETE SET NULL, so the user's
                // rows there go first or the delete fails.
                for (content in userContentStatements) _db.runStatement(content, userId)
                _stmt.executeUpdateDelete()
                _db.setTransactionSuccessful()
            } finally {
                _db.endTransaction()
            }
        } finally {
            _preparedStmt.release(_stmt)
        }
    }


    override fun setActiveUser(userId: Long) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _preparedStmt: SharedSQLiteStatement = statementPool
        val _stmt: SupportSQLiteStatement = _preparedStmt.acquire()
        _stmt.bindLong(1, userId)
        try {
            _db.beginTransaction()
            try {
                // After this, getCurrentUser returns this user unless another user was stamped in
                // the same second; in a tie, LIMIT 1 may return either.
                _stmt.executeUpdateDelete()
                _db.setTransactionSuccessful()
            } finally {
                _db.endTransaction()
            }
        } finally {
            _preparedStmt.release(_stmt)
        }
    }


    override fun getCurrentUser(): UserEntity? {
        // In SQLite, NULL sorts below every value, so users with a NULL last_active_at come last
        // under DESC. With values 5, NULL and 9, the user with 9 is returned.
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM users ORDER BY last_active_at DESC LIMIT 1", 0)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            return readFirstUser(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    override fun getUserById(userId: Long): UserEntity? {
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM users WHERE userId = ?", 1)
        _statement.bindLong(1, userId)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            return readFirstUser(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    override fun getUserByName(name: String): UserEntity? {
        // If several users share a name, LIMIT 1 without ORDER BY returns one of them, and SQL
        // does not fix which.
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM users WHERE name = ? LIMIT 1", 1)
        _statement.bindString(1, name)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            return readFirstUser(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    override fun countUsers(): Int {
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM users", 0)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            // COUNT(*) always yields one row; the 0 is a fallback for a cursor with no rows.
            return if (_cursor.moveToFirst()) _cursor.getInt(0) else 0
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    override fun observeUser(userId: Long): LiveData<UserEntity?> {
        // The statement is not executed or released here. It is handed to the LiveData callable together with the
        // table name "users".
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM users WHERE userId = ?", 1)
        _statement.bindLong(1, userId)
        val _db: RoomDatabase = __db
        val _arrayOfString = arrayOf("users")
        // Each run opens a new cursor, which use closes, and a deleted user gives null.
        val _callable = Callable { query(_db, _statement, false, null).use { readFirstUser(it) } }
        // The LiveData runs the callable again whenever the users table is invalidated while it is
        // observed; false means the query does not run inside a transaction.
        return _db.invalidationTracker.createLiveData(_arrayOfString, false, _callable)
    }


    /**
     * Reads only the first row and returns null when there is none. Callers rely on a key match or
     * LIMIT 1.
     */
    private fun readFirstUser(_cursor: Cursor): UserEntity? {
        // Columns are looked up before moveToFirst, so a cursor missing one of them throws even
        // when it has no rows.
        val userIdIdx = getColumnIndexOrThrow(_cursor, "userId")
        val nameIdx = getColumnIndexOrThrow(_cursor, "name")
        val avatarIdx = getColumnIndexOrThrow(_cursor, "avatar")
        val createdIdx = getColumnIndexOrThrow(_cursor, "created_at")
        val lastActiveIdx = getColumnIndexOrThrow(_cursor, "last_active_at")
        var res: UserEntity? = null
        if (_cursor.moveToFirst()) {
            val _item = UserEntity()
            _item.userId = _cursor.getLong(userIdIdx)
            _item.name = _cursor.getString(nameIdx)
            _item.avatar = _cursor.getString(avatarIdx)
            _item.createdAt = IptvUtils.toDate(if (_cursor.isNull(createdIdx)) null else _cursor.getLong(createdIdx))
            // Same NULL handling as createdAt, with the test written the other way round.
            _item.lastActiveAt = IptvUtils.toDate(if (!_cursor.isNull(lastActiveIdx)) _cursor.getLong(lastActiveIdx) else null)
            res = _item
        }
        return res
    }

}
