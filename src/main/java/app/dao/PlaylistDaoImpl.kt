/*
 * Reads and writes rows of the playlists table through Room, converting between PlaylistEntity
 * objects and its eleven columns. Entity writes go through one insertion adapter and two update
 * adapters. All three bind the same eleven columns in the same order; the two update adapters
 * differ only in how they handle constraint conflicts. Id-based writes use AppSqlStatement objects
 * built in init, each acquired and released around a single execution. One-shot reads look up
 * column indexes by name, map each row field by field, and close the cursor and release the query
 * in finally. The two observe methods instead pass their bound query to PlaylistQueryCallable
 * behind LiveData tied to the playlists table. Each method that changes rows runs inside a
 * transaction, which endTransaction rolls back unless setTransactionSuccessful was reached.
 */
package app.dao

import android.database.Cursor
import androidx.lifecycle.LiveData
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteStatement
import app.iptv.util.IptvUtils
import com.albevo.wave_iptv.AppDatabase_Impl
import com.albevo.wave_iptv.dao.PlaylistDao
import com.albevo.wave_iptv.entity.PlaylistEntity
import java.util.Date
import androidx.room.util.query
import androidx.room.util.getColumnIndexOrThrow

@Suppress("UNCHECKED_CAST")
public class PlaylistDaoImpl public constructor(
  database: AppDatabase_Impl,
) : PlaylistDao {
  /**
   * Assigned first in init because every adapter and statement below is constructed from it.
   */
  private val __db: RoomDatabase

  /** The database, for PlaylistQueryCallable. */
  @JvmField
  public val database: AppDatabase_Impl = database

  /**
   * Used only by insertPlaylist, which returns the id of the inserted row.
   */
  private val insertAdapter: EntityInsertionAdapter<PlaylistEntity>

  /**
   * Used by updatePlaylistEntry. It aborts the statement on a constraint conflict.
   */
  private val updateAdapter: EntityDeletionOrUpdateAdapter<PlaylistEntity>

  /**
   * Used by updatePlaylist. It replaces conflicting rows instead of aborting.
   */
  private val activeUpdateAdapter: EntityDeletionOrUpdateAdapter<PlaylistEntity>

  /**
   * Each AppSqlStatement is built from the database and a number in init. Callers use it through
   * acquire and release around one execution, with release in finally.
   */
  private val deleteMappingStatement: AppSqlStatement

  private val deleteByIdStatement: AppSqlStatement

  private val activateStatement: AppSqlStatement

  private val deleteByUserStatement: AppSqlStatement

  private val updateDateStatement: AppSqlStatement
  init {
    this.__db = database
    this.insertAdapter = object : EntityInsertionAdapter<PlaylistEntity>(__db) {
      // nullif(?, 0) turns a playlistId of 0 into NULL, which lets SQLite choose the key when the
      // column is the row id. For example, an entity with playlistId 0 is stored under a fresh id,
      // while one with 42 is stored as 42. OR ABORT makes a duplicate key fail instead of
      // overwriting.
      override fun createQuery(): String = "INSERT OR ABORT INTO `playlists` (`playlistId`,`userOwnerId`,`name`,`type`,`serverUrl`,`username`,`password`,`isActive`,`addedDate`,`lastUpdateDate`,`epgUrl`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"
      override fun bind(statement: SupportSQLiteStatement, entity: PlaylistEntity) {
        statement.bindLong(1, entity.playlistId)
        statement.bindLong(2, entity.userOwnerId)
        if (entity.name == null) statement.bindNull(3) else statement.bindString(3, entity.name)
        if (entity.type == null) statement.bindNull(4) else statement.bindString(4, entity.type)
        if (entity.serverUrl == null) statement.bindNull(5) else statement.bindString(5, entity.serverUrl)
        if (entity.username == null) statement.bindNull(6) else statement.bindString(6, entity.username)
        if (entity.password == null) statement.bindNull(7) else statement.bindString(7, entity.password)
        // The Boolean is stored as 1 or 0. The readers below turn any non-zero value back into
        // true.
        statement.bindLong(8, if (entity.isActive) 1L else 0L)
        // Dates are converted to millis by IptvUtils.dateToMillis. Whenever it returns null, the
        // column gets SQL NULL.
        val addedDate: Long? = IptvUtils.dateToMillis(entity.addedDate)
        if (addedDate == null) statement.bindNull(9) else statement.bindLong(9, addedDate)
        val lastUpdateDate: Long? = IptvUtils.dateToMillis(entity.lastUpdateDate)
        if (lastUpdateDate == null) statement.bindNull(10) else statement.bindLong(10, lastUpdateDate)
        if (entity.epgUrl == null) statement.bindNull(11) else statement.bindString(11, entity.epgUrl)
      }
    }
    this.updateAdapter = object : EntityDeletionOrUpdateAdapter<PlaylistEntity>(__db) {
      // OR ABORT: if the new values break a constraint, this statement fails and its changes are
      // undone. The enclosing transaction in updatePlaylistEntry then ends without being marked
      // successful.
      override fun createQuery(): String = "UPDATE OR ABORT `playlists` SET `playlistId` = ?,`userOwnerId` = ?,`name` = ?,`type` = ?,`serverUrl` = ?,`username` = ?,`password` = ?,`isActive` = ?,`addedDate` = ?,`lastUpdateDate` = ?,`epgUrl` = ? WHERE `playlistId` = ?"
      override fun bind(statement: SupportSQLiteStatement, entity: PlaylistEntity) {
        statement.bindLong(1, entity.playlistId)
        statement.bindLong(2, entity.userOwnerId)
        if (entity.name == null) statement.bindNull(3) else statement.bindString(3, entity.name)
        if (entity.type == null) statement.bindNull(4) else statement.bindString(4, entity.type)
        if (entity.serverUrl == null) statement.bindNull(5) else statement.bindString(5, entity.serverUrl)
        if (entity.username == null) statement.bindNull(6) else statement.bindString(6, entity.username)
        if (entity.password == null) statement.bindNull(7) else statement.bindString(7, entity.password)
        statement.bindLong(8, if (entity.isActive) 1L else 0L)
        val addedDate: Long? = IptvUtils.dateToMillis(entity.addedDate)
        if (addedDate == null) statement.bindNull(9) else statement.bindLong(9, addedDate)
        val lastUpdateDate: Long? = IptvUtils.dateToMillis(entity.lastUpdateDate)
        if (lastUpdateDate == null) statement.bindNull(10) else statement.bindLong(10, lastUpdateDate)
        if (entity.epgUrl == null) statement.bindNull(11) else statement.bindString(11, entity.epgUrl)
        // The WHERE key is the entity's own playlistId, the same value written to the playlistId
        // column. The row is matched and rewritten in place, and its key never changes here.
        statement.bindLong(12, entity.playlistId)
      }
    }
    this.activeUpdateAdapter = object : EntityDeletionOrUpdateAdapter<PlaylistEntity>(__db) {
      // OR REPLACE: if the new values collide with another row's unique or primary key, that other
      // row is deleted and this update goes through.
      override fun createQuery(): String = "UPDATE OR REPLACE `playlists` SET `playlistId` = ?,`userOwnerId` = ?,`name` = ?,`type` = ?,`serverUrl` = ?,`username` = ?,`password` = ?,`isActive` = ?,`addedDate` = ?,`lastUpdateDate` = ?,`epgUrl` = ? WHERE `playlistId` = ?"
      override fun bind(statement: SupportSQLiteStatement, entity: PlaylistEntity) {
        statement.bindLong(1, entity.playlistId)
        statement.bindLong(2, entity.userOwnerId)
        if (entity.name == null) statement.bindNull(3) else statement.bindString(3, entity.name)
        if (entity.type == null) statement.bindNull(4) else statement.bindString(4, entity.type)
        if (entity.serverUrl == null) statement.bindNull(5) else statement.bindString(5, entity.serverUrl)
        if (entity.username == null) statement.bindNull(6) else statement.bindString(6, entity.username)
        if (entity.password == null) statement.bindNull(7) else statement.bindString(7, entity.password)
        statement.bindLong(8, if (entity.isActive) 1L else 0L)
        val addedDate: Long? = IptvUtils.dateToMillis(entity.addedDate)
        if (addedDate == null) statement.bindNull(9) else statement.bindLong(9, addedDate)
        val lastUpdateDate: Long? = IptvUtils.dateToMillis(entity.lastUpdateDate)
        if (lastUpdateDate == null) statement.bindNull(10) else statement.bindLong(10, lastUpdateDate)
        if (entity.epgUrl == null) statement.bindNull(11) else statement.bindString(11, entity.epgUrl)
        statement.bindLong(12, entity.playlistId)
      }
    }
    // The numbers passed here are the only thing that sets these statements apart in the shown
    // code. Which statement each method uses is fixed by the field it acquires.
    this.deleteMappingStatement = AppSqlStatement(__db, 14)
    this.activateStatement = AppSqlStatement(__db, 15)
    this.deleteByIdStatement = AppSqlStatement(__db, 16)
    this.deleteByUserStatement = AppSqlStatement(__db, 17)
    this.updateDateStatement = AppSqlStatement(__db, 18)
  }

  /**
   * The returned LiveData is re-evaluated by PlaylistQueryCallable whenever Room's invalidation
   * tracker reports a change to the playlists table. The query is bound once here and reused for
   * each evaluation.
   */
  public override fun observePlaylist(playlistId: Long): LiveData<PlaylistEntity?> {
    val _sql: String = "SELECT * FROM playlists WHERE playlistId = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    // The third argument to PlaylistQueryCallable is 0 here and 1 in observePlaylistUpdates. The
    // result is cast to the single-entity LiveData type.
    return __db.invalidationTracker.createLiveData(arrayOf("playlists"),
        PlaylistQueryCallable(this, _statement, 0)) as LiveData<PlaylistEntity?>
  }

  public override fun observePlaylistUpdates(userId: Long): LiveData<ArrayList<PlaylistEntity>> {
    // Same filter and order as getPlaylistsByUser, but observed. Newest addedDate comes first
    // within the user's playlists.
    val _sql: String = "SELECT * FROM playlists WHERE userOwnerId = ? ORDER BY addedDate DESC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, userId)
    return __db.invalidationTracker.createLiveData(arrayOf("playlists"),
        PlaylistQueryCallable(this, _statement, 1)) as LiveData<ArrayList<PlaylistEntity>>
  }

  public override fun getAllPlaylists(): ArrayList<PlaylistEntity> {
    // Sorted by owner first, then newest addedDate within each owner. Rows are mapped the same way
    // as in the other SELECT * readers.
    val _sql: String = "SELECT * FROM playlists ORDER BY userOwnerId, addedDate DESC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    // Room throws here if this blocking read is made while a coroutine-based transaction is in
    // progress.
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      // Columns are found by name because the query selects *. A missing column throws before any
      // row is read, instead of returning partial entities.
      val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfUserOwnerId: Int = getColumnIndexOrThrow(_cursor, "userOwnerId")
      val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfServerUrl: Int = getColumnIndexOrThrow(_cursor, "serverUrl")
      val _cursorIndexOfUsername: Int = getColumnIndexOrThrow(_cursor, "username")
      val _cursorIndexOfPassword: Int = getColumnIndexOrThrow(_cursor, "password")
      val _cursorIndexOfIsActive: Int = getColumnIndexOrThrow(_cursor, "isActive")
      val _cursorIndexOfAddedDate: Int = getColumnIndexOrThrow(_cursor, "addedDate")
      val _cursorIndexOfLastUpdateDate: Int = getColumnIndexOrThrow(_cursor, "lastUpdateDate")
      val _cursorIndexOfEpgUrl: Int = getColumnIndexOrThrow(_cursor, "epgUrl")
      val _result: ArrayList<PlaylistEntity>
      // Presized to the cursor's row count, so the list does not grow during the loop. With no
      // rows, an empty list is returned.
      _result = ArrayList<PlaylistEntity>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: PlaylistEntity
        _item = PlaylistEntity()
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _item.playlistId = _tmpPlaylistId
        val _tmpUserOwnerId: Long
        _tmpUserOwnerId = _cursor.getLong(_cursorIndexOfUserOwnerId)
        _item.userOwnerId = _tmpUserOwnerId
        // Each nullable text column is checked with isNull first, so SQL NULL becomes a Kotlin
        // null rather than a string.
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName)
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item.type = null
        } else {
          _item.type = _cursor.getString(_cursorIndexOfType)
        }
        if (_cursor.isNull(_cursorIndexOfServerUrl)) {
          _item.serverUrl = null
        } else {
          _item.serverUrl = _cursor.getString(_cursorIndexOfServerUrl)
        }
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _item.username = null
        } else {
          _item.username = _cursor.getString(_cursorIndexOfUsername)
        }
        if (_cursor.isNull(_cursorIndexOfPassword)) {
          _item.password = null
        } else {
          _item.password = _cursor.getString(_cursorIndexOfPassword)
        }
        val _tmpIsActive: Boolean
        val _tmp: Int
        // Any non-zero stored value reads back as true, matching the 1/0 written by the adapters.
        _tmp = _cursor.getInt(_cursorIndexOfIsActive)
        _tmpIsActive = _tmp != 0
        _item.isActive = _tmpIsActive
        val _tmpAddedDate: Date?
        val _tmp_1: Long?
        if (_cursor.isNull(_cursorIndexOfAddedDate)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfAddedDate)
        }
        _tmpAddedDate = IptvUtils.toDate(_tmp_1)
        _item.addedDate = _tmpAddedDate
        val _tmpLastUpdateDate: Date?
        val _tmp_2: Long?
        if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfLastUpdateDate)
        }
        _tmpLastUpdateDate = IptvUtils.toDate(_tmp_2)
        _item.lastUpdateDate = _tmpLastUpdateDate
        if (_cursor.isNull(_cursorIndexOfEpgUrl)) {
          _item.epgUrl = null
        } else {
          _item.epgUrl = _cursor.getString(_cursorIndexOfEpgUrl)
        }
        _result.add(_item)
      }
      return _result
    } finally {
      // The cursor is closed and the pooled query released in finally, so both are freed even when
      // mapping throws.
      _cursor.close()
      _statement.release()
    }
  }

  public override fun getPlaylistById(playlistId: Long): PlaylistEntity? {
    val _sql: String = "SELECT * FROM playlists WHERE playlistId = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    __db.assertNotSuspendingTransaction()
    // At most the first row is mapped. If no row has this playlistId, null is returned.
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfUserOwnerId: Int = getColumnIndexOrThrow(_cursor, "userOwnerId")
      val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfServerUrl: Int = getColumnIndexOrThrow(_cursor, "serverUrl")
      val _cursorIndexOfUsername: Int = getColumnIndexOrThrow(_cursor, "username")
      val _cursorIndexOfPassword: Int = getColumnIndexOrThrow(_cursor, "password")
      val _cursorIndexOfIsActive: Int = getColumnIndexOrThrow(_cursor, "isActive")
      val _cursorIndexOfAddedDate: Int = getColumnIndexOrThrow(_cursor, "addedDate")
      val _cursorIndexOfLastUpdateDate: Int = getColumnIndexOrThrow(_cursor, "lastUpdateDate")
      val _cursorIndexOfEpgUrl: Int = getColumnIndexOrThrow(_cursor, "epgUrl")
      val _result: PlaylistEntity?
      if (_cursor.moveToFirst()) {
        _result = PlaylistEntity()
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _result.playlistId = _tmpPlaylistId
        val _tmpUserOwnerId: Long
        _tmpUserOwnerId = _cursor.getLong(_cursorIndexOfUserOwnerId)
        _result.userOwnerId = _tmpUserOwnerId
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName)
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _result.type = null
        } else {
          _result.type = _cursor.getString(_cursorIndexOfType)
        }
        if (_cursor.isNull(_cursorIndexOfServerUrl)) {
          _result.serverUrl = null
        } else {
          _result.serverUrl = _cursor.getString(_cursorIndexOfServerUrl)
        }
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _result.username = null
        } else {
          _result.username = _cursor.getString(_cursorIndexOfUsername)
        }
        if (_cursor.isNull(_cursorIndexOfPassword)) {
          _result.password = null
        } else {
          _result.password = _cursor.getString(_cursorIndexOfPassword)
        }
        val _tmpIsActive: Boolean
        val _tmp: Int
        _tmp = _cursor.getInt(_cursorIndexOfIsActive)
        _tmpIsActive = _tmp != 0
        _result.isActive = _tmpIsActive
        val _tmpAddedDate: Date?
        val _tmp_1: Long?
        if (_cursor.isNull(_cursorIndexOfAddedDate)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfAddedDate)
        }
        _tmpAddedDate = IptvUtils.toDate(_tmp_1)
        _result.addedDate = _tmpAddedDate
        val _tmpLastUpdateDate: Date?
        val _tmp_2: Long?
        if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfLastUpdateDate)
        }
        _tmpLastUpdateDate = IptvUtils.toDate(_tmp_2)
        _result.lastUpdateDate = _tmpLastUpdateDate
        if (_cursor.isNull(_cursorIndexOfEpgUrl)) {
          _result.epgUrl = null
        } else {
          _result.epgUrl = _cursor.getString(_cursorIndexOfEpgUrl)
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

  public override fun getPlaylistsByUser(userId: Long): ArrayList<PlaylistEntity> {
    val _sql: String =
        "SELECT * FROM playlists WHERE userOwnerId = ? ORDER BY addedDate DESC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, userId)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfUserOwnerId: Int = getColumnIndexOrThrow(_cursor, "userOwnerId")
      val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfServerUrl: Int = getColumnIndexOrThrow(_cursor, "serverUrl")
      val _cursorIndexOfUsername: Int = getColumnIndexOrThrow(_cursor, "username")
      val _cursorIndexOfPassword: Int = getColumnIndexOrThrow(_cursor, "password")
      val _cursorIndexOfIsActive: Int = getColumnIndexOrThrow(_cursor, "isActive")
      val _cursorIndexOfAddedDate: Int = getColumnIndexOrThrow(_cursor, "addedDate")
      val _cursorIndexOfLastUpdateDate: Int = getColumnIndexOrThrow(_cursor, "lastUpdateDate")
      val _cursorIndexOfEpgUrl: Int = getColumnIndexOrThrow(_cursor, "epgUrl")
      val _result: ArrayList<PlaylistEntity>
      _result = ArrayList<PlaylistEntity>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: PlaylistEntity
        _item = PlaylistEntity()
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _item.playlistId = _tmpPlaylistId
        val _tmpUserOwnerId: Long
        _tmpUserOwnerId = _cursor.getLong(_cursorIndexOfUserOwnerId)
        _item.userOwnerId = _tmpUserOwnerId
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName)
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item.type = null
        } else {
          _item.type = _cursor.getString(_cursorIndexOfType)
        }
        if (_cursor.isNull(_cursorIndexOfServerUrl)) {
          _item.serverUrl = null
        } else {
          _item.serverUrl = _cursor.getString(_cursorIndexOfServerUrl)
        }
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _item.username = null
        } else {
          _item.username = _cursor.getString(_cursorIndexOfUsername)
        }
        if (_cursor.isNull(_cursorIndexOfPassword)) {
          _item.password = null
        } else {
          _item.password = _cursor.getString(_cursorIndexOfPassword)
        }
        val _tmpIsActive: Boolean
        val _tmp: Int
        _tmp = _cursor.getInt(_cursorIndexOfIsActive)
        _tmpIsActive = _tmp != 0
        _item.isActive = _tmpIsActive
        val _tmpAddedDate: Date?
        val _tmp_1: Long?
        if (_cursor.isNull(_cursorIndexOfAddedDate)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfAddedDate)
        }
        _tmpAddedDate = IptvUtils.toDate(_tmp_1)
        _item.addedDate = _tmpAddedDate
        val _tmpLastUpdateDate: Date?
        val _tmp_2: Long?
        if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfLastUpdateDate)
        }
        _tmpLastUpdateDate = IptvUtils.toDate(_tmp_2)
        _item.lastUpdateDate = _tmpLastUpdateDate
        if (_cursor.isNull(_cursorIndexOfEpgUrl)) {
          _item.epgUrl = null
        } else {
          _item.epgUrl = _cursor.getString(_cursorIndexOfEpgUrl)
        }
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  public override fun findPlaylist(userId: Long): PlaylistEntity? {
    // Only rows with isActive = 1 qualify, and LIMIT 1 caps the result at one row. A user with no
    // active playlist gets null.
    val _sql: String = "SELECT * FROM playlists WHERE userOwnerId = ? AND isActive = 1 LIMIT 1"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, userId)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfUserOwnerId: Int = getColumnIndexOrThrow(_cursor, "userOwnerId")
      val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfServerUrl: Int = getColumnIndexOrThrow(_cursor, "serverUrl")
      val _cursorIndexOfUsername: Int = getColumnIndexOrThrow(_cursor, "username")
      val _cursorIndexOfPassword: Int = getColumnIndexOrThrow(_cursor, "password")
      val _cursorIndexOfIsActive: Int = getColumnIndexOrThrow(_cursor, "isActive")
      val _cursorIndexOfAddedDate: Int = getColumnIndexOrThrow(_cursor, "addedDate")
      val _cursorIndexOfLastUpdateDate: Int = getColumnIndexOrThrow(_cursor, "lastUpdateDate")
      val _cursorIndexOfEpgUrl: Int = getColumnIndexOrThrow(_cursor, "epgUrl")
      val _result: PlaylistEntity?
      if (_cursor.moveToFirst()) {
        _result = PlaylistEntity()
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        _result.playlistId = _tmpPlaylistId
        val _tmpUserOwnerId: Long
        _tmpUserOwnerId = _cursor.getLong(_cursorIndexOfUserOwnerId)
        _result.userOwnerId = _tmpUserOwnerId
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName)
        }
        if (_cursor.isNull(_cursorIndexOfType)) {
          _result.type = null
        } else {
          _result.type = _cursor.getString(_cursorIndexOfType)
        }
        if (_cursor.isNull(_cursorIndexOfServerUrl)) {
          _result.serverUrl = null
        } else {
          _result.serverUrl = _cursor.getString(_cursorIndexOfServerUrl)
        }
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _result.username = null
        } else {
          _result.username = _cursor.getString(_cursorIndexOfUsername)
        }
        if (_cursor.isNull(_cursorIndexOfPassword)) {
          _result.password = null
        } else {
          _result.password = _cursor.getString(_cursorIndexOfPassword)
        }
        val _tmpIsActive: Boolean
        val _tmp: Int
        _tmp = _cursor.getInt(_cursorIndexOfIsActive)
        _tmpIsActive = _tmp != 0
        _result.isActive = _tmpIsActive
        val _tmpAddedDate: Date?
        val _tmp_1: Long?
        if (_cursor.isNull(_cursorIndexOfAddedDate)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfAddedDate)
        }
        _tmpAddedDate = IptvUtils.toDate(_tmp_1)
        _result.addedDate = _tmpAddedDate
        val _tmpLastUpdateDate: Date?
        val _tmp_2: Long?
        if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfLastUpdateDate)
        }
        _tmpLastUpdateDate = IptvUtils.toDate(_tmp_2)
        _result.lastUpdateDate = _tmpLastUpdateDate
        if (_cursor.isNull(_cursorIndexOfEpgUrl)) {
          _result.epgUrl = null
        } else {
          _result.epgUrl = _cursor.getString(_cursorIndexOfEpgUrl)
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

  public override fun insertPlaylist(playlist: PlaylistEntity): Long {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      // Returns the id of the new row, including one chosen by SQLite when the entity's id was 0.
      // A key conflict throws under OR ABORT, and the transaction rolls back.
      val _result: Long = insertAdapter.insertAndReturnId(playlist)
      __db.setTransactionSuccessful()
      return _result
    } finally {
      __db.endTransaction()
    }
  }

  public override fun updatePlaylistEntry(playlist: PlaylistEntity): Unit {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      // The count of updated rows returned by handle is discarded. An entity whose playlistId
      // matches no row changes nothing and raises no error.
      updateAdapter.handle(playlist)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  public override fun updatePlaylist(playlist: PlaylistEntity): Unit {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      // Same bindings as updatePlaylistEntry, but a key conflict removes the other row instead of
      // failing.
      activeUpdateAdapter.handle(playlist)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  // Runs the interface's default implementation inside a single transaction.
  public override fun setActivePlaylist(userId: Long, playlistId: Long): Unit {
    // No assertNotSuspendingTransaction check is made before opening the transaction, unlike the
    // other write methods.
    __db.beginTransaction()
    try {
      super@PlaylistDaoImpl.setActivePlaylist(userId, playlistId)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  public override fun deletePlaylist(playlistId: Long): Unit {
    __db.assertNotSuspendingTransaction()
    // The playlistId is bound to the single placeholder. The execution runs inside its own
    // transaction nested in the statement's acquire/release.
    val _stmt: SupportSQLiteStatement = deleteByIdStatement.acquire()
    var _argIndex: Int = 1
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
      deleteByIdStatement.release(_stmt)
    }
  }

  public override fun unlinkPlaylistFromUser(playlistId: Long, userId: Long): Unit {
    __db.assertNotSuspendingTransaction()
    // playlistId is bound first and userId second, the reverse of what the name might suggest.
    // This follows the statement's placeholder order, not the parameter order.
    val _stmt: SupportSQLiteStatement = deleteMappingStatement.acquire()
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, playlistId)
    _argIndex = 2
    _stmt.bindLong(_argIndex, userId)
    try {
      __db.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    } finally {
      deleteMappingStatement.release(_stmt)
    }
  }

  public override fun updateLastUpdateDate(playlistId: Long, lastUpdateDate: Date): Unit {
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = updateDateStatement.acquire()
    var _argIndex: Int = 1
    // If IptvUtils.dateToMillis returns null, the first placeholder is bound to NULL. The playlist
    // id always goes to the second placeholder.
    val _tmp: Long? = IptvUtils.dateToMillis(lastUpdateDate)
    if (_tmp == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindLong(_argIndex, _tmp)
    }
    _argIndex = 2
    _stmt.bindLong(_argIndex, playlistId)
    // The outer finally releases the statement even if beginTransaction or execution throws.
    try {
      __db.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    } finally {
      updateDateStatement.release(_stmt)
    }
  }

  public override fun countPlaylists(): Int {
    val _sql: String = "SELECT COUNT(*) FROM playlists"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _result: Int
      // COUNT(*) always returns one row. The 0 fallback covers only an empty cursor.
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

  public override fun countPlaylistsByUser(userId: Long): Int {
    // Counts the rows owned by one user. The single-row rule of COUNT(*) holds here as in
    // countPlaylists.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM playlists WHERE userOwnerId = ?", 1)
    _statement.bindLong(1, userId)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      return if (_cursor.moveToFirst()) _cursor.getInt(0) else 0
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  public override fun activatePlaylist(playlistId: Long): Unit {
    __db.assertNotSuspendingTransaction()
    // Only the playlist id is bound. The statement runs inside its own transaction, and release
    // follows in finally.
    val _stmt: SupportSQLiteStatement = activateStatement.acquire()
    _stmt.bindLong(1, playlistId)
    try {
      __db.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    } finally {
      activateStatement.release(_stmt)
    }
  }
}
