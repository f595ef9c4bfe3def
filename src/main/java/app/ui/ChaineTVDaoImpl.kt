/*
 * Maps ChaineTVDao calls onto SQL against the chaines_tv table through the AppDatabase_Impl given
 * to the constructor. The init block builds insertion, update and deletion adapters that bind a
 * ChaineTVEntity column by column, and keeps shared prepared statements that the field and group
 * update methods acquire, bind and release around one transaction. Reads acquire a pooled
 * RoomSQLiteQuery, bind arguments by placeholder number, copy cursor rows into ChaineTVEntity,
 * ChannelRow2 or GroupChannelCount objects, then close the cursor and release the query in
 * finally. Most reads and writes are scoped by userId and playlistId; the adapters match rows on
 * id, userId and playlistId.
 */
package app.ui

import android.database.Cursor
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.SharedSQLiteStatement
import com.albevo.wave_iptv.AppDatabase_Impl
import com.albevo.wave_iptv.ChaineTVDao
import com.albevo.wave_iptv.ChaineTVEntity
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteStatement
import androidx.room.util.query
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.appendPlaceholders
import com.albevo.wave_iptv.dao.bindAll
import com.albevo.wave_iptv.dao.inTransaction
import com.albevo.wave_iptv.dao.runQuery

/**
 * Every method goes through __db. It is both the RoomDatabase that opens and ends transactions and
 * the database handed to each adapter and shared statement in init, so all of them run against
 * this one instance.
 */
