/*
 * Stores GroupEntity objects as rows of the groups table and reads them back, running every
 * statement against the database passed in as __db. Writes take one of two paths. Whole-entity
 * inserts, updates and deletes go through adapters that bind all columns of an entity. Targeted
 * updates and deletes reuse shared statements that each call acquires, binds, runs and releases.
 * Reads take a pooled query, bind arguments in placeholder order and copy each cursor row field by
 * field into a new GroupEntity. Every write except deleteUnusedGroupsForPlaylist wraps its
 * statement in beginTransaction and endTransaction, and so does the lookup
 * findByPlaylistCategoryOriginalAndType.
 */
package app.dao

import android.database.Cursor
import app.iptv.util.IptvUtils
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.sqlite.db.SupportSQLiteStatement
import com.albevo.wave_iptv.AppDatabase_Impl
import com.albevo.wave_iptv.dao.GroupDao
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.dao.bindAll
import com.albevo.wave_iptv.dao.inTransaction
import androidx.room.util.query
import androidx.room.util.getColumnIndexOrThrow

/**
 * Builds each adapter and shared statement once in init and keeps it in a final field, so later
 * calls rebind and reuse the same objects instead of creating new ones each time.
 */
class GroupDao_Impl(private val __db: AppDatabase_Impl) : GroupDao {
  /**
   * Used by insertGroup, insertGroupAndGetId and insertAllGroups; it binds all twelve columns of
   * an entity.
   */
  private val __insertionAdapterOfGroupEntity: EntityInsertionAdapter<GroupEntity>
  /**
   * Used by updateGroup. It rewrites every column of the row whose id equals the entity's id.
   */
  private val __updateAdapterOfGroupEntity: EntityDeletionOrUpdateAdapter<GroupEntity>
  /**
   * Used by deleteGroup. It reads only the entity's id.
   */
  private val __deleteAdapterOfGroupEntity: EntityDeletionOrUpdateAdapter<GroupEntity>
  /**
   * A shared statement gives one prepared statement to each acquire call. It must be handed back
   * with release once the call has run, or it is not reused.
   */
  private val __preparedStmtOfUpdateDisplayOrder: SharedSQLiteStatement
  /**
   * Used by deleteByOriginalName. It binds the name and then the playlist id.
   */
  private val __preparedStmtOfDeleteByOriginalName: SharedSQLiteStatement
  /**
   * Used by deleteCustomGroup. It takes the same arguments as the statement above but only matches
   * rows with isCustom = 1.
   */
  private val __preparedStmtOfDeleteCustomGroup: SharedSQLiteStatement
  /**
   * Its SQL text comes from AppSqlStatement built with 3. setFlagById binds 1 to its first
   * placeholder and the id to its second.
   */
  private val __preparedStmtOfSetFlagById: SharedSQLiteStatement
  /**
   * Used by updateCategoryName. Despite the field name, its SQL writes the customName column.
   */
  private val __preparedStmtOfUpdateCategoryName: SharedSQLiteStatement
  /**
   * Used by shiftDisplayOrder. It has seven placeholders, bound from just two distinct values.
   */
  private val __preparedStmtOfShiftDisplayOrder: SharedSQLiteStatement

