/*
 * Stores and reads a user's favourite channels for one playlist in the chaine_favorites table
 * through Room. Writes run inside a database transaction. Saving goes through an insertion
 * adapter, while removal, reordering and clearing each use a reusable statement that is acquired,
 * bound, run and released on every call. Reads bind the user and playlist, query on the calling
 * thread, and close the cursor and release the query in finally blocks. The three channel-list
 * queries join chaines_tv on id, userId and playlistId and share readChannels to turn rows into
 * ChaineTVEntity objects.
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
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.entity.ChaineFavoriteEntity
import androidx.room.util.query
import androidx.room.util.getColumnIndexOrThrow

/**
 * Favourite channels of a user in a playlist, table chaine_favorites.
 */
class ChaineFavoriteDao_Impl(private val __db: RoomDatabase) : ChaineFavoriteDao {
  /**
   * INSERT OR REPLACE means that when a new row clashes with an existing one on a unique
   * constraint, SQLite deletes the old row and inserts this one. A re-saved favourite therefore
   * takes the new addedDate and displayOrder instead of failing.
   */
  private val insertAdapter: EntityInsertionAdapter<ChaineFavoriteEntity> = object : EntityInsertionAdapter<ChaineFavoriteEntity>(__db) {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `chaine_favorites` (`userId`,`playlistId`,`chaineId`,`addedDate`,`displayOrder`) VALUES (?,?,?,?,?)"
    override fun bind(statement: SupportSQLiteStatement, entity: ChaineFavoriteEntity) {
      statement.bindLong(1, entity.userId)
      statement.bindLong(2, entity.playlistId)
      statement.bindLong(3, entity.chaineId.toLong())
      // A null result from dateToMillis is stored as NULL. SQLite orders NULL lowest, so under the
      // queries' addedDate DESC such a row comes after dated rows that share its displayOrder.
      val addedDate: Long? = IptvUtils.dateToMillis(entity.addedDate)
      if (addedDate == null) statement.bindNull(4) else statement.bindLong(4, addedDate)
      // A null displayOrder is stored as NULL, which places the favourite in the trailing
      // unordered group of every channel-list query.
      if (entity.displayOrder == null) statement.bindNull(5) else statement.bindLong(5, entity.displayOrder.toLong())
    }
  }
  /**
   * Despite its name, this statement deletes one favourite by its three keys;
   * removeFavoriteChannel uses it.
   */
  private val updateAdapter: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
    override fun createQuery(): String = "DELETE FROM chaine_favorites WHERE userId = ? AND playlistId = ? AND chaineId = ?"
  }
  /**
   * Despite its name, this statement sets displayOrder on one favourite; updateFavoriteOrder uses
   * it.
   */
  private val deleteAdapter: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
    override fun createQuery(): String = "UPDATE chaine_favorites SET displayOrder = ? WHERE userId = ? AND playlistId = ? AND chaineId = ?"
  }
  /**
   * This statement deletes every favourite of one user in one playlist; deleteAllFavoriteChannels
   * uses it. Each of the three statements is reused across calls through acquire and release.
   */
  private val statementPool: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
    override fun createQuery(): String = "DELETE FROM chaine_favorites WHERE userId = ? AND playlistId = ?"
  }

    override fun saveFavoriteChannel(favorite: ChaineFavoriteEntity) {
        val _db: RoomDatabase = __db
        // This Room check rejects this blocking call when it is made inside a suspending
        // transaction. Every method here makes the same check before touching the database.
        _db.assertNotSuspendingTransaction()
        _db.beginTransaction()
        // s() is reached only if the write does not throw. m() runs either way.
        try {
            // If insert throws, setTransactionSuccessful is skipped, endTransaction rolls the
            // write back, and the exception reaches the caller.
            insertAdapter.insert(favorite)
            _db.setTransactionSuccessful()
        } finally {
            _db.endTransaction()
        }
    }


    override fun isFavoriteChannel(chaineId: Int, userId: Long, playlistId: Long): Boolean {
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT COUNT(*) > 0 FROM chaine_favorites WHERE userId = ? AND playlistId = ? AND chaineId = ?", 3)
        // The binding order is userId, playlistId, chaineId, which follows the SQL placeholders
        // rather than the Kotlin parameter order.
        _statement.bindLong(1, userId)
        _statement.bindLong(2, playlistId)
        _statement.bindLong(3, chaineId.toLong())
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        // The query runs synchronously, and the cursor is closed in the finally block whether
        // reading succeeds or throws.
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            // COUNT(*) > 0 always yields exactly one row of 0 or 1. The moveToFirst fallback only
            // matters if no row arrives at all.
            return if (_cursor.moveToFirst()) _cursor.getInt(0) != 0 else false
        } finally {
            _cursor.close()
            // Releasing hands the RoomSQLiteQuery back to Room's shared pool, so _statement must
            // not be touched after this line.
            _statement.release()
        }
    }


    override fun getFavoriteChannels(userId: Long, playlistId: Long): ArrayList<ChaineTVEntity> {
        // Rows with a NULL displayOrder sort after all ordered rows. Within each part, rows go by
        // displayOrder ascending, then addedDate newest first. For example, orders 2, NULL
        // (older), 1, NULL (newer) come out as 1, 2, NULL (newer), NULL (older). The join on id,
        // userId and playlistId drops any favourite whose channel row is missing.
        val _sql: String = "SELECT c.* FROM chaines_tv c INNER JOIN chaine_favorites cf ON c.id = cf.chaineId AND c.userId = cf.userId AND c.playlistId = cf.playlistId WHERE cf.userId = ? AND cf.playlistId = ? ORDER BY CASE WHEN cf.displayOrder IS NULL THEN 1 ELSE 0 END, cf.displayOrder ASC, cf.addedDate DESC"
        // The argument count of 2 matches the two placeholders in _sql, userId and playlistId.
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
        _statement.bindLong(1, userId)
        _statement.bindLong(2, playlistId)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            // readChannels maps the c.* columns by name. When no favourite matches, the result is
            // an empty list, not null.
            return readChannels(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    override fun getVisibleFavoriteChannelsLimited(limit: Int, userId: Long, playlistId: Long): ArrayList<ChaineTVEntity> {
        // Same ordering and join as getFavoriteChannels, with hidden channels removed before LIMIT
        // applies. SQLite treats a negative LIMIT as no limit.
        val _sql: String = "SELECT c.* FROM chaines_tv c INNER JOIN chaine_favorites cf ON c.id = cf.chaineId AND c.userId = cf.userId AND c.playlistId = cf.playlistId WHERE cf.userId = ? AND cf.playlistId = ? AND c.isHidden = 0 ORDER BY CASE WHEN cf.displayOrder IS NULL THEN 1 ELSE 0 END, cf.displayOrder ASC, cf.addedDate DESC LIMIT ?"
        // Three arguments are acquired because the LIMIT placeholder follows userId and
        // playlistId.
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 3)
        _statement.bindLong(1, userId)
        _statement.bindLong(2, playlistId)
        // limit is the first Kotlin parameter but the third placeholder, so it is bound last.
        _statement.bindLong(3, limit.toLong())
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            return readChannels(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    /**
     * This gives the same ordering and hidden-channel filter as getVisibleFavoriteChannelsLimited,
     * but returns every visible favourite with no LIMIT.
     */
    override fun getVisibleFavoriteChannels(userId: Long, playlistId: Long): ArrayList<ChaineTVEntity> {
        val _sql: String = "SELECT c.* FROM chaines_tv c INNER JOIN chaine_favorites cf ON c.id = cf.chaineId AND c.userId = cf.userId AND c.playlistId = cf.playlistId WHERE cf.userId = ? AND cf.playlistId = ? AND c.isHidden = 0 ORDER BY CASE WHEN cf.displayOrder IS NULL THEN 1 ELSE 0 END, cf.displayOrder ASC, cf.addedDate DESC"
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
        _statement.bindLong(1, userId)
        _statement.bindLong(2, playlistId)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            return readChannels(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    override fun getFavoriteChannelIds(userId: Long, playlistId: Long): ArrayList<Int?> {
        // Unlike countFavoriteChannels, this does not join chaines_tv. Ids of favourites whose
        // channel row is gone are still returned, so the list size can exceed that count.
        val _sql: String = "SELECT chaineId FROM chaine_favorites WHERE userId = ? AND playlistId = ?"
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
        _statement.bindLong(1, userId)
        _statement.bindLong(2, playlistId)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            // The list is sized from the cursor's row count, so it fills without growing.
            val _result: ArrayList<Int?> = ArrayList<Int?>(_cursor.count)
            while (_cursor.moveToNext()) {
                // A NULL chaineId becomes a null entry rather than 0, which is why the list holds
                // Int?.
                _result.add(if (_cursor.isNull(0)) null else _cursor.getInt(0))
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    override fun countFavoriteChannels(userId: Long, playlistId: Long): Int {
        // Counts hidden channels too, so it can be larger than getVisibleFavoriteChannels().size.
        val _sql: String = "SELECT COUNT(*) FROM chaine_favorites cf INNER JOIN chaines_tv c ON c.id = cf.chaineId AND c.userId = cf.userId AND c.playlistId = cf.playlistId WHERE cf.userId = ? AND cf.playlistId = ?"
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
        _statement.bindLong(1, userId)
        _statement.bindLong(2, playlistId)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            // COUNT(*) always returns one row, so the 0 fallback is only reached if the cursor has
            // no rows at all.
            return if (_cursor.moveToFirst()) _cursor.getInt(0) else 0
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    override fun removeFavoriteChannel(chaineId: Int, userId: Long, playlistId: Long) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _preparedStmt: SharedSQLiteStatement = updateAdapter
        val _stmt: SupportSQLiteStatement = _preparedStmt.acquire()
        // The held statement must take userId, playlistId, chaineId at positions 1–3. This is not
        // the Kotlin parameter order.
        _stmt.bindLong(1, userId)
        _stmt.bindLong(2, playlistId)
        _stmt.bindLong(3, chaineId.toLong())
        // The outer finally releases the statement even if beginTransaction or the delete throws.
        // Removing a favourite that does not exist changes no rows, and the returned count is
        // ignored.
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
     * Only the favourite rows are deleted; the channel rows in chaines_tv are left as they are.
     */
    override fun deleteAllFavoriteChannels(userId: Long, playlistId: Long) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _preparedStmt: SharedSQLiteStatement = statementPool
        val _stmt: SupportSQLiteStatement = _preparedStmt.acquire()
        _stmt.bindLong(1, userId)
        _stmt.bindLong(2, playlistId)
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
     * Only an existing favourite is updated; if none matches the three keys, nothing is inserted.
     * Because displayOrder is a non-null Int here, this method cannot set the order back to NULL.
     */
    override fun updateFavoriteOrder(chaineId: Int, displayOrder: Int, userId: Long, playlistId: Long) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _preparedStmt: SharedSQLiteStatement = deleteAdapter
        val _stmt: SupportSQLiteStatement = _preparedStmt.acquire()
        // displayOrder goes to position 1, ahead of the three key columns.
        _stmt.bindLong(1, displayOrder.toLong())
        _stmt.bindLong(2, userId)
        _stmt.bindLong(3, playlistId)
        _stmt.bindLong(4, chaineId.toLong())
        try {
            _db.beginTransaction()
            try {
                // The number of changed rows returned by executeUpdateDelete is discarded, so
                // callers cannot tell whether the favourite existed.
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
     * Every column index is looked up once before the loop. getColumnIndexOrThrow throws if the
     * query's columns lack any of these twenty names, so each query passed in must select every
     * chaines_tv column, as c.* does.
     */
    private fun readChannels(_cursor: Cursor): ArrayList<ChaineTVEntity> {
        val idIdx = getColumnIndexOrThrow(_cursor, "id")
        val userIdIdx = getColumnIndexOrThrow(_cursor, "userId")
        val playlistIdIdx = getColumnIndexOrThrow(_cursor, "playlistId")
        val groupIdIdx = getColumnIndexOrThrow(_cursor, "groupId")
        val nomIdx = getColumnIndexOrThrow(_cursor, "nom")
        val urlStreamIdx = getColumnIndexOrThrow(_cursor, "urlStream")
        val logoUrlIdx = getColumnIndexOrThrow(_cursor, "logoUrl")
        val tvgIdIdx = getColumnIndexOrThrow(_cursor, "tvgId")
        val dateAjoutIdx = getColumnIndexOrThrow(_cursor, "dateAjout")
        val tvArchiveIdx = getColumnIndexOrThrow(_cursor, "tv_archive")
        val tvArchiveDurationIdx = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
        val categoryIdIdx = getColumnIndexOrThrow(_cursor, "category_id")
        val displayOrderIdx = getColumnIndexOrThrow(_cursor, "displayOrder")
        val originalOrderIdx = getColumnIndexOrThrow(_cursor, "originalOrder")
        val customNameIdx = getColumnIndexOrThrow(_cursor, "customName")
        val isHiddenIdx = getColumnIndexOrThrow(_cursor, "isHidden")
        val idGroupeIdx = getColumnIndexOrThrow(_cursor, "idGroupe")
        val groupeIdx = getColumnIndexOrThrow(_cursor, "groupe")
        val isFavoriteIdx = getColumnIndexOrThrow(_cursor, "isFavorite")
        val groupOrderIdx = getColumnIndexOrThrow(_cursor, "group_order")
        val res = ArrayList<ChaineTVEntity>(_cursor.count)
        // The cursor starts before the first row, so moveToNext visits each row once and stops
        // after the last.
        while (_cursor.moveToNext()) {
            val _item = ChaineTVEntity()
            _item.id = _cursor.getInt(idIdx)
            _item.userId = _cursor.getLong(userIdIdx)
            _item.playlistId = _cursor.getLong(playlistIdIdx)
            // groupId, tvArchiveDuration, displayOrder and originalOrder keep NULL as null. The
            // remaining numeric columns are read directly.
            if (_cursor.isNull(groupIdIdx)) {
                _item.groupId = null
            } else {
                _item.groupId = _cursor.getLong(groupIdIdx)
            }
            _item.nom = _cursor.getString(nomIdx)
            _item.urlStream = _cursor.getString(urlStreamIdx)
            _item.logoUrl = _cursor.getString(logoUrlIdx)
            _item.tvgId = _cursor.getString(tvgIdIdx)
            // dateAjout is read as a plain long, unlike the nullable columns handled above.
            _item.dateAjout = _cursor.getLong(dateAjoutIdx)
            _item.tvArchive = _cursor.getInt(tvArchiveIdx)
            _item.tvArchiveDuration = if (_cursor.isNull(tvArchiveDurationIdx)) null else _cursor.getInt(tvArchiveDurationIdx)
            _item.categoryId = _cursor.getString(categoryIdIdx)
            if (_cursor.isNull(displayOrderIdx)) {
                _item.displayOrder = null
            } else {
                _item.displayOrder = _cursor.getInt(displayOrderIdx)
            }
            if (_cursor.isNull(originalOrderIdx)) {
                _item.originalOrder = null
            } else {
                _item.originalOrder = _cursor.getInt(originalOrderIdx)
            }
            _item.customName = _cursor.getString(customNameIdx)
            // isHidden and isFavorite are stored as integers, and any non-zero value becomes true.
            _item.isHidden = _cursor.getInt(isHiddenIdx) != 0
            _item.idGroupe = _cursor.getInt(idGroupeIdx)
            _item.groupe = _cursor.getString(groupeIdx)
            _item.isFavorite = _cursor.getInt(isFavoriteIdx) != 0
            _item.groupOrder = _cursor.getInt(groupOrderIdx)
            // Rows are appended in cursor order, so the ORDER BY of the calling query is kept in
            // the returned list.
            res.add(_item)
        }
        return res
    }

}
