package com.albevo.wave_iptv.dao

import android.database.Cursor
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteStatement
import java.util.Date
import androidx.room.util.query

/*
 * The steps every hand-written DAO below repeats, as the Room-generated ones spell out inline:
 * bind, run in a transaction, release.
 */

/**
 * Binds args to positions 1..n: null, Long/Int/Boolean as integers, a Date as epoch milliseconds,
 * anything else as text.
 */
internal fun SupportSQLiteProgram.bindAll(args: Array<out Any?>) {
    for (i in args.indices) {
        when (val arg = args[i]) {
            null -> bindNull(i + 1)
            is Boolean -> bindLong(i + 1, if (arg) 1L else 0L)
            is Number -> bindLong(i + 1, arg.toLong())
            is Date -> bindLong(i + 1, arg.time)
            else -> bindString(i + 1, arg.toString())
        }
    }
}

/** Runs a shared write statement in its own transaction and returns the changed row count. */
internal fun RoomDatabase.runStatement(statement: SharedSQLiteStatement, vararg args: Any?): Int {
    assertNotSuspendingTransaction()
    val stmt = statement.acquire()
    stmt.bindAll(args)
    try {
        beginTransaction()
        try {
            val result = stmt.executeUpdateDelete()
            setTransactionSuccessful()
            return result
        } finally {
            endTransaction()
        }
    } finally {
        statement.release(stmt)
    }
}

/** Runs block in one transaction. */
internal fun <T> RoomDatabase.inTransaction(block: () -> T): T {
    assertNotSuspendingTransaction()
    beginTransaction()
    try {
        val result = block()
        setTransactionSuccessful()
        return result
    } finally {
        endTransaction()
    }
}

/** Runs a query and hands its cursor to read; the cursor and the query are released after. */
internal fun <T> RoomDatabase.runQuery(sql: String, vararg args: Any?, read: (Cursor) -> T): T {
    val statement = RoomSQLiteQuery.acquire(sql, args.size)
    statement.bindAll(args)
    assertNotSuspendingTransaction()
    val cursor = query(this, statement, false, null)
    try {
        return read(cursor)
    } finally {
        cursor.close()
        statement.release()
    }
}

/** Reads column 0 of the first row as an Int, 0 when there is no row. */
internal fun firstInt(cursor: Cursor): Int = if (cursor.moveToFirst()) cursor.getInt(0) else 0

/** Reads column 0 of the first row as a boolean, null when there is no row. */
internal fun firstBoolean(cursor: Cursor): Boolean? = if (cursor.moveToFirst()) cursor.getInt(0) != 0 else null

/** A shared write statement with the given SQL. */
internal fun RoomDatabase.sharedStatement(sql: String): SharedSQLiteStatement =
    object : SharedSQLiteStatement(this) {
        override fun createQuery(): String = sql
    }

/** An insertion adapter whose SQL takes the values that values(entity) lists, in order. */
internal fun <T : Any> RoomDatabase.insertionAdapter(sql: String, values: (T) -> Array<out Any?>): EntityInsertionAdapter<T> =
    object : EntityInsertionAdapter<T>(this) {
        override fun createQuery(): String = sql
        override fun bind(statement: SupportSQLiteStatement, entity: T) = statement.bindAll(values(entity))
    }

/** Column index by name, -1 when the cursor has no such column. */
internal fun Cursor.col(name: String): Int = getColumnIndex(name)

internal fun Cursor.dateAt(index: Int): Date? = if (index < 0 || isNull(index)) null else Date(getLong(index))