class ChaineTVDaoImpl(
  val __db: AppDatabase_Impl
) : ChaineTVDao {
  /**
   * Holds the INSERT OR REPLACE adapter built in init. Both insert and insertAll go through it, so
   * a channel whose key already exists replaces the stored row instead of failing.
   */
  val __insertAdapterOfChaineTVEntity: EntityInsertionAdapter<ChaineTVEntity>
  /**
   * Used only by updateChaine. Its handle call runs the UPDATE OR ABORT built in init, which
   * rewrites all twenty columns of the rows whose id, userId and playlistId equal the entity's.
   */
  val __updateAdapterOfChaineTVEntity: EntityDeletionOrUpdateAdapter<ChaineTVEntity>
  /**
   * Used only by delete. It binds nothing but the three key columns, so two entities with the same
   * id, userId and playlistId delete the same rows whatever their other fields hold.
   */
  val __deleteAdapterOfChaineTVEntity: EntityDeletionOrUpdateAdapter<ChaineTVEntity>
  /**
   * The six SharedSQLiteStatement fields come from PremiumKeyListener and serve the field and
   * group update methods. Each caller must pair acquire with release in a finally block so the
   * cached compiled statement can be handed out again.
   */
  val __preparedStmtOfUpdateCustomName: SharedSQLiteStatement
  /**
   * Acquired by setChannelHidden, which binds its isFavorite argument as 1 or 0 into placeholder
   * 1, followed by userId, playlistId and the Int id.
   */
  val __preparedStmtOfUpdateFavorite: SharedSQLiteStatement
  /**
   * Acquired by setGroupHidden; placeholder 1 receives isHidden as 1 or 0, then userId,
   * playlistId, and a Long id in placeholder 4.
   */
  val __preparedStmtOfUpdateHidden: SharedSQLiteStatement
  /**
   * Acquired by updateDisplayOrder, which puts newOrder in placeholder 1 ahead of userId,
   * playlistId and the channel id.
   */
  val __preparedStmtOfUpdateDisplayOrder: SharedSQLiteStatement
  /**
   * Acquired by resetCustomNames, which binds userId, playlistId and groupId to placeholders 1 to
   * 3 and nothing else.
   */
  val __preparedStmtOfDeleteByGroupId: SharedSQLiteStatement
  /**
   * Acquired by resetDisplayOrder with the same three scope bindings as resetCustomNames, in the
   * same order.
   */
  val __preparedStmtOfRemoveGroupChannels: SharedSQLiteStatement
  /**
   * Every adapter and statement field is a val assigned once here, so all of them exist before any
   * DAO method can run, and none is rebuilt later.
   */
  init {
    // The column list in createQuery and the placeholder numbers in bind must stay in lockstep:
    // placeholder n takes the nth listed column, so reordering one side without the other writes
    // values into the wrong columns without any error.
    this.__insertAdapterOfChaineTVEntity = object : EntityInsertionAdapter<ChaineTVEntity>(__db) {
      // OR REPLACE means a row colliding on a unique or primary key is removed and the new row
      // inserted in its place, so an insert also overwrites that channel's stored customName,
      // isHidden, isFavorite and order fields with the entity's values.
      override fun createQuery(): String = "INSERT OR REPLACE INTO `chaines_tv` (`id`,`userId`,`playlistId`,`nom`,`urlStream`,`logoUrl`,`tvgId`,`dateAjout`,`tv_archive`,`tvArchiveDuration`,`category_id`,`displayOrder`,`originalOrder`,`customName`,`isHidden`,`idGroupe`,`groupe`,`isFavorite`,`group_order`,`groupId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
      override fun bind(statement: SupportSQLiteStatement, entity: ChaineTVEntity) {
      // entity.id is an Int widened to Long; SQLite keeps integers as 64-bit values, so the
      // widening loses nothing and reads narrow it back with getInt.
      statement.bindLong(1, entity.id.toLong())
      statement.bindLong(2, entity.userId)
      statement.bindLong(3, entity.playlistId)
      // Nullable text fields bind SQL NULL explicitly, because bindString does not accept a null
      // value; the same pattern repeats for urlStream, logoUrl, tvgId, categoryId and groupe.
      if (entity.nom == null) statement.bindNull(4) else statement.bindString(4, entity.nom)
      if (entity.urlStream == null) statement.bindNull(5) else statement.bindString(5, entity.urlStream)
      if (entity.logoUrl == null) statement.bindNull(6) else statement.bindString(6, entity.logoUrl)
      if (entity.tvgId == null) statement.bindNull(7) else statement.bindString(7, entity.tvgId)
      statement.bindLong(8, entity.dateAjout)
      // tvArchive is a non-null Int and is always written; its duration on the next line is
      // nullable and may be stored as NULL.
      statement.bindLong(9, entity.tvArchive.toLong())
      if (entity.tvArchiveDuration == null) statement.bindNull(10) else statement.bindLong(10, entity.tvArchiveDuration.toLong())
      if (entity.categoryId == null) statement.bindNull(11) else statement.bindString(11, entity.categoryId)
      if (entity.displayOrder == null) statement.bindNull(12) else statement.bindLong(12, entity.displayOrder.toLong())
      if (entity.originalOrder == null) statement.bindNull(13) else statement.bindLong(13, entity.originalOrder.toLong())
      // A null customName is stored as an empty string, never as NULL. For example an entity
      // inserted with customName = null reads back through findById with customName equal to "",
      // so code testing for null will not see it as unset.
      statement.bindString(14, entity.customName ?: "")
      // Booleans are stored as 1 or 0; every read path turns any non-zero value back into true.
      statement.bindLong(15, if (entity.isHidden) 1L else 0L)
      statement.bindLong(16, entity.idGroupe.toLong())
      if (entity.groupe == null) statement.bindNull(17) else statement.bindString(17, entity.groupe)
      statement.bindLong(18, if (entity.isFavorite) 1L else 0L)
      statement.bindLong(19, entity.groupOrder.toLong())
      // groupId is the last of the twenty columns and nullable. A channel stored with NULL groupId
      // is left out of every groupId = ? query in this class, since NULL never equals a bound
      // value.
      if (entity.groupId == null) statement.bindNull(20) else statement.bindLong(20, entity.groupId)
      }
    }
    this.__updateAdapterOfChaineTVEntity = object : EntityDeletionOrUpdateAdapter<ChaineTVEntity>(__db) {
      // The SET list rewrites all twenty columns, key columns included, and the WHERE clause adds
      // placeholders 21 to 23. A constraint failure aborts the statement and throws, and because
      // updateChaine runs inside a transaction that then skips setTransactionSuccessful, nothing
      // from that call is kept.
      override fun createQuery(): String = "UPDATE OR ABORT `chaines_tv` SET `id` = ?,`userId` = ?,`playlistId` = ?,`nom` = ?,`urlStream` = ?,`logoUrl` = ?,`tvgId` = ?,`dateAjout` = ?,`tv_archive` = ?,`tvArchiveDuration` = ?,`category_id` = ?,`displayOrder` = ?,`originalOrder` = ?,`customName` = ?,`isHidden` = ?,`idGroupe` = ?,`groupe` = ?,`isFavorite` = ?,`group_order` = ?,`groupId` = ? WHERE `id` = ? AND `userId` = ? AND `playlistId` = ?"
      override fun bind(statement: SupportSQLiteStatement, entity: ChaineTVEntity) {
      // Placeholders 1 to 20 repeat the insert adapter's binding line for line; any added, removed
      // or renamed column has to be changed in both bind bodies and both SQL strings.
      statement.bindLong(1, entity.id.toLong())
      statement.bindLong(2, entity.userId)
      statement.bindLong(3, entity.playlistId)
      if (entity.nom == null) statement.bindNull(4) else statement.bindString(4, entity.nom)
      if (entity.urlStream == null) statement.bindNull(5) else statement.bindString(5, entity.urlStream)
      if (entity.logoUrl == null) statement.bindNull(6) else statement.bindString(6, entity.logoUrl)
      if (entity.tvgId == null) statement.bindNull(7) else statement.bindString(7, entity.tvgId)
      statement.bindLong(8, entity.dateAjout)
      statement.bindLong(9, entity.tvArchive.toLong())
      if (entity.tvArchiveDuration == null) statement.bindNull(10) else statement.bindLong(10, entity.tvArchiveDuration.toLong())
      if (entity.categoryId == null) statement.bindNull(11) else statement.bindString(11, entity.categoryId)
      if (entity.displayOrder == null) statement.bindNull(12) else statement.bindLong(12, entity.displayOrder.toLong())
      if (entity.originalOrder == null) statement.bindNull(13) else statement.bindLong(13, entity.originalOrder.toLong())
      // Same empty-string default as the insert path, so an update cannot set customName back to
      // NULL either.
      statement.bindString(14, entity.customName ?: "")
      statement.bindLong(15, if (entity.isHidden) 1L else 0L)
      statement.bindLong(16, entity.idGroupe.toLong())
      if (entity.groupe == null) statement.bindNull(17) else statement.bindString(17, entity.groupe)
      statement.bindLong(18, if (entity.isFavorite) 1L else 0L)
      statement.bindLong(19, entity.groupOrder.toLong())
      if (entity.groupId == null) statement.bindNull(20) else statement.bindLong(20, entity.groupId)
      // The key is bound a second time from the same entity, so the WHERE uses the entity's
      // current id, userId and playlistId. An entity whose id was changed in memory updates the
      // row carrying the new id, or nothing if no such row exists.
      statement.bindLong(21, entity.id.toLong())
      statement.bindLong(22, entity.userId)
      statement.bindLong(23, entity.playlistId)
      }
    }
    // Some statements are built but not kept by this DAO.
    this.__deleteAdapterOfChaineTVEntity = object : EntityDeletionOrUpdateAdapter<ChaineTVEntity>(__db) {
      // Matches on the three key columns only; a row stored under another playlistId with the same
      // id and userId is untouched.
      override fun createQuery(): String = "DELETE FROM `chaines_tv` WHERE `id` = ? AND `userId` = ? AND `playlistId` = ?"
      override fun bind(statement: SupportSQLiteStatement, entity: ChaineTVEntity) {
      statement.bindLong(1, entity.id.toLong())
      statement.bindLong(2, entity.userId)
      statement.bindLong(3, entity.playlistId)
      }
    }
    PremiumKeyListener(__db, 3)
    PremiumKeyListener(__db, 4)
    // The methods that acquire the four statements assigned here bind four values each, and the
    // two assigned below are given three, so each statement kept must declare exactly that many
    // placeholders.
    this.__preparedStmtOfUpdateCustomName = PremiumKeyListener(__db, 5)
    this.__preparedStmtOfUpdateFavorite = PremiumKeyListener(__db, 6)
    this.__preparedStmtOfUpdateHidden = PremiumKeyListener(__db, 7)
    this.__preparedStmtOfUpdateDisplayOrder = PremiumKeyListener(__db, 8)
    this.__preparedStmtOfDeleteByGroupId = PremiumKeyListener(__db, 0)
    this.__preparedStmtOfRemoveGroupChannels = PremiumKeyListener(__db, 1)
    PremiumKeyListener(__db, 2)
  }

  /**
   * Inserts one channel in its own transaction. If the adapter throws, setTransactionSuccessful is
   * skipped and endTransaction in finally rolls the insert back before the exception leaves the
   * method.
   */
  public override fun insert(channel: ChaineTVEntity) {
    val _db: RoomDatabase = __db
    // Room check that throws when the calling thread is inside a suspending transaction, instead
    // of letting this blocking call run outside that transaction's context.
    _db.assertNotSuspendingTransaction()
    // The begin, mark successful, end sequence is the write pattern used throughout this class;
    // endTransaction commits only when the successful flag was set after the work.
    _db.beginTransaction()
    try {
      __insertAdapterOfChaineTVEntity.insert(channel)
      _db.setTransactionSuccessful()
    } finally {
      _db.endTransaction()
    }
  }

  /**
   * Writes the whole list in one transaction, so either every channel lands or, when one row
   * fails, none do. Entries sharing a key replace each other as they are inserted in list order,
   * so the last one remains; an empty list commits an empty transaction.
   */
  public override fun insertAll(channels: List<ChaineTVEntity>) {
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    _db.beginTransaction()
    try {
      __insertAdapterOfChaineTVEntity.insert(channels)
      _db.setTransactionSuccessful()
    } finally {
      _db.endTransaction()
    }
  }

  /**
   * Runs the default syncChannels body from ChaineTVDao inside one transaction and returns its Int
   * unchanged, so every read and write that body performs commits together or rolls back together.
   */
  public override fun syncChannels(
    userId: Long,
    playlistId: Long,
    channels: ArrayList<ChaineTVEntity>,
  ): Int {
    val _db: RoomDatabase = __db
    // Unlike the other write methods, no assertNotSuspendingTransaction call comes first; the
    // transaction opens straight away.
    _db.beginTransaction()
    try {
      // super<ChaineTVDao> selects the interface's own implementation; calling syncChannels on
      // this would re-enter this override and recurse without end.
      val _result: Int = super<ChaineTVDao>.syncChannels(userId, playlistId, channels)
      _db.setTransactionSuccessful()
      // The return value is computed before finally runs, and finally then commits; an exception
      // from the body skips setTransactionSuccessful, so endTransaction rolls everything back.
      return _result
    } finally {
      _db.endTransaction()
    }
  }

  /**
   * Writes every column of the channel's row (matched on id, userId and playlistId) in its own
   * transaction.
   */
  public override fun updateChaine(channel: ChaineTVEntity) {
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    _db.beginTransaction()
    try {
      // handle returns the number of affected rows, which is dropped here; an entity whose key
      // matches no row finishes without error and changes nothing.
      __updateAdapterOfChaineTVEntity.handle(channel)
      _db.setTransactionSuccessful()
    } finally {
      _db.endTransaction()
    }
  }

  /**
   * Deletes by key inside a transaction. As with updateChaine, the row count from handle is
   * discarded, so deleting a channel that is already gone is silent.
   */
  public override fun delete(channel: ChaineTVEntity) {
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    _db.beginTransaction()
    try {
      __deleteAdapterOfChaineTVEntity.handle(channel)
      _db.setTransactionSuccessful()
    } finally {
      _db.endTransaction()
    }
  }

  /**
   * Changes one channel's customName through the shared statement. The bind order is name, userId,
   * playlistId, id, which differs from the parameter order, so any edit must follow the
   * statement's placeholders, not the signature.
   */
  public override fun updateCustomName(
    customName: String?,
    userId: Long,
    id: Int,
    playlistId: Long,
  ) {
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    // acquire hands out the cached compiled statement, or a fresh one while it is in use
    // elsewhere; every exit path reaches release in the outer finally so it can be reused.
    val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateCustomName.acquire()
    // A null name is written as "", matching the adapters, so clearing a custom name stores an
    // empty string that readers later get back as "".
    _stmt.bindString(1, customName ?: "")
    _stmt.bindLong(2, userId)
    _stmt.bindLong(3, playlistId)
    _stmt.bindLong(4, id.toLong())
    // All four values are bound before this try, so the transaction opens only once the statement
    // is fully prepared.
    try {
      _db.beginTransaction()
      try {
        // executeUpdateDelete returns the changed-row count, which is ignored; an id that matches
        // nothing produces no error.
        _stmt.executeUpdateDelete()
        _db.setTransactionSuccessful()
      } finally {
        _db.endTransaction()
      }
    } finally {
      __preparedStmtOfUpdateCustomName.release(_stmt)
    }
  }

  /**
   * Acquires __preparedStmtOfUpdateFavorite and binds its isFavorite argument, so the flag passed
   * in decides the first value; userId, playlistId and the Int id follow in placeholders 2 to 4.
   */
  public override fun setChannelHidden(
    userId: Long,
    id: Int,
    playlistId: Long,
    isFavorite: Boolean,
  ) {
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateFavorite.acquire()
    // The Boolean is turned into 1 or 0 to match how the adapters store isFavorite and isHidden,
    // so readers using != 0 see the same value.
    val _tmp: Int = if (isFavorite) 1 else 0
    _stmt.bindLong(1, _tmp.toLong())
    _stmt.bindLong(2, userId)
    _stmt.bindLong(3, playlistId)
    _stmt.bindLong(4, id.toLong())
    try {
      _db.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        _db.setTransactionSuccessful()
      } finally {
        _db.endTransaction()
      }
    } finally {
      // release sits in the outer finally, so the shared statement is returned even if
      // beginTransaction or endTransaction throws.
      __preparedStmtOfUpdateFavorite.release(_stmt)
    }
  }

  /**
   * Binds isHidden together with userId and playlistId into the hidden statement. Unlike the
   * channel-level setters, id arrives as a Long and is bound without conversion.
   */
  public override fun setGroupHidden(
    userId: Long,
    playlistId: Long,
    id: Long,
    isHidden: Boolean,
  ) {
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateHidden.acquire()
    // true becomes 1 and false becomes 0, so hiding writes 1 and showing writes 0.
    val _tmp: Int = if (isHidden) 1 else 0
    _stmt.bindLong(1, _tmp.toLong())
    _stmt.bindLong(2, userId)
    _stmt.bindLong(3, playlistId)
    _stmt.bindLong(4, id)
    try {
      _db.beginTransaction()
      try {
        // Runs inside its own transaction, which commits before the shared statement is released.
        _stmt.executeUpdateDelete()
        _db.setTransactionSuccessful()
      } finally {
        _db.endTransaction()
      }
    } finally {
      __preparedStmtOfUpdateHidden.release(_stmt)
    }
  }

  /**
   * Writes one channel's display order. Parameters arrive as id, newOrder, userId, playlistId but
   * are bound newOrder, userId, playlistId, id. For example, to place a channel after a group
   * whose getMaxDisplayOrder is 5, pass 6.
   */
  public override fun updateDisplayOrder(
    id: Int,
    newOrder: Int,
    userId: Long,
    playlistId: Long,
  ) {
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateDisplayOrder.acquire()
    // newOrder is an Int widened to Long; negative values are bound as given, and the ordered
    // queries sort them ahead of 0.
    _stmt.bindLong(1, newOrder.toLong())
    _stmt.bindLong(2, userId)
    _stmt.bindLong(3, playlistId)
    _stmt.bindLong(4, id.toLong())
    try {
      _db.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        _db.setTransactionSuccessful()
      } finally {
        _db.endTransaction()
      }
    } finally {
      __preparedStmtOfUpdateDisplayOrder.release(_stmt)
    }
  }

  /**
   * Applies the statement held in __preparedStmtOfRemoveGroupChannels to one user, playlist and
   * group in a single transaction; only those three scope values are bound, so no per-row value is
   * passed in.
   */
  public override fun resetDisplayOrder(userId: Long, playlistId: Long, groupId: Long) {
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfRemoveGroupChannels.acquire()
    _stmt.bindLong(1, userId)
    _stmt.bindLong(2, playlistId)
    _stmt.bindLong(3, groupId)
    try {
      _db.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        _db.setTransactionSuccessful()
      } finally {
        _db.endTransaction()
      }
    } finally {
      __preparedStmtOfRemoveGroupChannels.release(_stmt)
    }
  }

  /**
   * Applies the statement held in __preparedStmtOfDeleteByGroupId to one user, playlist and group
   * in a single transaction, with the same three scope bindings as resetDisplayOrder.
   */
  public override fun resetCustomNames(userId: Long, playlistId: Long, groupId: Long) {
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteByGroupId.acquire()
    _stmt.bindLong(1, userId)
    _stmt.bindLong(2, playlistId)
    _stmt.bindLong(3, groupId)
    try {
      _db.beginTransaction()
      try {
        _stmt.executeUpdateDelete()
        _db.setTransactionSuccessful()
      } finally {
        _db.endTransaction()
      }
    } finally {
      __preparedStmtOfDeleteByGroupId.release(_stmt)
    }
  }

  /**
   * Looks a channel up by id alone, across every user and playlist. Since writes key on id
   * together with userId and playlistId, several rows can share an id; with no ORDER BY, the row
   * SQLite returns first is the one mapped.
   */
  public override fun findById(id: Int): ChaineTVEntity? {
    // acquire takes a pooled query sized for one argument; it has to be released after use, which
    // the finally block does after the cursor is closed.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE id = ?", 1)
    _statement.bindLong(1, id.toLong())
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    // query runs the bound statement on __db and returns a cursor that this method owns and must
    // close.
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      // Columns are located by name, so the order of SELECT * columns does not matter; a renamed
      // or dropped column makes getColumnIndexOrThrow throw here, before any row is read.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      // moveToFirst is false on an empty result, which yields null instead of an exception.
      val _result: ChaineTVEntity?
      if (_cursor.moveToFirst()) {
        // The entity is built with its no-argument constructor and filled field by field; every
        // full-row mapper in this class repeats these twenty assignments.
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        // groupId is checked with isNull because getLong cannot yield null; a channel with no
        // group reads back with groupId = null rather than a number.
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        // Text columns use getString directly, which gives null for a NULL cell, so nom,
        // urlStream, logoUrl and tvgId need no separate isNull check.
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        // tv_archive is read with getInt and no null check, matching the non-null Int that the
        // adapters always write.
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        // customName reads as "" for any row written by the adapters or updateCustomName with a
        // null name.
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        // Any non-zero stored value counts as hidden, so a row holding 2 still reads as true.
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result = _item
      } else {
        _result = null
      }
      return _result
    } finally {
      // The cursor is closed before the query is released back to the pool, and both happen even
      // when mapping throws.
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Scopes the id lookup to one user and playlist and stops after one row; values are bound in the
   * order id, userId, playlistId to match the WHERE clause.
   */
  public override fun findByIdForUser(
    id: Int,
    userId: Long,
    playlistId: Long,
  ): ChaineTVEntity? {
    // LIMIT 1 lets SQLite stop at the first match, so the cursor holds at most one row.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE id = ? AND userId = ? AND playlistId = ? LIMIT 1", 3)
    _statement.bindLong(1, id.toLong())
    _statement.bindLong(2, userId)
    _statement.bindLong(3, playlistId)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      // Null when no row carries this id for the given user and playlist.
      val _result: ChaineTVEntity?
      if (_cursor.moveToFirst()) {
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        // tvArchiveDuration is nullable, so a NULL cell becomes null instead of 0.
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result = _item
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
   * Same filter as findByIdForUser, with placeholders in userId, playlistId, id order and no
   * LIMIT; if the triple is not unique, the first row returned is mapped and the rest ignored.
   */
  public override fun findByIdInPlaylist(
    id: Int,
    userId: Long,
    playlistId: Long,
  ): ChaineTVEntity? {
    // Bindings 1 to 3 follow the WHERE clause order, not the parameter list, so id goes last.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE userId = ? AND playlistId = ? AND id = ?", 3)
    _statement.bindLong(1, userId)
    _statement.bindLong(2, playlistId)
    _statement.bindLong(3, id.toLong())
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      val _result: ChaineTVEntity?
      if (_cursor.moveToFirst()) {
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        // A NULL displayOrder stays null, which the ordered queries sort ahead of any number.
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result = _item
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
   * Matches tvgId exactly across all users and playlists; when several channels share a tvgId, the
   * first row SQLite returns is mapped.
   */
  public override fun findByTvgId(tvgId: String): ChaineTVEntity? {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE tvgId = ?", 1)
    // tvgId is a non-null Kotlin String, so bindString never receives null here; an empty string
    // matches only rows whose tvgId is exactly "".
    _statement.bindString(1, tvgId)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      val _result: ChaineTVEntity?
      if (_cursor.moveToFirst()) {
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        // Every column is copied, so the returned entity can be passed straight to updateChaine,
        // which keys on id, userId and playlistId.
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result = _item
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
   * Exact tvgId match limited to one user and playlist; tvgId is bound to placeholder 1 even
   * though it is the last parameter.
   */
  public override fun findByTvgIdForUser(
    userId: Long,
    playlistId: Long,
    tvgId: String,
  ): ChaineTVEntity? {
    // LIMIT 1 keeps at most one row when a playlist holds several channels with the same tvgId.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE tvgId = ? AND userId = ? AND playlistId = ? LIMIT 1", 3)
    _statement.bindString(1, tvgId)
    _statement.bindLong(2, userId)
    _statement.bindLong(3, playlistId)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      val _result: ChaineTVEntity?
      if (_cursor.moveToFirst()) {
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result = _item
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
   * Accepts either a tvgId or an id written as text. For example value "42" matches a row whose
   * tvgId is "42" or whose id is 42; with LIMIT 1 and no ORDER BY, which of those rows is returned
   * is not fixed.
   */
  public override fun findByTvgIdOrId(value: String): ChaineTVEntity? {
    // CAST(id AS TEXT) turns 42 into "42", so "042" or " 42" do not match an id; the same string
    // is bound twice, once per placeholder.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE tvgId = ? OR CAST(id AS TEXT) = ? LIMIT 1", 2)
    _statement.bindString(1, value)
    _statement.bindString(2, value)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      val _result: ChaineTVEntity?
      if (_cursor.moveToFirst()) {
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result = _item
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
   * Returns every channel whose groupe text equals the argument, across all users and playlists,
   * sorted by ascending id; an unknown name gives an empty list.
   */
  public override fun getByGroupNameOrdered(groupe: String): ArrayList<ChaineTVEntity> {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE groupe = ? ORDER BY id ASC", 1)
    _statement.bindString(1, groupe)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      // The list is pre-sized from the cursor's row count, so it does not grow while rows are
      // added.
      val _result: ArrayList<ChaineTVEntity> = ArrayList(_cursor.count)
      // moveToNext starts before the first row, so the loop visits each row once and ends at once
      // on an empty cursor.
      while (_cursor.moveToNext()) {
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Takes the groupe of the row with the lowest ROWID and returns every channel in that group, for
   * any user or playlist. An empty table, or a first row whose groupe is NULL, yields an empty
   * list, because groupe = NULL matches nothing.
   */
  public override fun getFirstGroupChannels(): ArrayList<ChaineTVEntity> {
    // The argument count is 0 because neither the query nor its subquery has a placeholder.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE groupe = (SELECT groupe FROM chaines_tv ORDER BY ROWID LIMIT 1)", 0)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      val _result: ArrayList<ChaineTVEntity> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Name search over visible channels of one user and playlist, sorted by nom and capped at limit
   * rows from the start. The query string is the LIKE pattern as given, so callers add wildcards:
   * "%news%" matches names containing news, while "news" matches only that whole name, ignoring
   * ASCII case.
   */
  public override fun findChannels(
    query: String,
    userId: Long,
    limit: Int,
    playlistId: Long,
  ): ArrayList<ChaineTVEntity> {
    // Five placeholders: user, playlist, pattern, LIMIT and OFFSET. The same SQL text is used by
    // three other search methods that differ only in what they bind to placeholders 4 and 5.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE userId = ? AND playlistId = ? AND nom LIKE ? AND isHidden = 0 ORDER BY nom ASC LIMIT ? OFFSET ?", 5)
    _statement.bindLong(1, userId)
    _statement.bindLong(2, playlistId)
    _statement.bindString(3, query)
    _statement.bindLong(4, limit.toLong())
    // Offset is fixed at 0, so this always returns the first page of matches.
    _statement.bindLong(5, 0)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      val _result: ArrayList<ChaineTVEntity> = ArrayList(_cursor.count)
      // Rows with a NULL nom can never satisfy LIKE, so they never appear in any of the name
      // searches.
      while (_cursor.moveToNext()) {
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Up to limit channels in one playlist with the given tvgId, for any user. There is no ORDER BY,
   * so which rows fill the limit is up to SQLite; a limit of 0 returns nothing and a negative one
   * removes the cap.
   */
  public override fun findByTvgIdLimited(
    limit: Int,
    tvgId: String,
    playlistId: Long,
  ): ArrayList<ChaineTVEntity> {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE playlistId = ? AND tvgId = ? LIMIT ?", 3)
    _statement.bindLong(1, playlistId)
    _statement.bindString(2, tvgId)
    // limit is bound as a value, not built into the SQL text, so the same compiled query serves
    // every limit.
    _statement.bindLong(3, limit.toLong())
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      val _result: ArrayList<ChaineTVEntity> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Uses the same SQL text as findChannels. Here the caller's offset is bound to
   * placeholder 5.
   */
  public override fun searchVisibleByNameWithOffset(
    query: String,
    userId: Long,
    offset: Int,
    playlistId: Long,
  ): ArrayList<ChaineTVEntity> {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE userId = ? AND playlistId = ? AND nom LIKE ? AND isHidden = 0 ORDER BY nom ASC LIMIT ? OFFSET ?", 5)
    _statement.bindLong(1, userId)
    _statement.bindLong(2, playlistId)
    _statement.bindString(3, query)
    // SQLite treats a negative LIMIT as no upper bound, so -1 returns every match after skipping
    // offset rows; for example 120 matches with offset 100 return the last 20.
    _statement.bindLong(4, -1)
    // offset counts rows in nom order; an offset at or beyond the match count returns an empty
    // list.
    _statement.bindLong(5, offset.toLong())
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      val _result: ArrayList<ChaineTVEntity> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Same SQL and bindings as findChannels: limit goes to placeholder 4 and offset is
   * fixed at 0.
   */
  public override fun findChannelsByTitle(
    query: String,
    userId: Long,
    limit: Int,
    playlistId: Long,
  ): ArrayList<ChaineTVEntity> {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE userId = ? AND playlistId = ? AND nom LIKE ? AND isHidden = 0 ORDER BY nom ASC LIMIT ? OFFSET ?", 5)
    _statement.bindLong(1, userId)
    _statement.bindLong(2, playlistId)
    // The pattern is bound verbatim, so % and _ typed inside a title act as wildcards too; a title
    // containing an underscore matches any single character in that position.
    _statement.bindString(3, query)
    _statement.bindLong(4, limit.toLong())
    _statement.bindLong(5, 0)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      val _result: ArrayList<ChaineTVEntity> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Same SQL and bindings as findChannelsByTitle. The query text, limit and playlist scope are
   * handled identically.
   */
  public override fun findChannelsByDescription(
    query: String,
    userId: Long,
    limit: Int,
    playlistId: Long,
  ): ArrayList<ChaineTVEntity> {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE userId = ? AND playlistId = ? AND nom LIKE ? AND isHidden = 0 ORDER BY nom ASC LIMIT ? OFFSET ?", 5)
    _statement.bindLong(1, userId)
    _statement.bindLong(2, playlistId)
    // Only nom is compared; no other text column takes part in the match, so two searches with the
    // same pattern return the same rows.
    _statement.bindString(3, query)
    _statement.bindLong(4, limit.toLong())
    _statement.bindLong(5, 0)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      val _result: ArrayList<ChaineTVEntity> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Case-insensitive exact name lookup among visible channels: LOWER on both sides makes "Sport
   * One" match "sport one". SQLite's built-in LOWER folds only ASCII letters, so accented capitals
   * still have to match exactly.
   */
  public override fun findByNameIgnoreCase(
    userId: Long,
    playlistId: Long,
    name: String,
  ): ChaineTVEntity? {
    // Hidden channels are skipped, so a hidden channel with the same name is never returned; among
    // visible matches the first row found wins.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE userId = ? AND playlistId = ? AND LOWER(nom) = LOWER(?) AND isHidden = 0 LIMIT 1", 3)
    _statement.bindLong(1, userId)
    _statement.bindLong(2, playlistId)
    _statement.bindString(3, name)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      val _result: ChaineTVEntity?
      if (_cursor.moveToFirst()) {
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result = _item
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
   * Exact urlStream match within one user and playlist, hidden rows included; URLs differing only
   * in case or a trailing slash count as different.
   */
  public override fun findByUrlStream(
    userId: Long,
    playlistId: Long,
    urlStream: String,
  ): ChaineTVEntity? {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE userId = ? AND playlistId = ? AND urlStream = ? LIMIT 1", 3)
    _statement.bindLong(1, userId)
    _statement.bindLong(2, playlistId)
    _statement.bindString(3, urlStream)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      val _result: ChaineTVEntity?
      if (_cursor.moveToFirst()) {
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result = _item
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
   * Reads a five-column projection into ChannelRow2 objects without building full entities. Column
   * positions are fixed at 0 to 4 and must follow the SELECT list: id, customName, isHidden,
   * displayOrder, originalOrder.
   */
  public override fun getOrderingSummaries(userId: Long, playlistId: Long): ArrayList<ChannelRow2> {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT id, customName, isHidden, displayOrder, originalOrder FROM chaines_tv WHERE userId = ? AND playlistId = ?", 2)
    _statement.bindLong(1, userId)
    _statement.bindLong(2, playlistId)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      // These indexes are positions in the SELECT list, so adding a column before originalOrder
      // shifts every later index.
      val _columnIndexOfIndex: Int = 0
      val _columnIndexOfLabel: Int = 1
      val _columnIndexOfVisible: Int = 2
      val _columnIndexOfOrder: Int = 3
      val _columnIndexOfSortOrder: Int = 4
      val _result: ArrayList<ChannelRow2> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        val _item = ChannelRow2()
        _item.index = _cursor.getInt(_columnIndexOfIndex)
        _item.label = _cursor.getString(_columnIndexOfLabel)
        // visible is the inverse of isHidden: a stored 0 reads as true and any other value as
        // false.
        _item.visible = _cursor.getInt(_columnIndexOfVisible) == 0
        // Unlike the entity mappers, displayOrder and originalOrder are read with getInt and no
        // isNull check, so order and sortOrder never come back null.
        _item.order = _cursor.getInt(_columnIndexOfOrder)
        _item.sortOrder = _cursor.getInt(_columnIndexOfSortOrder)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Returns the highest displayOrder in one user's group, or -1 when the group has no rows or only
   * NULL orders, so max plus 1 gives the next free slot: orders 0, 1 and 5 give 5, making 6 next;
   * an empty group gives -1, making 0 next.
   */
  public override fun getMaxDisplayOrder(
    userId: Long,
    playlistId: Long,
    groupId: Long,
  ): Int {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT IFNULL(MAX(displayOrder), -1) FROM chaines_tv WHERE userId = ? AND playlistId = ? AND groupId = ?", 3)
    _statement.bindLong(1, userId)
    _statement.bindLong(2, playlistId)
    _statement.bindLong(3, groupId)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      // MAX over no rows is NULL, which IFNULL turns into -1 before it reaches getInt.
      return if (_cursor.moveToFirst()) _cursor.getInt(0) else 0
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Counts every channel of one user and playlist, hidden ones included; COUNT(*) yields one row,
   * holding 0 when nothing matches.
   */
  public override fun countInPlaylist(userId: Long, playlistId: Long): Int {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM chaines_tv WHERE userId = ? AND playlistId = ?", 2)
    _statement.bindLong(1, userId)
    _statement.bindLong(2, playlistId)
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
   * Same count without hidden rows; the difference from countInPlaylist is the number of hidden
   * channels, so 250 in total and 240 visible means 10 hidden.
   */
  public override fun countVisibleInPlaylist(userId: Long, playlistId: Long): Int {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM chaines_tv WHERE userId = ? AND playlistId = ? AND isHidden = 0", 2)
    _statement.bindLong(1, userId)
    _statement.bindLong(2, playlistId)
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
   * Visible channels in one group for one user; channels with a NULL groupId are never counted in
   * any group.
   */
  public override fun countVisibleInGroup(
    userId: Long,
    playlistId: Long,
    groupId: Long,
  ): Int {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM chaines_tv WHERE userId = ? AND playlistId = ? AND groupId = ? AND isHidden = 0", 3)
    _statement.bindLong(1, userId)
    _statement.bindLong(2, playlistId)
    _statement.bindLong(3, groupId)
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
   * Counts all rows in chaines_tv across every user and playlist, hidden or not.
   */
  public override fun getCount(): Int {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM chaines_tv", 0)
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
   * Collects the ids of one user's playlist in no fixed order; the isNull check turns a NULL id
   * into a null element, which the Int? list type allows.
   */
  public override fun getIdsInPlaylist(userId: Long, playlistId: Long): ArrayList<Int?> {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT id FROM chaines_tv WHERE userId = ? AND playlistId = ?", 2)
    _statement.bindLong(1, userId)
    _statement.bindLong(2, playlistId)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _result: ArrayList<Int?> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        // getInt cannot return null, so the isNull test has to come first for a null to reach the
        // list.
        val _item: Int? = if (_cursor.isNull(0)) null else _cursor.getInt(0)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Lists the non-empty tvgIds of one playlist across all users; duplicates are kept, one entry
   * per channel.
   */
  public override fun getTvgIds(playlistId: Long): ArrayList<String> {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT tvgId FROM chaines_tv WHERE playlistId = ? AND tvgId IS NOT NULL AND tvgId != ''", 1)
    _statement.bindLong(1, playlistId)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _result: ArrayList<String> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        // The WHERE clause drops NULL and empty values, so getString returns a non-null, non-empty
        // string on every row.
        _result.add(_cursor.getString(0))
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Counts visible channels per LIVE group of one playlist. The channel filters sit in the LEFT
   * JOIN's ON clause rather than in WHERE, so groups without visible channels still appear with 0:
   * a group with 3 visible and 2 hidden channels reports 3, an empty one reports 0.
   */
  public override fun getGroupChannelCounts(playlistId: Long): ArrayList<GroupChannelCount> {
    // COUNT(c.id) counts only joined channel rows; COUNT(*) would report 1 for an empty group,
    // because the LEFT JOIN still emits one row with NULL channel columns. No userId filter
    // applies, so channels of every user are counted.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT g.id as groupId, COUNT(c.id) as channelCount FROM groups g LEFT JOIN chaines_tv c ON g.id = c.groupId AND c.playlistId = g.playlistId AND c.isHidden = 0 WHERE g.playlistId = ? AND g.type = 'LIVE' GROUP BY g.id", 1)
    _statement.bindLong(1, playlistId)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _result: ArrayList<GroupChannelCount> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        val _item = GroupChannelCount()
        // Read by position: column 0 is the groupId alias and column 1 the channelCount alias.
        _item.groupId = _cursor.getLong(0)
        _item.channelCount = _cursor.getInt(1)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * All channels of one user's group, hidden ones included, in display order. Ties on displayOrder
   * fall back to originalOrder and then nom; SQLite sorts NULLs first in ascending order, so
   * channels never given a displayOrder come before numbered ones.
   */
  public override fun getGroupChannelsOrdered(
    userId: Long,
    playlistId: Long,
    groupId: Long,
  ): ArrayList<ChaineTVEntity> {
    // For example displayOrder values NULL, 0, 0 and 2, where the two zeros have originalOrder 5
    // and 3, come out as the NULL row, the 0 with originalOrder 3, the 0 with 5, then the 2.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE userId = ? AND playlistId = ? AND groupId = ? ORDER BY displayOrder ASC, originalOrder ASC, nom ASC", 3)
    _statement.bindLong(1, userId)
    _statement.bindLong(2, playlistId)
    _statement.bindLong(3, groupId)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      val _result: ArrayList<ChaineTVEntity> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * The visible subset of getGroupChannelsOrdered in the same three-key order; hidden rows are
   * filtered in SQL, so every returned entity has isHidden false.
   */
  public override fun getVisibleGroupChannelsOrdered(
    userId: Long,
    playlistId: Long,
    groupId: Long,
  ): ArrayList<ChaineTVEntity> {
    // Rows with isHidden holding any non-zero value are excluded, matching the != 0 test the
    // mapper uses.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE userId = ? AND playlistId = ? AND groupId = ? AND isHidden = 0 ORDER BY displayOrder ASC, originalOrder ASC, nom ASC", 3)
    _statement.bindLong(1, userId)
    _statement.bindLong(2, playlistId)
    _statement.bindLong(3, groupId)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      val _result: ArrayList<ChaineTVEntity> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Every visible channel of one user's playlist whatever its group, sorted by displayOrder,
   * originalOrder and nom; orders from different groups interleave, so equal numbers from two
   * groups end up side by side.
   */
  public override fun getVisibleOrderedInPlaylist(userId: Long, playlistId: Long): ArrayList<ChaineTVEntity> {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE userId = ? AND playlistId = ? AND isHidden = 0 ORDER BY displayOrder ASC, originalOrder ASC, nom ASC", 2)
    _statement.bindLong(1, userId)
    _statement.bindLong(2, playlistId)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      val _result: ArrayList<ChaineTVEntity> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Returns at most 40 visible channels, the cap being bound as a value rather than passed in. The
   * sort uses displayOrder then nom and leaves out originalOrder, so rows tied on displayOrder can
   * come out in a different order here than in getVisibleOrderedInPlaylist.
   */
  public override fun getFirstVisiblePage(userId: Long, playlistId: Long): ArrayList<ChaineTVEntity> {
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM chaines_tv WHERE userId = ? AND playlistId = ? AND isHidden = 0 ORDER BY displayOrder ASC, nom ASC LIMIT ?", 3)
    _statement.bindLong(1, userId)
    _statement.bindLong(2, playlistId)
    // Placeholder 3 is the LIMIT, so changing the page size means changing only this value.
    _statement.bindLong(3, 40)
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    val _cursor: Cursor = query(_db, _statement, false, null)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_cursor, "userId")
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_cursor, "playlistId")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_cursor, "groupId")
      val _columnIndexOfNom: Int = getColumnIndexOrThrow(_cursor, "nom")
      val _columnIndexOfUrlStream: Int = getColumnIndexOrThrow(_cursor, "urlStream")
      val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_cursor, "logoUrl")
      val _columnIndexOfTvgId: Int = getColumnIndexOrThrow(_cursor, "tvgId")
      val _columnIndexOfDateAjout: Int = getColumnIndexOrThrow(_cursor, "dateAjout")
      val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_cursor, "tv_archive")
      val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_cursor, "tvArchiveDuration")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "category_id")
      val _columnIndexOfDisplayOrder: Int = getColumnIndexOrThrow(_cursor, "displayOrder")
      val _columnIndexOfOriginalOrder: Int = getColumnIndexOrThrow(_cursor, "originalOrder")
      val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_cursor, "customName")
      val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_cursor, "isHidden")
      val _columnIndexOfIdGroupe: Int = getColumnIndexOrThrow(_cursor, "idGroupe")
      val _columnIndexOfGroupe: Int = getColumnIndexOrThrow(_cursor, "groupe")
      val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "isFavorite")
      val _columnIndexOfGroupOrder: Int = getColumnIndexOrThrow(_cursor, "group_order")
      val _result: ArrayList<ChaineTVEntity> = ArrayList(_cursor.count)
      while (_cursor.moveToNext()) {
        val _item = ChaineTVEntity()
        _item.id = _cursor.getInt(_columnIndexOfId)
        _item.userId = _cursor.getLong(_columnIndexOfUserId)
        _item.playlistId = _cursor.getLong(_columnIndexOfPlaylistId)
        if (_cursor.isNull(_columnIndexOfGroupId)) {
          _item.groupId = null
        } else {
          _item.groupId = _cursor.getLong(_columnIndexOfGroupId)
        }
        _item.nom = _cursor.getString(_columnIndexOfNom)
        _item.urlStream = _cursor.getString(_columnIndexOfUrlStream)
        _item.logoUrl = _cursor.getString(_columnIndexOfLogoUrl)
        _item.tvgId = _cursor.getString(_columnIndexOfTvgId)
        _item.dateAjout = _cursor.getLong(_columnIndexOfDateAjout)
        _item.tvArchive = _cursor.getInt(_columnIndexOfTvArchive)
        _item.tvArchiveDuration = if (_cursor.isNull(_columnIndexOfTvArchiveDuration)) null else _cursor.getInt(_columnIndexOfTvArchiveDuration)
        _item.categoryId = _cursor.getString(_columnIndexOfCategoryId)
        if (_cursor.isNull(_columnIndexOfDisplayOrder)) {
          _item.displayOrder = null
        } else {
          _item.displayOrder = _cursor.getInt(_columnIndexOfDisplayOrder)
        }
        if (_cursor.isNull(_columnIndexOfOriginalOrder)) {
          _item.originalOrder = null
        } else {
          _item.originalOrder = _cursor.getInt(_columnIndexOfOriginalOrder)
        }
        _item.customName = _cursor.getString(_columnIndexOfCustomName)
        _item.isHidden = _cursor.getInt(_columnIndexOfIsHidden) != 0
        _item.idGroupe = _cursor.getInt(_columnIndexOfIdGroupe)
        _item.groupe = _cursor.getString(_columnIndexOfGroupe)
        _item.isFavorite = _cursor.getInt(_columnIndexOfIsFavorite) != 0
        _item.groupOrder = _cursor.getInt(_columnIndexOfGroupOrder)
        _result.add(_item)
      }
      return _result
    } finally {
      _cursor.close()
      _statement.release()
    }
  }

  /**
   * Deletes the listed ids for one user and playlist with one statement whose IN list is sized to
   * the input. A null list still gets one placeholder, bound NULL, and id IN (NULL) matches no
   * row, so it deletes nothing; null elements likewise match nothing.
   */
  public override fun deleteByIds(
    ids: List<Int?>?,
    userId: Long,
    playlistId: Long,
  ) {
    val _db: RoomDatabase = __db
    _db.assertNotSuspendingTransaction()
    // The SQL text is built per call because the number of placeholders depends on the list size,
    // so no shared statement can hold it.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM chaines_tv WHERE userId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND playlistId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND id IN (")
    // For example three ids give IN (?,?,?) using placeholders 3, 4 and 5, while ids == null gives
    // IN (?).
    val _inputSize: Int = if (ids == null) 1 else ids.size
    // The whole list goes into one statement, so its size plus the two scope values must fit
    // within SQLite's limit on bound parameters; deleteByUrls splits its input into chunks for
    // that reason.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // compileStatement compiles the text afresh on each call; placeholders 1 and 2 take userId and
    // playlistId.
    val _stmt: SupportSQLiteStatement = _db.compileStatement(_sql)
    _stmt.bindLong(1, userId)
    _stmt.bindLong(2, playlistId)
    // Numbering continues at 3 because the first two placeholders are already taken by userId and
    // playlistId.
    var _argIndex: Int = 3
    if (ids == null) {
      _stmt.bindNull(_argIndex)
    } else {
      // One placeholder per element in list order, and _argIndex advances for null elements too,
      // so later values stay aligned with their placeholders.
      for (_item: Int? in ids) {
        if (_item == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _item.toLong())
        }
        _argIndex++
      }
    }
    // The transaction opens only after every value is bound, so an error while binding leaves no
    // transaction open.
    _db.beginTransaction()
    try {
      _stmt.executeUpdateDelete()
      _db.setTransactionSuccessful()
    } finally {
      _db.endTransaction()
    }
  }

  /**
   * Like getOrderingSummaries plus urlStream and isFavorite, read through runQuery with userId and
   * playlistId as the bound arguments; the lambda receives the cursor, and the list it ends with
   * is the method's result.
   */
  public override fun getUserStates(userId: Long, playlistId: Long): ArrayList<ChannelRow2> =
      __db.runQuery("SELECT id, customName, isHidden, displayOrder, originalOrder, urlStream, isFavorite FROM chaines_tv WHERE userId = ? AND playlistId = ?", userId, playlistId) { c ->
        val result = ArrayList<ChannelRow2>(c.count)
        // Walks every row once; an empty result gives an empty list sized 0.
        while (c.moveToNext()) {
          val row = ChannelRow2()
          // Column positions follow the SELECT list; visible is true when isHidden is 0.
          row.index = c.getInt(0); row.label = c.getString(1); row.visible = c.getInt(2) == 0
          // favorite uses the opposite test to visible: non-zero isFavorite means true. Columns 3
          // and 4 are read with getInt, so order and sortOrder never come back null.
          row.order = c.getInt(3); row.sortOrder = c.getInt(4); row.url = c.getString(5); row.favorite = c.getInt(6) != 0
          result.add(row)
        }
        result
      }

  /**
   * Deletes one user's channels in a playlist whose urlStream appears in urls, running every
   * chunk's DELETE inside the block passed to inTransaction. An empty list produces no chunks and
   * runs no statement.
   */
  public override fun deleteByUrls(userId: Long, playlistId: Long, urls: List<String>) {
    __db.inTransaction {
      // Chunks of 900 keep each statement at no more than 902 bound values, below SQLite's
      // long-standing default limit of 999; for example 2000 URLs run as three DELETEs of 900, 900
      // and 200.
      for (chunk in urls.chunked(900)) {
        // A fresh builder per chunk, since the last chunk can be shorter and then needs fewer
        // placeholders.
        val sql = StringBuilder("DELETE FROM chaines_tv WHERE userId = ? AND playlistId = ? AND urlStream IN (")
        appendPlaceholders(sql, chunk.size)
        // Each chunk compiles its own statement because its placeholder count can differ from the
        // previous one.
        val stmt = __db.compileStatement(sql.append(")").toString())
        // The value array is laid out in placeholder order: userId, playlistId, then the chunk's
        // URLs, matching the fixed prefix of the SQL.
        stmt.bindAll(arrayOf<Any?>(userId, playlistId, *chunk.toTypedArray()))
        // A URL listed twice only repeats a value in the IN list and deletes nothing extra; the
        // row count returned here is not used.
        stmt.executeUpdateDelete()
      }
    }
  }
}
