/*
 * Manages a user's parental PIN row in parental_codes. Three held statements from AppSqlStatement
 * back the delete, change and disable calls; each call acquires its statement, binds its values,
 * runs it inside a transaction and releases it. getParentalCode maps the first matching row by
 * hand. saveParentalCode writes through an EntityUpsertionAdapter that pairs an INSERT with an
 * UPDATE keyed by userId.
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
import app.dao.AppSqlStatement
import com.albevo.wave_iptv.entity.ParentalCodeEntity
import androidx.room.util.query
import androidx.room.util.getColumnIndexOrThrow

/**
 * A user's parental PIN, table parental_codes.
 */
class ParentalCodeDao_Impl(private val __db: RoomDatabase) : ParentalCodeDao {
  /**
   * Going by the methods below, this statement is the one updateParentalCode runs, and
   * updateAdapter is the one disableParentalCode runs, whatever the field names suggest.
   */
  private val insertAdapter: SharedSQLiteStatement = AppSqlStatement(__db, 10)
  private val updateAdapter: SharedSQLiteStatement = AppSqlStatement(__db, 12)
  private val deleteAdapter: SharedSQLiteStatement = AppSqlStatement(__db, 13)
  /**
   * Room's upsertion adapter tries the insert first and runs the update instead when the insert
   * hits a unique-constraint conflict.
   */
  private val statementPool: EntityUpsertionAdapter<ParentalCodeEntity> = EntityUpsertionAdapter(object : EntityInsertionAdapter<ParentalCodeEntity>(__db) {
      override fun createQuery(): String = "INSERT INTO `parental_codes` (`userId`,`pinCode`,`isActive`,`failedAttempts`,`lastUpdated`) VALUES (?,?,?,?,?)"
      override fun bind(statement: SupportSQLiteStatement, entity: ParentalCodeEntity) {
        statement.bindLong(1, entity.userId)
        // Positions are 1-based and follow the column list; a null pinCode is bound as SQL NULL.
        if (entity.pinCode == null) statement.bindNull(2) else statement.bindString(2, entity.pinCode)
        statement.bindLong(3, if (entity.isActive) 1L else 0L)
        statement.bindLong(4, entity.failedAttempts.toLong())
        // A null result from IptvUtils.dateToMillis is stored as SQL NULL.
        val lastUpdated: Long? = IptvUtils.dateToMillis(entity.lastUpdated)
        if (lastUpdated == null) statement.bindNull(5) else statement.bindLong(5, lastUpdated)
      }
    }, object : EntityDeletionOrUpdateAdapter<ParentalCodeEntity>(__db) {
    override fun createQuery(): String = "UPDATE `parental_codes` SET `userId` = ?,`pinCode` = ?,`isActive` = ?,`failedAttempts` = ?,`lastUpdated` = ? WHERE `userId` = ?"
    override fun bind(statement: SupportSQLiteStatement, entity: ParentalCodeEntity) {
      statement.bindLong(1, entity.userId)
      if (entity.pinCode == null) statement.bindNull(2) else statement.bindString(2, entity.pinCode)
      statement.bindLong(3, if (entity.isActive) 1L else 0L)
      statement.bindLong(4, entity.failedAttempts.toLong())
      val lastUpdated: Long? = IptvUtils.dateToMillis(entity.lastUpdated)
      if (lastUpdated == null) statement.bindNull(5) else statement.bindLong(5, lastUpdated)
      // userId is bound both as the new value and in the WHERE clause, so an update never moves a
      // row to another user.
      statement.bindLong(6, entity.userId)
    }
  })

    override fun deleteParentalCode(userId: Long) {
        val _db: RoomDatabase = __db
        // Room's check throws if this blocking call is made inside a suspending transaction.
        _db.assertNotSuspendingTransaction()
        val _preparedStmt: SharedSQLiteStatement = deleteAdapter
        val _stmt: SupportSQLiteStatement = _preparedStmt.acquire()
        _stmt.bindLong(1, userId)
        // Binding happens before the transaction opens. endTransaction commits only if
        // setTransactionSuccessful was reached, so a throw from executeUpdateDelete rolls back.
        // The outer finally returns the statement on every path.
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


    override fun updateParentalCode(userId: Long, code: String) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _preparedStmt: SharedSQLiteStatement = insertAdapter
        val _stmt: SupportSQLiteStatement = _preparedStmt.acquire()
        // The code is bound first, the literal 1 second and userId last, so the held statement
        // must declare its placeholders in that order.
        _stmt.bindString(1, code)
        _stmt.bindLong(2, 1)
        _stmt.bindLong(3, userId)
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


    override fun disableParentalCode(userId: Long) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _preparedStmt: SharedSQLiteStatement = updateAdapter
        val _stmt: SupportSQLiteStatement = _preparedStmt.acquire()
        _stmt.bindLong(1, userId)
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


    override fun getParentalCode(userId: Long): ParentalCodeEntity? {
        // The 1 is the number of arguments the pooled query holds; release in the finally hands it
        // back.
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM parental_codes WHERE userId = ?", 1)
        _statement.bindLong(1, userId)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            // getColumnIndexOrThrow throws when a column is missing, so a changed schema fails
            // here rather than reading the wrong column.
            val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
            val _cursorIndexOfPinCode: Int = getColumnIndexOrThrow(_cursor, "pinCode")
            val _cursorIndexOfIsActive: Int = getColumnIndexOrThrow(_cursor, "isActive")
            val _cursorIndexOfFailedAttempts: Int = getColumnIndexOrThrow(_cursor, "failedAttempts")
            val _cursorIndexOfLastUpdated: Int = getColumnIndexOrThrow(_cursor, "lastUpdated")
            var _result: ParentalCodeEntity? = null
            // With no row _result stays null; rows after the first are ignored.
            if (_cursor.moveToFirst()) {
                val _item = ParentalCodeEntity()
                _item.userId = _cursor.getLong(_cursorIndexOfUserId)
                // A NULL pinCode stays null instead of being read as a string.
                if (_cursor.isNull(_cursorIndexOfPinCode)) {
                    _item.pinCode = null
                } else {
                    _item.pinCode = _cursor.getString(_cursorIndexOfPinCode)
                }
                // isActive is stored as an integer, and any non-zero value reads as true.
                _item.isActive = _cursor.getInt(_cursorIndexOfIsActive) != 0
                _item.failedAttempts = _cursor.getInt(_cursorIndexOfFailedAttempts)
                // A NULL lastUpdated reaches IptvUtils.toDate as null instead of being read as 0
                // through getLong.
                _item.lastUpdated = IptvUtils.toDate(if (!_cursor.isNull(_cursorIndexOfLastUpdated)) _cursor.getLong(_cursorIndexOfLastUpdated) else null)
                _result = _item
            }
            return _result
        } finally {
            // The cursor is closed and the query released on every path, including a throw while
            // mapping.
            _cursor.close()
            _statement.release()
        }
    }


    override fun saveParentalCode(code: ParentalCodeEntity) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        _db.beginTransaction()
        try {
            // Running the upsert inside this transaction keeps the insert attempt and any fallback
            // update in one commit.
            statementPool.upsert(code)
            _db.setTransactionSuccessful()
        } finally {
            _db.endTransaction()
        }
    }

}