  /**
   * Only builds objects here and runs no SQL. Every statement runs later, when a DAO method
   * acquires or uses it.
   */
  init {
    // The column list in createQuery fixes the meaning of each placeholder index. bind must follow
    // that same order, and reordering either one without the other puts values into the wrong
    // columns.
    this.__insertionAdapterOfGroupEntity = object : EntityInsertionAdapter<GroupEntity>(__db) {
      // nullif(?, 0) sends NULL instead of 0 for the id, so an entity with id 0 is inserted
      // without an explicit key, while id 42 is stored as 42. OR ABORT makes a constraint conflict
      // abort this statement and throw, which leaves the caller's transaction unmarked.
      override fun createQuery(): String = "INSERT OR ABORT INTO `groups` (`id`,`playlistId`,`categoryId`,`originalName`,`customName`,`type`,`displayOrder`,`addedOn`,`isVisible`,`userId`,`isCustom`,`accentColor`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"
      // Fills placeholders 1 to 12 from the entity, in the same order as the column list above.
      override fun bind(statement: SupportSQLiteStatement, entity: GroupEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.playlistId)
        // Nullable text columns need the bindNull branch, because
        // SupportSQLiteStatement.bindString takes only a non-null String.
        if (entity.categoryId == null) statement.bindNull(3) else statement.bindString(3, entity.categoryId)
        if (entity.originalName == null) statement.bindNull(4) else statement.bindString(4, entity.originalName)
        if (entity.customName == null) statement.bindNull(5) else statement.bindString(5, entity.customName)
        if (entity.type == null) statement.bindNull(6) else statement.bindString(6, entity.type)
        // The entity's order property is stored in the displayOrder column, and the Int is widened
        // to Long for binding.
        statement.bindLong(7, entity.order.toLong())
        // addedOn goes through IptvUtils.dateToMillis. A null result is stored as NULL, and
        // readers convert back with IptvUtils.toDate.
        val addedOn: Long? = IptvUtils.dateToMillis(entity.addedOn)
        if (addedOn == null) statement.bindNull(8) else statement.bindLong(8, addedOn)
        // Booleans are stored as 1 or 0. Every reader in this class treats any non-zero value as
        // true.
        statement.bindLong(9, if (entity.isVisible) 1L else 0L)
        // userId is nullable, so a missing user is stored as NULL rather than 0.
        if (entity.userId == null) statement.bindNull(10) else statement.bindLong(10, entity.userId)
        statement.bindLong(11, if (entity.isCustom) 1L else 0L)
        if (entity.accentColor == null) statement.bindNull(12) else statement.bindString(12, entity.accentColor)
      }
    }
    // Binds the same twelve values as the insert adapter, plus a thirteenth for the WHERE clause.
    this.__updateAdapterOfGroupEntity = object : EntityDeletionOrUpdateAdapter<GroupEntity>(__db) {
      // The SET list writes id back as well. Both that placeholder and the WHERE placeholder come
      // from entity.id, so the key itself never changes.
      override fun createQuery(): String = "UPDATE OR ABORT `groups` SET `id` = ?,`playlistId` = ?,`categoryId` = ?,`originalName` = ?,`customName` = ?,`type` = ?,`displayOrder` = ?,`addedOn` = ?,`isVisible` = ?,`userId` = ?,`isCustom` = ?,`accentColor` = ? WHERE `id` = ?"
      override fun bind(statement: SupportSQLiteStatement, entity: GroupEntity) {
        // This binding must stay in step with the insert adapter's, since both write the same
        // twelve columns in the same order.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.playlistId)
        if (entity.categoryId == null) statement.bindNull(3) else statement.bindString(3, entity.categoryId)
        if (entity.originalName == null) statement.bindNull(4) else statement.bindString(4, entity.originalName)
        if (entity.customName == null) statement.bindNull(5) else statement.bindString(5, entity.customName)
        if (entity.type == null) statement.bindNull(6) else statement.bindString(6, entity.type)
        statement.bindLong(7, entity.order.toLong())
        val addedOn: Long? = IptvUtils.dateToMillis(entity.addedOn)
        if (addedOn == null) statement.bindNull(8) else statement.bindLong(8, addedOn)
        statement.bindLong(9, if (entity.isVisible) 1L else 0L)
        if (entity.userId == null) statement.bindNull(10) else statement.bindLong(10, entity.userId)
        statement.bindLong(11, if (entity.isCustom) 1L else 0L)
        if (entity.accentColor == null) statement.bindNull(12) else statement.bindString(12, entity.accentColor)
        // Placeholder 13 is the WHERE id. An entity whose id matches no row changes nothing, and
        // no error is raised here.
        statement.bindLong(13, entity.id)
      }
    }
    // Only the id is bound, so deleting an entity with id 7 removes row 7 whatever its other
    // fields hold.
    this.__deleteAdapterOfGroupEntity = object : EntityDeletionOrUpdateAdapter<GroupEntity>(__db) {
      override fun createQuery(): String = "DELETE FROM `groups` WHERE `id` = ?"
      override fun bind(statement: SupportSQLiteStatement, entity: GroupEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    // The new order is bound first and the group id second, matching the placeholder order in the
    // SQL.
    this.__preparedStmtOfUpdateDisplayOrder = object : SharedSQLiteStatement(__db) {
      override fun createQuery(): String = "UPDATE groups SET displayOrder = ? WHERE id = ?"
    }
    // Constructed but never stored or used
    AppSqlStatement(__db, 0)
    AppSqlStatement(__db, 1)
    AppSqlStatement(__db, 2)
    // Deletes every row in the playlist that has this originalName, whether or not it is custom.
    this.__preparedStmtOfDeleteByOriginalName = object : SharedSQLiteStatement(__db) {
      override fun createQuery(): String = "DELETE FROM groups WHERE originalName = ? AND playlistId = ?"
    }
    // The added isCustom = 1 test keeps rows with isCustom 0 that share the same name and
    // playlist.
    this.__preparedStmtOfDeleteCustomGroup = object : SharedSQLiteStatement(__db) {
      override fun createQuery(): String = "DELETE FROM groups WHERE originalName = ? AND playlistId = ? AND isCustom = 1"
    }
    // Gets its SQL from AppSqlStatement; setFlagById acquires and releases it like the other
    // shared statements.
    this.__preparedStmtOfSetFlagById = AppSqlStatement(__db, 3)
    // Constructed but never stored or used
    AppSqlStatement(__db, 4)
    // The row changes only when customName differs from the new name. In SQL, NULL != ? gives NULL
    // rather than true, so the IS NULL branch is needed for a group with no custom name to get
    // one.
    this.__preparedStmtOfUpdateCategoryName = object : SharedSQLiteStatement(__db) {
      override fun createQuery(): String = "UPDATE groups SET customName = ? WHERE id = ? AND (customName IS NULL OR customName != ?)"
    }
    // Makes room at a display position by pushing that position and all later ones in the playlist
    // down by one.
    this.__preparedStmtOfShiftDisplayOrder = object : SharedSQLiteStatement(__db) {
      // Example: playlist 5 holds orders 0, 1 and 2, and the shift is at 1. EXISTS finds order 1,
      // so rows 1 and 2 become 2 and 3, and 2 is returned. With orders 0, 2 and 3 and a shift at
      // 1, EXISTS fails, nothing moves, and 0 is returned. Because the CASE test repeats the WHERE
      // test, every row that is selected gets +1.
      override fun createQuery(): String = "UPDATE groups SET displayOrder = CASE WHEN displayOrder >= ? THEN displayOrder + 1 ELSE displayOrder END WHERE displayOrder >= ? AND playlistId = ? AND EXISTS (SELECT 1 FROM groups g WHERE g.displayOrder = ? AND g.playlistId = ?) AND (SELECT COUNT(*) FROM groups g2 WHERE g2.displayOrder >= ? AND g2.playlistId = ?) > 0"
    }
  }

  /**
   * Deletes the row with the group's id. Room's handle returns the number of deleted rows, which
   * is discarded here, so a missing row passes silently.
   */
  public override fun deleteGroup(group: GroupEntity) {
    // Guards against being called inside a suspending Room transaction, where this blocking call
    // would run on the wrong connection.
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      // If handle throws, setTransactionSuccessful is skipped and endTransaction in the finally
      // rolls the delete back.
      __deleteAdapterOfGroupEntity.handle(group)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Overwrites every column of the row with group.id. A group that has no row is not inserted; the
   * update simply matches nothing.
   */
  public override fun updateGroup(group: GroupEntity) {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      // The success mark comes only after the update returns, so a conflict under OR ABORT leaves
      // the transaction to roll back.
      __updateAdapterOfGroupEntity.handle(group)
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Changes only the row with groupId. Other rows keep their orders, so two groups in a playlist
   * can end up with the same displayOrder.
   */
  public override fun updateDisplayOrder(order: Int, groupId: Long) {
    __db.assertNotSuspendingTransaction()
    // acquire hands out the shared prepared statement. The binds below replace whatever arguments
    // an earlier call left on it.
    val _stmt = __preparedStmtOfUpdateDisplayOrder.acquire()
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, order.toLong())
    _argIndex = 2
    _stmt.bindLong(_argIndex, groupId)
    try {
      __db.beginTransaction()
      try {
        // The affected-row count is ignored, so an unknown groupId changes nothing without any
        // signal.
        _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    } finally {
      // The release sits in the outer finally, so the statement goes back to its owner even when
      // the transaction throws.
      __preparedStmtOfUpdateDisplayOrder.release(_stmt)
    }
  }

  /**
   * The first placeholder is always bound to 1 and the second to the given id. The SQL those
   * values fill is the text held by AppSqlStatement(__db, 3).
   */
  public override fun setFlagById(id: Long) {
    __db.assertNotSuspendingTransaction()
    val _stmt = __preparedStmtOfSetFlagById.acquire()
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, 1L)
    _argIndex = 2
    _stmt.bindLong(_argIndex, id)
    try {
      __db.beginTransaction()
      try {
        // The result count is discarded, as it is in updateDisplayOrder.
        _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    } finally {
      __preparedStmtOfSetFlagById.release(_stmt)
    }
  }

  /**
   * Returns the id of the new row. Because of nullif on the id column, an entity with id 0 comes
   * back with the id the database chose.
   */
  public override fun insertGroup(group: GroupEntity): Long {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      // A conflict makes insertAndReturnId throw before the success mark, so the insert rolls back
      // and nothing is returned.
      val _result: Long = __insertionAdapterOfGroupEntity.insertAndReturnId(group)
      __db.setTransactionSuccessful()
      return _result
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Inserts all groups in one transaction and returns their ids in the same order as the input
   * list. If any row throws, the rows already inserted by this call roll back with it, and an
   * empty list inserts nothing.
   */
  public override fun insertAllGroups(groups: ArrayList<GroupEntity>): List<Long> {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      // Each entity goes through the same bind as a single insert, so nullif applies to every id
      // in the list.
      val _result: List<Long> = __insertionAdapterOfGroupEntity.insertAndReturnIdsList(groups)
      __db.setTransactionSuccessful()
      return _result
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Has the same body as insertGroup, so both calls behave alike and return the new row id.
   */
  public override fun insertGroupAndGetId(group: GroupEntity): Long {
    __db.assertNotSuspendingTransaction()
    __db.beginTransaction()
    try {
      val _result: Long = __insertionAdapterOfGroupEntity.insertAndReturnId(group)
      __db.setTransactionSuccessful()
      return _result
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Returns how many rows were moved down, which is 0 when no row in the playlist holds
   * newDisplayOrder.
   */
  public override fun shiftDisplayOrder(playlistId: Long, newDisplayOrder: Long): Int {
    __db.assertNotSuspendingTransaction()
    val _stmt = __preparedStmtOfShiftDisplayOrder.acquire()
    // The placeholders in order are the CASE threshold, the WHERE threshold, the playlist, the
    // EXISTS order and playlist, and the COUNT order and playlist. Any edit to the SQL must keep
    // this order of binds.
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, newDisplayOrder)
    _argIndex = 2
    _stmt.bindLong(_argIndex, newDisplayOrder)
    _argIndex = 3
    _stmt.bindLong(_argIndex, playlistId)
    _argIndex = 4
    _stmt.bindLong(_argIndex, newDisplayOrder)
    _argIndex = 5
    _stmt.bindLong(_argIndex, playlistId)
    _argIndex = 6
    _stmt.bindLong(_argIndex, newDisplayOrder)
    _argIndex = 7
    _stmt.bindLong(_argIndex, playlistId)
    try {
      __db.beginTransaction()
      try {
        // executeUpdateDelete returns the number of changed rows, and this method passes that
        // number back after marking the transaction successful.
        val _result: Int = _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    } finally {
      __preparedStmtOfShiftDisplayOrder.release(_stmt)
    }
  }

  /**
   * The signature takes playlistId first, but the SQL wants the name first, so the bind order
   * below is swapped on purpose.
   */
  public override fun deleteCustomGroup(playlistId: Long, groupName: String) {
    __db.assertNotSuspendingTransaction()
    val _stmt = __preparedStmtOfDeleteCustomGroup.acquire()
    var _argIndex: Int = 1
    // groupName fills the originalName placeholder. Only rows with isCustom = 1 in this playlist
    // are removed.
    _stmt.bindString(_argIndex, groupName)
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
      __preparedStmtOfDeleteCustomGroup.release(_stmt)
    }
  }

  /**
   * Returns only rows with isVisible = 1, in ascending displayOrder. Rows that share the same
   * order come back in an order the query does not fix.
   */
  public override fun findVisibleByPlaylist(playlistId: Long): ArrayList<GroupEntity> {
    val _sql: String = "SELECT * FROM groups WHERE playlistId = ? AND isVisible = 1 ORDER BY displayOrder ASC"
    // Takes a query with one argument slot from Room's pool. The release in the finally returns it
    // to the pool.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    // The check runs after binding but before any database access, so an illegal call fails before
    // any reading starts.
    __db.assertNotSuspendingTransaction()
    // Runs the query without a copy of the cursor and without a cancellation signal. No
    // transaction is opened for this read.
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      // Each column index is looked up by name once, before the loop. A missing column throws
      // IllegalArgumentException, and the position of columns in SELECT * does not matter.
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "categoryId")
      val _cursorIndexOfOriginalName: Int = getColumnIndexOrThrow(_cursor, "originalName")
      val _cursorIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _cursorIndexOfAddedOn: Int = getColumnIndexOrThrow(_cursor, "addedOn")
      val _cursorIndexOfIsVisible: Int = getColumnIndexOrThrow(_cursor, "isVisible")
      val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _cursorIndexOfIsCustom: Int = getColumnIndexOrThrow(_cursor, "isCustom")
      val _cursorIndexOfAccentColor: Int = getColumnIndexOrThrow(_cursor, "accentColor")
      // The list is sized from the cursor's row count before the first row is read.
      val _result: ArrayList<GroupEntity> = ArrayList<GroupEntity>(_cursor.getCount())
      // moveToNext returns false at once on an empty result, so no match gives an empty list,
      // never null.
      while (_cursor.moveToNext()) {
        val _item: GroupEntity
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        // Each nullable column is checked with isNull first, so a NULL value reaches the entity as
        // null.
        val _tmpCategoryId: String?
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null
        } else {
          _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        }
        val _tmpOriginalName: String?
        if (_cursor.isNull(_cursorIndexOfOriginalName)) {
          _tmpOriginalName = null
        } else {
          _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        }
        val _tmpCustomName: String?
        if (_cursor.isNull(_cursorIndexOfCustomName)) {
          _tmpCustomName = null
        } else {
          _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        }
        val _tmpType: String?
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType)
        }
        // The displayOrder column fills the entity's order property, mirroring how the insert
        // adapter binds it.
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfDisplayOrder)
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        // A NULL addedOn reaches IptvUtils.toDate as null, which decides the date object the
        // entity gets.
        val _tmpAddedOn = IptvUtils.toDate(_tmp)
        val _tmpIsVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsVisible)
        // Any non-zero value maps to true, so stored 1 gives true and 0 gives false.
        _tmpIsVisible = _tmp_1 != 0
        // Cursor.getLong returns 0 for NULL, so without the isNull check a missing userId would
        // come back as 0.
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        val _tmpIsCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsCustom)
        _tmpIsCustom = _tmp_2 != 0
        val _tmpAccentColor: String?
        if (_cursor.isNull(_cursorIndexOfAccentColor)) {
          _tmpAccentColor = null
        } else {
          _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        }
        // Builds the entity with its no-argument constructor and then sets each field from the
        // values read above.
        _item = GroupEntity()
        _item.id = _tmpId
        _item.playlistId = _tmpPlaylistId
        _item.categoryId = _tmpCategoryId
        _item.originalName = _tmpOriginalName
        _item.customName = _tmpCustomName
        _item.type = _tmpType
        _item.order = _tmpOrder
        _item.addedOn = _tmpAddedOn
        _item.isVisible = _tmpIsVisible
        _item.userId = _tmpUserId
        _item.isCustom = _tmpIsCustom
        _item.accentColor = _tmpAccentColor
        _result.add(_item)
      }
      return _result
    } finally {
      // The cursor is closed before the query goes back to the pool. This runs even when mapping a
      // row throws.
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Same mapping as findVisibleByPlaylist, but with no isVisible filter, so hidden groups are
   * included.
   */
  public override fun findByPlaylist(playlistId: Long): ArrayList<GroupEntity> {
    val _sql: String = "SELECT * FROM groups WHERE playlistId = ? ORDER BY displayOrder ASC"
    // Each call takes its own pooled query, so concurrent readers do not share bound arguments.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "categoryId")
      val _cursorIndexOfOriginalName: Int = getColumnIndexOrThrow(_cursor, "originalName")
      val _cursorIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _cursorIndexOfAddedOn: Int = getColumnIndexOrThrow(_cursor, "addedOn")
      val _cursorIndexOfIsVisible: Int = getColumnIndexOrThrow(_cursor, "isVisible")
      val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _cursorIndexOfIsCustom: Int = getColumnIndexOrThrow(_cursor, "isCustom")
      val _cursorIndexOfAccentColor: Int = getColumnIndexOrThrow(_cursor, "accentColor")
      val _result: ArrayList<GroupEntity> = ArrayList<GroupEntity>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: GroupEntity
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        val _tmpCategoryId: String?
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null
        } else {
          _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        }
        val _tmpOriginalName: String?
        if (_cursor.isNull(_cursorIndexOfOriginalName)) {
          _tmpOriginalName = null
        } else {
          _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        }
        val _tmpCustomName: String?
        if (_cursor.isNull(_cursorIndexOfCustomName)) {
          _tmpCustomName = null
        } else {
          _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        }
        val _tmpType: String?
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType)
        }
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfDisplayOrder)
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        val _tmpAddedOn = IptvUtils.toDate(_tmp)
        val _tmpIsVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsVisible)
        _tmpIsVisible = _tmp_1 != 0
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        val _tmpIsCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsCustom)
        _tmpIsCustom = _tmp_2 != 0
        val _tmpAccentColor: String?
        if (_cursor.isNull(_cursorIndexOfAccentColor)) {
          _tmpAccentColor = null
        } else {
          _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        }
        _item = GroupEntity()
        _item.id = _tmpId
        _item.playlistId = _tmpPlaylistId
        _item.categoryId = _tmpCategoryId
        _item.originalName = _tmpOriginalName
        _item.customName = _tmpCustomName
        _item.type = _tmpType
        _item.order = _tmpOrder
        _item.addedOn = _tmpAddedOn
        _item.isVisible = _tmpIsVisible
        _item.userId = _tmpUserId
        _item.isCustom = _tmpIsCustom
        _item.accentColor = _tmpAccentColor
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Filters on playlist and an exact type value, and orders by displayOrder like the other list
   * reads.
   */
  public override fun findByPlaylistAndType(playlistId: Long, type: String): ArrayList<GroupEntity> {
    val _sql: String = "SELECT * FROM groups WHERE playlistId = ? AND type = ? ORDER BY displayOrder ASC"
    // Two argument slots are taken: the playlist id is bound first and the type string second.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    _argIndex = 2
    _statement.bindString(_argIndex, type)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "categoryId")
      val _cursorIndexOfOriginalName: Int = getColumnIndexOrThrow(_cursor, "originalName")
      val _cursorIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _cursorIndexOfAddedOn: Int = getColumnIndexOrThrow(_cursor, "addedOn")
      val _cursorIndexOfIsVisible: Int = getColumnIndexOrThrow(_cursor, "isVisible")
      val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _cursorIndexOfIsCustom: Int = getColumnIndexOrThrow(_cursor, "isCustom")
      val _cursorIndexOfAccentColor: Int = getColumnIndexOrThrow(_cursor, "accentColor")
      val _result: ArrayList<GroupEntity> = ArrayList<GroupEntity>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: GroupEntity
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        val _tmpCategoryId: String?
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null
        } else {
          _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        }
        val _tmpOriginalName: String?
        if (_cursor.isNull(_cursorIndexOfOriginalName)) {
          _tmpOriginalName = null
        } else {
          _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        }
        val _tmpCustomName: String?
        if (_cursor.isNull(_cursorIndexOfCustomName)) {
          _tmpCustomName = null
        } else {
          _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        }
        val _tmpType: String?
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType)
        }
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfDisplayOrder)
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        val _tmpAddedOn = IptvUtils.toDate(_tmp)
        val _tmpIsVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsVisible)
        _tmpIsVisible = _tmp_1 != 0
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        val _tmpIsCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsCustom)
        _tmpIsCustom = _tmp_2 != 0
        val _tmpAccentColor: String?
        if (_cursor.isNull(_cursorIndexOfAccentColor)) {
          _tmpAccentColor = null
        } else {
          _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        }
        _item = GroupEntity()
        _item.id = _tmpId
        _item.playlistId = _tmpPlaylistId
        _item.categoryId = _tmpCategoryId
        _item.originalName = _tmpOriginalName
        _item.customName = _tmpCustomName
        _item.type = _tmpType
        _item.order = _tmpOrder
        _item.addedOn = _tmpAddedOn
        _item.isVisible = _tmpIsVisible
        _item.userId = _tmpUserId
        _item.isCustom = _tmpIsCustom
        _item.accentColor = _tmpAccentColor
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * The SQL has no LIMIT. moveToFirst reads only the first row, and an id with no row gives null.
   */
  public override fun findById(groupId: Long): GroupEntity? {
    val _sql: String = "SELECT * FROM groups WHERE id = ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, groupId)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "categoryId")
      val _cursorIndexOfOriginalName: Int = getColumnIndexOrThrow(_cursor, "originalName")
      val _cursorIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _cursorIndexOfAddedOn: Int = getColumnIndexOrThrow(_cursor, "addedOn")
      val _cursorIndexOfIsVisible: Int = getColumnIndexOrThrow(_cursor, "isVisible")
      val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _cursorIndexOfIsCustom: Int = getColumnIndexOrThrow(_cursor, "isCustom")
      val _cursorIndexOfAccentColor: Int = getColumnIndexOrThrow(_cursor, "accentColor")
      val _result: GroupEntity?
      if (_cursor.moveToFirst()) {
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        val _tmpCategoryId: String?
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null
        } else {
          _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        }
        val _tmpOriginalName: String?
        if (_cursor.isNull(_cursorIndexOfOriginalName)) {
          _tmpOriginalName = null
        } else {
          _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        }
        val _tmpCustomName: String?
        if (_cursor.isNull(_cursorIndexOfCustomName)) {
          _tmpCustomName = null
        } else {
          _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        }
        val _tmpType: String?
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType)
        }
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfDisplayOrder)
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        val _tmpAddedOn = IptvUtils.toDate(_tmp)
        val _tmpIsVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsVisible)
        _tmpIsVisible = _tmp_1 != 0
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        val _tmpIsCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsCustom)
        _tmpIsCustom = _tmp_2 != 0
        val _tmpAccentColor: String?
        if (_cursor.isNull(_cursorIndexOfAccentColor)) {
          _tmpAccentColor = null
        } else {
          _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        }
        _result = GroupEntity()
        _result.id = _tmpId
        _result.playlistId = _tmpPlaylistId
        _result.categoryId = _tmpCategoryId
        _result.originalName = _tmpOriginalName
        _result.customName = _tmpCustomName
        _result.type = _tmpType
        _result.order = _tmpOrder
        _result.addedOn = _tmpAddedOn
        _result.isVisible = _tmpIsVisible
        _result.userId = _tmpUserId
        _result.isCustom = _tmpIsCustom
        _result.accentColor = _tmpAccentColor
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Returns one row matching both the playlist and the categoryId. With several matches and no
   * ORDER BY, which row comes back is not fixed by the query.
   */
  public override fun findByPlaylistAndCategory(playlistId: Long, categoryId: String): GroupEntity? {
    val _sql: String = "SELECT * FROM groups WHERE playlistId = ? AND categoryId = ? LIMIT 1"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    _argIndex = 2
    // categoryId is a non-null String, so this lookup never matches rows whose categoryId is NULL.
    _statement.bindString(_argIndex, categoryId)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "categoryId")
      val _cursorIndexOfOriginalName: Int = getColumnIndexOrThrow(_cursor, "originalName")
      val _cursorIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _cursorIndexOfAddedOn: Int = getColumnIndexOrThrow(_cursor, "addedOn")
      val _cursorIndexOfIsVisible: Int = getColumnIndexOrThrow(_cursor, "isVisible")
      val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _cursorIndexOfIsCustom: Int = getColumnIndexOrThrow(_cursor, "isCustom")
      val _cursorIndexOfAccentColor: Int = getColumnIndexOrThrow(_cursor, "accentColor")
      val _result: GroupEntity?
      if (_cursor.moveToFirst()) {
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        val _tmpCategoryId: String?
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null
        } else {
          _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        }
        val _tmpOriginalName: String?
        if (_cursor.isNull(_cursorIndexOfOriginalName)) {
          _tmpOriginalName = null
        } else {
          _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        }
        val _tmpCustomName: String?
        if (_cursor.isNull(_cursorIndexOfCustomName)) {
          _tmpCustomName = null
        } else {
          _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        }
        val _tmpType: String?
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType)
        }
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfDisplayOrder)
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        val _tmpAddedOn = IptvUtils.toDate(_tmp)
        val _tmpIsVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsVisible)
        _tmpIsVisible = _tmp_1 != 0
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        val _tmpIsCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsCustom)
        _tmpIsCustom = _tmp_2 != 0
        val _tmpAccentColor: String?
        if (_cursor.isNull(_cursorIndexOfAccentColor)) {
          _tmpAccentColor = null
        } else {
          _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        }
        _result = GroupEntity()
        _result.id = _tmpId
        _result.playlistId = _tmpPlaylistId
        _result.categoryId = _tmpCategoryId
        _result.originalName = _tmpOriginalName
        _result.customName = _tmpCustomName
        _result.type = _tmpType
        _result.order = _tmpOrder
        _result.addedOn = _tmpAddedOn
        _result.isVisible = _tmpIsVisible
        _result.userId = _tmpUserId
        _result.isCustom = _tmpIsCustom
        _result.accentColor = _tmpAccentColor
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Looks up by the stored originalName only. A group renamed through customName is still found by
   * its original name.
   */
  public override fun findByPlaylistAndOriginalName(playlistId: Long, name: String): GroupEntity? {
    val _sql: String = "SELECT * FROM groups WHERE playlistId = ? AND originalName = ? LIMIT 1"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    _argIndex = 2
    _statement.bindString(_argIndex, name)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "categoryId")
      val _cursorIndexOfOriginalName: Int = getColumnIndexOrThrow(_cursor, "originalName")
      val _cursorIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _cursorIndexOfAddedOn: Int = getColumnIndexOrThrow(_cursor, "addedOn")
      val _cursorIndexOfIsVisible: Int = getColumnIndexOrThrow(_cursor, "isVisible")
      val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _cursorIndexOfIsCustom: Int = getColumnIndexOrThrow(_cursor, "isCustom")
      val _cursorIndexOfAccentColor: Int = getColumnIndexOrThrow(_cursor, "accentColor")
      val _result: GroupEntity?
      if (_cursor.moveToFirst()) {
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        val _tmpCategoryId: String?
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null
        } else {
          _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        }
        val _tmpOriginalName: String?
        if (_cursor.isNull(_cursorIndexOfOriginalName)) {
          _tmpOriginalName = null
        } else {
          _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        }
        val _tmpCustomName: String?
        if (_cursor.isNull(_cursorIndexOfCustomName)) {
          _tmpCustomName = null
        } else {
          _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        }
        val _tmpType: String?
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType)
        }
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfDisplayOrder)
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        val _tmpAddedOn = IptvUtils.toDate(_tmp)
        val _tmpIsVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsVisible)
        _tmpIsVisible = _tmp_1 != 0
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        val _tmpIsCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsCustom)
        _tmpIsCustom = _tmp_2 != 0
        val _tmpAccentColor: String?
        if (_cursor.isNull(_cursorIndexOfAccentColor)) {
          _tmpAccentColor = null
        } else {
          _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        }
        _result = GroupEntity()
        _result.id = _tmpId
        _result.playlistId = _tmpPlaylistId
        _result.categoryId = _tmpCategoryId
        _result.originalName = _tmpOriginalName
        _result.customName = _tmpCustomName
        _result.type = _tmpType
        _result.order = _tmpOrder
        _result.addedOn = _tmpAddedOn
        _result.isVisible = _tmpIsVisible
        _result.userId = _tmpUserId
        _result.isCustom = _tmpIsCustom
        _result.accentColor = _tmpAccentColor
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Adds a type match to the original-name lookup, so groups of different types can share a name
   * in the same playlist.
   */
  public override fun findByPlaylistOriginalNameAndType(
    playlistId: Long,
    originalName: String,
    type: String,
  ): GroupEntity? {
    val _sql: String = "SELECT * FROM groups WHERE playlistId = ? AND originalName = ? AND type = ? LIMIT 1"
    // Three slots are bound in the same order as the SQL: playlist, name, then type.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 3)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    _argIndex = 2
    _statement.bindString(_argIndex, originalName)
    _argIndex = 3
    _statement.bindString(_argIndex, type)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "categoryId")
      val _cursorIndexOfOriginalName: Int = getColumnIndexOrThrow(_cursor, "originalName")
      val _cursorIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _cursorIndexOfAddedOn: Int = getColumnIndexOrThrow(_cursor, "addedOn")
      val _cursorIndexOfIsVisible: Int = getColumnIndexOrThrow(_cursor, "isVisible")
      val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _cursorIndexOfIsCustom: Int = getColumnIndexOrThrow(_cursor, "isCustom")
      val _cursorIndexOfAccentColor: Int = getColumnIndexOrThrow(_cursor, "accentColor")
      val _result: GroupEntity?
      if (_cursor.moveToFirst()) {
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        val _tmpCategoryId: String?
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null
        } else {
          _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        }
        val _tmpOriginalName: String?
        if (_cursor.isNull(_cursorIndexOfOriginalName)) {
          _tmpOriginalName = null
        } else {
          _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        }
        val _tmpCustomName: String?
        if (_cursor.isNull(_cursorIndexOfCustomName)) {
          _tmpCustomName = null
        } else {
          _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        }
        val _tmpType: String?
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType)
        }
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfDisplayOrder)
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        val _tmpAddedOn = IptvUtils.toDate(_tmp)
        val _tmpIsVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsVisible)
        _tmpIsVisible = _tmp_1 != 0
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        val _tmpIsCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsCustom)
        _tmpIsCustom = _tmp_2 != 0
        val _tmpAccentColor: String?
        if (_cursor.isNull(_cursorIndexOfAccentColor)) {
          _tmpAccentColor = null
        } else {
          _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        }
        _result = GroupEntity()
        _result.id = _tmpId
        _result.playlistId = _tmpPlaylistId
        _result.categoryId = _tmpCategoryId
        _result.originalName = _tmpOriginalName
        _result.customName = _tmpCustomName
        _result.type = _tmpType
        _result.order = _tmpOrder
        _result.addedOn = _tmpAddedOn
        _result.isVisible = _tmpIsVisible
        _result.userId = _tmpUserId
        _result.isCustom = _tmpIsCustom
        _result.accentColor = _tmpAccentColor
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * One name is compared against both customName and originalName. "Sports" matches a row whose
   * custom name or original name is "Sports".
   */
  public override fun findByPlaylistAndName(playlistId: Long, name: String): GroupEntity? {
    // A NULL customName makes its comparison NULL rather than true, so such rows can match only
    // through originalName.
    val _sql: String = "SELECT * FROM groups WHERE playlistId = ? AND (customName = ? OR originalName = ?) LIMIT 1"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 3)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    _argIndex = 2
    // The same name is bound twice because it fills two separate placeholders.
    _statement.bindString(_argIndex, name)
    _argIndex = 3
    _statement.bindString(_argIndex, name)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "categoryId")
      val _cursorIndexOfOriginalName: Int = getColumnIndexOrThrow(_cursor, "originalName")
      val _cursorIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _cursorIndexOfAddedOn: Int = getColumnIndexOrThrow(_cursor, "addedOn")
      val _cursorIndexOfIsVisible: Int = getColumnIndexOrThrow(_cursor, "isVisible")
      val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _cursorIndexOfIsCustom: Int = getColumnIndexOrThrow(_cursor, "isCustom")
      val _cursorIndexOfAccentColor: Int = getColumnIndexOrThrow(_cursor, "accentColor")
      val _result: GroupEntity?
      if (_cursor.moveToFirst()) {
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        val _tmpCategoryId: String?
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null
        } else {
          _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        }
        val _tmpOriginalName: String?
        if (_cursor.isNull(_cursorIndexOfOriginalName)) {
          _tmpOriginalName = null
        } else {
          _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        }
        val _tmpCustomName: String?
        if (_cursor.isNull(_cursorIndexOfCustomName)) {
          _tmpCustomName = null
        } else {
          _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        }
        val _tmpType: String?
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType)
        }
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfDisplayOrder)
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        val _tmpAddedOn = IptvUtils.toDate(_tmp)
        val _tmpIsVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsVisible)
        _tmpIsVisible = _tmp_1 != 0
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        val _tmpIsCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsCustom)
        _tmpIsCustom = _tmp_2 != 0
        val _tmpAccentColor: String?
        if (_cursor.isNull(_cursorIndexOfAccentColor)) {
          _tmpAccentColor = null
        } else {
          _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        }
        _result = GroupEntity()
        _result.id = _tmpId
        _result.playlistId = _tmpPlaylistId
        _result.categoryId = _tmpCategoryId
        _result.originalName = _tmpOriginalName
        _result.customName = _tmpCustomName
        _result.type = _tmpType
        _result.order = _tmpOrder
        _result.addedOn = _tmpAddedOn
        _result.isVisible = _tmpIsVisible
        _result.userId = _tmpUserId
        _result.isCustom = _tmpIsCustom
        _result.accentColor = _tmpAccentColor
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * The Kotlin parameters come as name then type, but the SQL checks type before the names, so
   * type is bound to slot 2.
   */
  public override fun findByPlaylistTypeAndName(
    playlistId: Long,
    name: String,
    type: String,
  ): GroupEntity? {
    val _sql: String = "SELECT * FROM groups WHERE playlistId = ? AND type = ? AND (customName = ? OR originalName = ?) LIMIT 1"
    // Four slots are taken: the playlist, the type, and the name twice for the custom-or-original
    // test.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 4)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    _argIndex = 2
    _statement.bindString(_argIndex, type)
    _argIndex = 3
    _statement.bindString(_argIndex, name)
    _argIndex = 4
    _statement.bindString(_argIndex, name)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "categoryId")
      val _cursorIndexOfOriginalName: Int = getColumnIndexOrThrow(_cursor, "originalName")
      val _cursorIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _cursorIndexOfAddedOn: Int = getColumnIndexOrThrow(_cursor, "addedOn")
      val _cursorIndexOfIsVisible: Int = getColumnIndexOrThrow(_cursor, "isVisible")
      val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _cursorIndexOfIsCustom: Int = getColumnIndexOrThrow(_cursor, "isCustom")
      val _cursorIndexOfAccentColor: Int = getColumnIndexOrThrow(_cursor, "accentColor")
      val _result: GroupEntity?
      if (_cursor.moveToFirst()) {
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        val _tmpCategoryId: String?
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null
        } else {
          _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        }
        val _tmpOriginalName: String?
        if (_cursor.isNull(_cursorIndexOfOriginalName)) {
          _tmpOriginalName = null
        } else {
          _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        }
        val _tmpCustomName: String?
        if (_cursor.isNull(_cursorIndexOfCustomName)) {
          _tmpCustomName = null
        } else {
          _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        }
        val _tmpType: String?
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType)
        }
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfDisplayOrder)
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        val _tmpAddedOn = IptvUtils.toDate(_tmp)
        val _tmpIsVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsVisible)
        _tmpIsVisible = _tmp_1 != 0
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        val _tmpIsCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsCustom)
        _tmpIsCustom = _tmp_2 != 0
        val _tmpAccentColor: String?
        if (_cursor.isNull(_cursorIndexOfAccentColor)) {
          _tmpAccentColor = null
        } else {
          _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        }
        _result = GroupEntity()
        _result.id = _tmpId
        _result.playlistId = _tmpPlaylistId
        _result.categoryId = _tmpCategoryId
        _result.originalName = _tmpOriginalName
        _result.customName = _tmpCustomName
        _result.type = _tmpType
        _result.order = _tmpOrder
        _result.addedOn = _tmpAddedOn
        _result.isVisible = _tmpIsVisible
        _result.userId = _tmpUserId
        _result.isCustom = _tmpIsCustom
        _result.accentColor = _tmpAccentColor
      } else {
        _result = null
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Lists one user's custom groups of a type across all playlists. It sorts by displayOrder first,
   * then by customName as a tiebreak.
   */
  public override fun findCustomByUserAndType(userId: Long, type: String): ArrayList<GroupEntity> {
    // COLLATE NOCASE makes the tiebreak ignore letter case, so "apple" sorts before "Banana". In
    // ascending order SQLite puts a NULL customName first.
    val _sql: String = "SELECT * FROM groups WHERE userId = ? AND type = ? AND isCustom = 1 ORDER BY displayOrder ASC, customName COLLATE NOCASE ASC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 2)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, userId)
    _argIndex = 2
    _statement.bindString(_argIndex, type)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "categoryId")
      val _cursorIndexOfOriginalName: Int = getColumnIndexOrThrow(_cursor, "originalName")
      val _cursorIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _cursorIndexOfAddedOn: Int = getColumnIndexOrThrow(_cursor, "addedOn")
      val _cursorIndexOfIsVisible: Int = getColumnIndexOrThrow(_cursor, "isVisible")
      val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _cursorIndexOfIsCustom: Int = getColumnIndexOrThrow(_cursor, "isCustom")
      val _cursorIndexOfAccentColor: Int = getColumnIndexOrThrow(_cursor, "accentColor")
      val _result: ArrayList<GroupEntity> = ArrayList<GroupEntity>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: GroupEntity
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        val _tmpCategoryId: String?
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null
        } else {
          _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        }
        val _tmpOriginalName: String?
        if (_cursor.isNull(_cursorIndexOfOriginalName)) {
          _tmpOriginalName = null
        } else {
          _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        }
        val _tmpCustomName: String?
        if (_cursor.isNull(_cursorIndexOfCustomName)) {
          _tmpCustomName = null
        } else {
          _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        }
        val _tmpType: String?
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType)
        }
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfDisplayOrder)
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        val _tmpAddedOn = IptvUtils.toDate(_tmp)
        val _tmpIsVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsVisible)
        _tmpIsVisible = _tmp_1 != 0
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        val _tmpIsCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsCustom)
        _tmpIsCustom = _tmp_2 != 0
        val _tmpAccentColor: String?
        if (_cursor.isNull(_cursorIndexOfAccentColor)) {
          _tmpAccentColor = null
        } else {
          _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        }
        _item = GroupEntity()
        _item.id = _tmpId
        _item.playlistId = _tmpPlaylistId
        _item.categoryId = _tmpCategoryId
        _item.originalName = _tmpOriginalName
        _item.customName = _tmpCustomName
        _item.type = _tmpType
        _item.order = _tmpOrder
        _item.addedOn = _tmpAddedOn
        _item.isVisible = _tmpIsVisible
        _item.userId = _tmpUserId
        _item.isCustom = _tmpIsCustom
        _item.accentColor = _tmpAccentColor
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Narrows findCustomByUserAndType to a single playlist while keeping the same two-key sort.
   */
  public override fun findCustomByUserPlaylistAndType(
    userId: Long,
    playlistId: Long,
    type: String,
  ): ArrayList<GroupEntity> {
    // Placeholders are user, playlist, then type, and the three binds below follow that order.
    val _sql: String = "SELECT * FROM groups WHERE userId = ? AND playlistId = ? AND type = ? AND isCustom = 1 ORDER BY displayOrder ASC, customName COLLATE NOCASE ASC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 3)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, userId)
    _argIndex = 2
    _statement.bindLong(_argIndex, playlistId)
    _argIndex = 3
    _statement.bindString(_argIndex, type)
    __db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(__db, _statement, false, null)
    try {
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _cursorIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "categoryId")
      val _cursorIndexOfOriginalName: Int = getColumnIndexOrThrow(_cursor, "originalName")
      val _cursorIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
      val _cursorIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _cursorIndexOfAddedOn: Int = getColumnIndexOrThrow(_cursor, "addedOn")
      val _cursorIndexOfIsVisible: Int = getColumnIndexOrThrow(_cursor, "isVisible")
      val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _cursorIndexOfIsCustom: Int = getColumnIndexOrThrow(_cursor, "isCustom")
      val _cursorIndexOfAccentColor: Int = getColumnIndexOrThrow(_cursor, "accentColor")
      val _result: ArrayList<GroupEntity> = ArrayList<GroupEntity>(_cursor.getCount())
      while (_cursor.moveToNext()) {
        val _item: GroupEntity
        val _tmpId: Long
        _tmpId = _cursor.getLong(_cursorIndexOfId)
        val _tmpPlaylistId: Long
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
        val _tmpCategoryId: String?
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null
        } else {
          _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
        }
        val _tmpOriginalName: String?
        if (_cursor.isNull(_cursorIndexOfOriginalName)) {
          _tmpOriginalName = null
        } else {
          _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
        }
        val _tmpCustomName: String?
        if (_cursor.isNull(_cursorIndexOfCustomName)) {
          _tmpCustomName = null
        } else {
          _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
        }
        val _tmpType: String?
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType)
        }
        val _tmpOrder: Int
        _tmpOrder = _cursor.getInt(_cursorIndexOfDisplayOrder)
        val _tmp: Long?
        if (_cursor.isNull(_cursorIndexOfAddedOn)) {
          _tmp = null
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
        }
        val _tmpAddedOn = IptvUtils.toDate(_tmp)
        val _tmpIsVisible: Boolean
        val _tmp_1: Int
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsVisible)
        _tmpIsVisible = _tmp_1 != 0
        val _tmpUserId: Long?
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
        }
        val _tmpIsCustom: Boolean
        val _tmp_2: Int
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsCustom)
        _tmpIsCustom = _tmp_2 != 0
        val _tmpAccentColor: String?
        if (_cursor.isNull(_cursorIndexOfAccentColor)) {
          _tmpAccentColor = null
        } else {
          _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
        }
        _item = GroupEntity()
        _item.id = _tmpId
        _item.playlistId = _tmpPlaylistId
        _item.categoryId = _tmpCategoryId
        _item.originalName = _tmpOriginalName
        _item.customName = _tmpCustomName
        _item.type = _tmpType
        _item.order = _tmpOrder
        _item.addedOn = _tmpAddedOn
        _item.isVisible = _tmpIsVisible
        _item.userId = _tmpUserId
        _item.isCustom = _tmpIsCustom
        _item.accentColor = _tmpAccentColor
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Matches playlist, category, original name and type together. Unlike the other reads, it runs
   * inside its own transaction, which nests inside one the caller already holds.
   */
  public override fun findByPlaylistCategoryOriginalAndType(
    playlistId: Long,
    categoryId: String,
    originalName: String,
    type: String,
  ): GroupEntity? {
    val _sql: String = "SELECT * FROM groups WHERE playlistId = ? AND categoryId = ? AND originalName = ? AND type = ? LIMIT 1"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 4)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, playlistId)
    _argIndex = 2
    _statement.bindString(_argIndex, categoryId)
    _argIndex = 3
    _statement.bindString(_argIndex, originalName)
    _argIndex = 4
    _statement.bindString(_argIndex, type)
    __db.assertNotSuspendingTransaction()
    // The transaction is opened after the arguments are bound and before the query runs.
    __db.beginTransaction()
    try {
      // The cursor is opened inside the transaction and closed by the inner finally before
      // endTransaction runs.
      val _cursor: Cursor = query(__db, _statement, false, null)
      try {
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
        val _cursorIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
        val _cursorIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "categoryId")
        val _cursorIndexOfOriginalName: Int = getColumnIndexOrThrow(_cursor, "originalName")
        val _cursorIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
        val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
        val _cursorIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
        val _cursorIndexOfAddedOn: Int = getColumnIndexOrThrow(_cursor, "addedOn")
        val _cursorIndexOfIsVisible: Int = getColumnIndexOrThrow(_cursor, "isVisible")
        val _cursorIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
        val _cursorIndexOfIsCustom: Int = getColumnIndexOrThrow(_cursor, "isCustom")
        val _cursorIndexOfAccentColor: Int = getColumnIndexOrThrow(_cursor, "accentColor")
        val _result: GroupEntity?
        if (_cursor.moveToFirst()) {
          val _tmpId: Long
          _tmpId = _cursor.getLong(_cursorIndexOfId)
          val _tmpPlaylistId: Long
          _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId)
          val _tmpCategoryId: String?
          if (_cursor.isNull(_cursorIndexOfCategoryId)) {
            _tmpCategoryId = null
          } else {
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId)
          }
          val _tmpOriginalName: String?
          if (_cursor.isNull(_cursorIndexOfOriginalName)) {
            _tmpOriginalName = null
          } else {
            _tmpOriginalName = _cursor.getString(_cursorIndexOfOriginalName)
          }
          val _tmpCustomName: String?
          if (_cursor.isNull(_cursorIndexOfCustomName)) {
            _tmpCustomName = null
          } else {
            _tmpCustomName = _cursor.getString(_cursorIndexOfCustomName)
          }
          val _tmpType: String?
          if (_cursor.isNull(_cursorIndexOfType)) {
            _tmpType = null
          } else {
            _tmpType = _cursor.getString(_cursorIndexOfType)
          }
          val _tmpOrder: Int
          _tmpOrder = _cursor.getInt(_cursorIndexOfDisplayOrder)
          val _tmp: Long?
          if (_cursor.isNull(_cursorIndexOfAddedOn)) {
            _tmp = null
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfAddedOn)
          }
          val _tmpAddedOn = IptvUtils.toDate(_tmp)
          val _tmpIsVisible: Boolean
          val _tmp_1: Int
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsVisible)
          _tmpIsVisible = _tmp_1 != 0
          val _tmpUserId: Long?
          if (_cursor.isNull(_cursorIndexOfUserId)) {
            _tmpUserId = null
          } else {
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId)
          }
          val _tmpIsCustom: Boolean
          val _tmp_2: Int
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsCustom)
          _tmpIsCustom = _tmp_2 != 0
          val _tmpAccentColor: String?
          if (_cursor.isNull(_cursorIndexOfAccentColor)) {
            _tmpAccentColor = null
          } else {
            _tmpAccentColor = _cursor.getString(_cursorIndexOfAccentColor)
          }
          _result = GroupEntity()
          _result.id = _tmpId
          _result.playlistId = _tmpPlaylistId
          _result.categoryId = _tmpCategoryId
          _result.originalName = _tmpOriginalName
          _result.customName = _tmpCustomName
          _result.type = _tmpType
          _result.order = _tmpOrder
          _result.addedOn = _tmpAddedOn
          _result.isVisible = _tmpIsVisible
          _result.userId = _tmpUserId
          _result.isCustom = _tmpIsCustom
          _result.accentColor = _tmpAccentColor
        } else {
          _result = null
        }
        // The transaction is marked successful only after the row is mapped, so an exception while
        // reading skips the mark.
        __db.setTransactionSuccessful()
        return _result
      } finally {
        _cursor.close()
        _statement.release()
      }
    } finally {
      // This runs last, after the inner finally has closed the cursor and released the query.
      __db.endTransaction()
    }
  }

  // Runs the interface's default implementation inside a transaction
  public override fun findOrCreateGroup(
    playlistId: Long,
    categoryId: String,
    originalName: String,
    type: String,
    userId: Long?,
  ): GroupEntity? {
    // This transaction wraps the whole default body. Unlike the other methods, it makes no
    // assertNotSuspendingTransaction call first.
    __db.beginTransaction()
    try {
      // Any statement this DAO runs during the call, including the transaction in
      // findByPlaylistCategoryOriginalAndType, nests inside this one. An exception skips
      // setTransactionSuccessful, so everything the call wrote rolls back together.
      val _result: GroupEntity? = super.findOrCreateGroup(playlistId, categoryId, originalName, type, userId)
      __db.setTransactionSuccessful()
      return _result
    } finally {
      __db.endTransaction()
    }
  }

  /**
   * Deletes every group in the playlist with this originalName, custom or imported, unlike
   * deleteCustomGroup.
   */
  public override fun deleteByOriginalName(playlistId: Long, originalName: String) {
    __db.assertNotSuspendingTransaction()
    val _stmt = __preparedStmtOfDeleteByOriginalName.acquire()
    var _argIndex: Int = 1
    // The name is bound before the playlist id because the SQL tests originalName first.
    _stmt.bindString(_argIndex, originalName)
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
      __preparedStmtOfDeleteByOriginalName.release(_stmt)
    }
  }

  /**
   * Returns 1 when the name changed and 0 when the id is unknown or customName already equals
   * newName. With customName "News", calling with "News" gives 0, and calling with "World" gives
   * 1.
   */
  public override fun updateCategoryName(groupId: Long, newName: String): Int {
    __db.assertNotSuspendingTransaction()
    val _stmt = __preparedStmtOfUpdateCategoryName.acquire()
    var _argIndex: Int = 1
    // newName is bound twice, once as the new value and once for the not-equal guard, with groupId
    // between them.
    _stmt.bindString(_argIndex, newName)
    _argIndex = 2
    _stmt.bindLong(_argIndex, groupId)
    _argIndex = 3
    _stmt.bindString(_argIndex, newName)
    try {
      __db.beginTransaction()
      try {
        val _result: Int = _stmt.executeUpdateDelete()
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    } finally {
      __preparedStmtOfUpdateCategoryName.release(_stmt)
    }
  }

  /**
   * Deletes the playlist's non-custom groups that no row in films, series or chaines_tv points to
   * for this user and playlist, and returns how many were removed.
   */
  public override fun deleteUnusedGroupsForPlaylist(userId: Long, playlistId: Long): Int {
    // Joins three NOT IN clauses, one per table, into one string, which gives the SQL seven
    // placeholders in all. groupId IS NOT NULL matters because a single NULL in a NOT IN subquery
    // makes the test NULL for every row, and then nothing would be deleted.
    val used = listOf("films", "series", "chaines_tv").joinToString(" ") {
      "AND id NOT IN (SELECT groupId FROM $it WHERE userId = ? AND playlistId = ? AND groupId IS NOT NULL)"
    }
    // The statement is compiled fresh on each call rather than held as a shared field. use closes
    // it after it runs, even when it throws.
    return __db.inTransaction {
      // isCustom = 0 keeps user-made groups. The bound values follow placeholder order: the
      // playlist for the outer filter, then a user and playlist pair for each of the three
      // subqueries.
      __db.compileStatement("DELETE FROM groups WHERE playlistId = ? AND isCustom = 0 $used").use { stmt ->
        stmt.bindAll(arrayOf<Any?>(playlistId, userId, playlistId, userId, playlistId, userId, playlistId))
        // The block ends with the deleted-row count, which becomes the method's Int result.
        stmt.executeUpdateDelete()
      }
    }
  }
}
