/*
 * Stores and reads series episodes. Each read acquires a RoomSQLiteQuery, passes the cursor to
 * readEpisodes or readFirstEpisode, and closes both in finally. Those readers resolve column
 * indexes once through episodeColumns and map rows with readEpisode, so these three must agree on
 * slot order. Writes differ in how they treat an existing row. insertAdapter deletes and
 * re-inserts it, statementPool updates it in place by id, two shared statements change one
 * episode's watched state or progress, and deleteBySerie compiles its own statement. Some queries
 * narrow by user and playlist, while others match on serie_id or id alone.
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
import com.albevo.wave_iptv.EpisodeDao
import com.albevo.wave_iptv.EpisodeEntity
import androidx.room.util.query
import androidx.room.util.getColumnIndexOrThrow

/**
 * Episodes of the series, table episodes.
 */
class EpisodeDao_Impl(private val __db: RoomDatabase) : EpisodeDao {
  /**
   * With INSERT OR REPLACE, an episode whose id or other unique key already exists is deleted and
   * inserted again with all 25 values, so every column is overwritten.
   */
  private val insertAdapter: EntityInsertionAdapter<EpisodeEntity> = object : EntityInsertionAdapter<EpisodeEntity>(__db) {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `episodes` (`id`,`userId`,`playlistId`,`serie_id`,`episodeNum`,`title`,`season`,`containerExtension`,`durationSecs`,`duration`,`videoCodec`,`videoWidth`,`videoHeight`,`videoFrameRate`,`audioCodec`,`audioChannels`,`audioLanguage`,`audioBitrate`,`bitrate`,`added`,`directSource`,`thumbnailUrl`,`episodeProgress`,`episodeDuration`,`isWatched`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    override fun bind(statement: SupportSQLiteStatement, entity: EpisodeEntity) {
      // id is always bound as text with no null branch, unlike the nullable columns that follow.
      statement.bindString(1, entity.id)
      // userId and playlistId are nullable Longs and are bound as NULL when absent. Int fields
      // such as episodeNum and season are always bound as numbers.
      if (entity.userId == null) statement.bindNull(2) else statement.bindLong(2, entity.userId)
      if (entity.playlistId == null) statement.bindNull(3) else statement.bindLong(3, entity.playlistId)
      if (entity.serieId == null) statement.bindNull(4) else statement.bindString(4, entity.serieId)
      statement.bindLong(5, entity.episodeNum.toLong())
      if (entity.title == null) statement.bindNull(6) else statement.bindString(6, entity.title)
      statement.bindLong(7, entity.season.toLong())
      if (entity.containerExtension == null) statement.bindNull(8) else statement.bindString(8, entity.containerExtension)
      statement.bindLong(9, entity.durationSecs.toLong())
      if (entity.duration == null) statement.bindNull(10) else statement.bindString(10, entity.duration)
      if (entity.videoCodec == null) statement.bindNull(11) else statement.bindString(11, entity.videoCodec)
      statement.bindLong(12, entity.videoWidth.toLong())
      statement.bindLong(13, entity.videoHeight.toLong())
      if (entity.videoFrameRate == null) statement.bindNull(14) else statement.bindString(14, entity.videoFrameRate)
      if (entity.audioCodec == null) statement.bindNull(15) else statement.bindString(15, entity.audioCodec)
      statement.bindLong(16, entity.audioChannels.toLong())
      if (entity.audioLanguage == null) statement.bindNull(17) else statement.bindString(17, entity.audioLanguage)
      statement.bindLong(18, entity.audioBitrate.toLong())
      statement.bindLong(19, entity.bitrate.toLong())
      if (entity.added == null) statement.bindNull(20) else statement.bindString(20, entity.added)
      if (entity.directSource == null) statement.bindNull(21) else statement.bindString(21, entity.directSource)
      if (entity.thumbnailUrl == null) statement.bindNull(22) else statement.bindString(22, entity.thumbnailUrl)
      // Progress, duration and the watched flag are written too. Inserting an episode object
      // therefore replaces any stored progress for that row with the object's own values.
      statement.bindLong(23, entity.episodeProgress)
      statement.bindLong(24, entity.episodeDuration)
      statement.bindLong(25, if (entity.isWatched) 1L else 0L)
    }
  }
  /**
   * Shared by markWatched and setEpisodeWatched. Its SQL comes from PremiumKeyListener.
   */
  private val updateAdapter: SharedSQLiteStatement = app.ui.PremiumKeyListener(__db, 15)
  /**
   * Updates only progress and duration of one episode by id and leaves every other column as it
   * is. updateEpisodeProgress runs it.
   */
  private val deleteAdapter: SharedSQLiteStatement = object : SharedSQLiteStatement(__db) {
    override fun createQuery(): String = "UPDATE episodes SET episodeProgress = ?, episodeDuration = ? WHERE id = ?"
  }
  /**
   * Upsert adapter used by insertAll. It runs the plain INSERT first and, when that fails on a
   * uniqueness conflict, runs the UPDATE by id instead. An existing row is thus changed in place
   * rather than deleted and re-inserted as with insertAdapter.
   */
  private val statementPool: EntityUpsertionAdapter<EpisodeEntity> = EntityUpsertionAdapter(object : EntityInsertionAdapter<EpisodeEntity>(__db) {
      override fun createQuery(): String = "INSERT INTO `episodes` (`id`,`userId`,`playlistId`,`serie_id`,`episodeNum`,`title`,`season`,`containerExtension`,`durationSecs`,`duration`,`videoCodec`,`videoWidth`,`videoHeight`,`videoFrameRate`,`audioCodec`,`audioChannels`,`audioLanguage`,`audioBitrate`,`bitrate`,`added`,`directSource`,`thumbnailUrl`,`episodeProgress`,`episodeDuration`,`isWatched`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
      override fun bind(statement: SupportSQLiteStatement, entity: EpisodeEntity) {
        statement.bindString(1, entity.id)
        if (entity.userId == null) statement.bindNull(2) else statement.bindLong(2, entity.userId)
        if (entity.playlistId == null) statement.bindNull(3) else statement.bindLong(3, entity.playlistId)
        if (entity.serieId == null) statement.bindNull(4) else statement.bindString(4, entity.serieId)
        statement.bindLong(5, entity.episodeNum.toLong())
        if (entity.title == null) statement.bindNull(6) else statement.bindString(6, entity.title)
        statement.bindLong(7, entity.season.toLong())
        if (entity.containerExtension == null) statement.bindNull(8) else statement.bindString(8, entity.containerExtension)
        statement.bindLong(9, entity.durationSecs.toLong())
        if (entity.duration == null) statement.bindNull(10) else statement.bindString(10, entity.duration)
        if (entity.videoCodec == null) statement.bindNull(11) else statement.bindString(11, entity.videoCodec)
        statement.bindLong(12, entity.videoWidth.toLong())
        statement.bindLong(13, entity.videoHeight.toLong())
        if (entity.videoFrameRate == null) statement.bindNull(14) else statement.bindString(14, entity.videoFrameRate)
        if (entity.audioCodec == null) statement.bindNull(15) else statement.bindString(15, entity.audioCodec)
        statement.bindLong(16, entity.audioChannels.toLong())
        if (entity.audioLanguage == null) statement.bindNull(17) else statement.bindString(17, entity.audioLanguage)
        statement.bindLong(18, entity.audioBitrate.toLong())
        statement.bindLong(19, entity.bitrate.toLong())
        if (entity.added == null) statement.bindNull(20) else statement.bindString(20, entity.added)
        if (entity.directSource == null) statement.bindNull(21) else statement.bindString(21, entity.directSource)
        if (entity.thumbnailUrl == null) statement.bindNull(22) else statement.bindString(22, entity.thumbnailUrl)
        statement.bindLong(23, entity.episodeProgress)
        statement.bindLong(24, entity.episodeDuration)
        statement.bindLong(25, if (entity.isWatched) 1L else 0L)
      }
    }, object : EntityDeletionOrUpdateAdapter<EpisodeEntity>(__db) {
    // On the update path, every column is set again from the entity, id included, so stored
    // progress and watched state take the entity's values.
    override fun createQuery(): String = "UPDATE `episodes` SET `id` = ?,`userId` = ?,`playlistId` = ?,`serie_id` = ?,`episodeNum` = ?,`title` = ?,`season` = ?,`containerExtension` = ?,`durationSecs` = ?,`duration` = ?,`videoCodec` = ?,`videoWidth` = ?,`videoHeight` = ?,`videoFrameRate` = ?,`audioCodec` = ?,`audioChannels` = ?,`audioLanguage` = ?,`audioBitrate` = ?,`bitrate` = ?,`added` = ?,`directSource` = ?,`thumbnailUrl` = ?,`episodeProgress` = ?,`episodeDuration` = ?,`isWatched` = ? WHERE `id` = ?"
    override fun bind(statement: SupportSQLiteStatement, entity: EpisodeEntity) {
      statement.bindString(1, entity.id)
      if (entity.userId == null) statement.bindNull(2) else statement.bindLong(2, entity.userId)
      if (entity.playlistId == null) statement.bindNull(3) else statement.bindLong(3, entity.playlistId)
      if (entity.serieId == null) statement.bindNull(4) else statement.bindString(4, entity.serieId)
      statement.bindLong(5, entity.episodeNum.toLong())
      if (entity.title == null) statement.bindNull(6) else statement.bindString(6, entity.title)
      statement.bindLong(7, entity.season.toLong())
      if (entity.containerExtension == null) statement.bindNull(8) else statement.bindString(8, entity.containerExtension)
      statement.bindLong(9, entity.durationSecs.toLong())
      if (entity.duration == null) statement.bindNull(10) else statement.bindString(10, entity.duration)
      if (entity.videoCodec == null) statement.bindNull(11) else statement.bindString(11, entity.videoCodec)
      statement.bindLong(12, entity.videoWidth.toLong())
      statement.bindLong(13, entity.videoHeight.toLong())
      if (entity.videoFrameRate == null) statement.bindNull(14) else statement.bindString(14, entity.videoFrameRate)
      if (entity.audioCodec == null) statement.bindNull(15) else statement.bindString(15, entity.audioCodec)
      statement.bindLong(16, entity.audioChannels.toLong())
      if (entity.audioLanguage == null) statement.bindNull(17) else statement.bindString(17, entity.audioLanguage)
      statement.bindLong(18, entity.audioBitrate.toLong())
      statement.bindLong(19, entity.bitrate.toLong())
      if (entity.added == null) statement.bindNull(20) else statement.bindString(20, entity.added)
      if (entity.directSource == null) statement.bindNull(21) else statement.bindString(21, entity.directSource)
      if (entity.thumbnailUrl == null) statement.bindNull(22) else statement.bindString(22, entity.thumbnailUrl)
      statement.bindLong(23, entity.episodeProgress)
      statement.bindLong(24, entity.episodeDuration)
      statement.bindLong(25, if (entity.isWatched) 1L else 0L)
      // Position 26 fills WHERE `id` = ?. Left unbound, it would compare against NULL and update
      // no row.
      statement.bindString(26, entity.id)
    }
  })

    override fun findEpisode(episodeId: String): EpisodeEntity? {
        // Matches on id alone, across all users and playlists. getEpisodeById narrows by userId
        // and playlistId as well.
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM episodes WHERE id = ?", 1)
        _statement.bindString(1, episodeId)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        // The cursor and the statement are released in finally, so a failure while reading rows
        // still frees both. Every query method below does the same.
        try {
            return readFirstEpisode(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    override fun markWatched(episodeId: String) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _preparedStmt: SharedSQLiteStatement = updateAdapter
        val _stmt: SupportSQLiteStatement = _preparedStmt.acquire()
        // The literal 1 is bound at position 1 and episodeId at position 2. setEpisodeWatched runs
        // the identical sequence.
        _stmt.bindLong(1, 1)
        _stmt.bindString(2, episodeId)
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
     * Upserts the whole list in one transaction. An error other than a handled uniqueness conflict
     * rolls back every episode of the call.
     */
    override fun insertAll(episodes: ArrayList<EpisodeEntity>) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        _db.beginTransaction()
        try {
            // Each element goes through insert and, on a uniqueness conflict, through the update
            // by id. An empty list writes nothing.
            statementPool.upsert(episodes)
            _db.setTransactionSuccessful()
        } finally {
            _db.endTransaction()
        }
    }


    /**
     * Inserts or replaces one episode in its own transaction through insertAdapter, not through
     * the upsert path that insertAll uses.
     */
    override fun insertEpisode(episode: EpisodeEntity) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        _db.beginTransaction()
        try {
            insertAdapter.insert(episode)
            _db.setTransactionSuccessful()
        } finally {
            _db.endTransaction()
        }
    }


    /**
     * An unknown episodeId changes no row and reports no error, since the update count is
     * discarded.
     */
    override fun updateEpisodeProgress(progress: Long, duration: Long, episodeId: String) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _preparedStmt: SharedSQLiteStatement = deleteAdapter
        val _stmt: SupportSQLiteStatement = _preparedStmt.acquire()
        // progress and duration fill positions 1 and 2, and episodeId goes last.
        _stmt.bindLong(1, progress)
        _stmt.bindLong(2, duration)
        _stmt.bindString(3, episodeId)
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


    override fun getSeasons(serieId: String): ArrayList<Int?> {
        // DISTINCT over all users and playlists. A NULL season appears once, as null.
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT DISTINCT season FROM episodes WHERE serie_id = ? ORDER BY season", 1)
        // serie_id is matched exactly as the given text, with no user or playlist filter.
        _statement.bindString(1, serieId)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            // In SQLite ascending order NULLs sort first, so a null season, if present, leads the
            // list.
            val _result: ArrayList<Int?> = ArrayList<Int?>(_cursor.count)
            while (_cursor.moveToNext()) {
                _result.add(if (_cursor.isNull(0)) null else _cursor.getInt(0))
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    override fun setEpisodeWatched(episodeId: String) {
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _preparedStmt: SharedSQLiteStatement = updateAdapter
        val _stmt: SupportSQLiteStatement = _preparedStmt.acquire()
        _stmt.bindLong(1, 1)
        _stmt.bindString(2, episodeId)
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
     * This query and the two single-episode lookups by number or id are the reads that narrow by
     * userId and playlistId. Rows come season by season, then by episode number, for example S1E1,
     * S1E2, S2E1.
     */
    override fun getEpisodesBySeries(userId: Long, playlistId: Long, serieId: String): ArrayList<EpisodeEntity> {
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM episodes WHERE userId = ? AND playlistId = ? AND serie_id = ? ORDER BY season ASC, episodeNum ASC", 3)
        _statement.bindLong(1, userId)
        _statement.bindLong(2, playlistId)
        _statement.bindString(3, serieId)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            // readEpisodes keeps cursor order, so the ORDER BY above decides the order of the
            // returned list.
            return readEpisodes(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    override fun getEpisodesBySeason(season: Int, serieId: String): ArrayList<EpisodeEntity> {
        // There is no ORDER BY, so the episode order is not fixed by SQL, unlike
        // getEpisodesBySeries.
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM episodes WHERE serie_id = ? AND season = ?", 2)
        _statement.bindString(1, serieId)
        // season is bound as an integer. Episodes of every user and playlist sharing this serie_id
        // and season are returned.
        _statement.bindLong(2, season.toLong())
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            return readEpisodes(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    override fun getEpisodesBySerie(serieId: String): ArrayList<EpisodeEntity> {
        // No user or playlist filter and no ORDER BY apply here.
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM episodes WHERE serie_id = ?", 1)
        _statement.bindString(1, serieId)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            return readEpisodes(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    /**
     * Returns null when this user and playlist hold no episode with the id. If several match, only
     * the first row is read.
     */
    override fun getEpisodeById(userId: Long, playlistId: Long, episodeId: String): EpisodeEntity? {
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM episodes WHERE userId = ? AND playlistId = ? AND id = ?", 3)
        _statement.bindLong(1, userId)
        _statement.bindLong(2, playlistId)
        _statement.bindString(3, episodeId)
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            return readFirstEpisode(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }


    override fun getEpisodeByNumber(
        userId: Long,
        playlistId: Long,
        serieId: String,
        season: Int,
        episodeNumber: Int
    ): EpisodeEntity? {
        // LIMIT 1 returns a single episode even if duplicates share the same season and number.
        val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT * FROM episodes WHERE userId = ? AND playlistId = ? AND serie_id = ? AND season = ? AND episodeNum = ? LIMIT 1", 5)
        _statement.bindLong(1, userId)
        _statement.bindLong(2, playlistId)
        _statement.bindString(3, serieId)
        _statement.bindLong(4, season.toLong())
        _statement.bindLong(5, episodeNumber.toLong())
        val _db: RoomDatabase = __db
        _db.assertNotSuspendingTransaction()
        val _cursor: Cursor = query(_db, _statement, false, null)
        try {
            return readFirstEpisode(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    // Column indexes of the episodes table, in the order read by readEpisode.

    private fun episodeColumns(_cursor: Cursor): IntArray = intArrayOf(
        getColumnIndexOrThrow(_cursor, "id"),
        getColumnIndexOrThrow(_cursor, "userId"),
        getColumnIndexOrThrow(_cursor, "playlistId"),
        getColumnIndexOrThrow(_cursor, "serie_id"),
        getColumnIndexOrThrow(_cursor, "episodeNum"),
        getColumnIndexOrThrow(_cursor, "title"),
        getColumnIndexOrThrow(_cursor, "season"),
        getColumnIndexOrThrow(_cursor, "containerExtension"),
        getColumnIndexOrThrow(_cursor, "durationSecs"),
        getColumnIndexOrThrow(_cursor, "duration"),
        getColumnIndexOrThrow(_cursor, "videoCodec"),
        getColumnIndexOrThrow(_cursor, "videoWidth"),
        getColumnIndexOrThrow(_cursor, "videoHeight"),
        getColumnIndexOrThrow(_cursor, "videoFrameRate"),
        getColumnIndexOrThrow(_cursor, "audioCodec"),
        getColumnIndexOrThrow(_cursor, "audioChannels"),
        getColumnIndexOrThrow(_cursor, "audioLanguage"),
        getColumnIndexOrThrow(_cursor, "audioBitrate"),
        getColumnIndexOrThrow(_cursor, "bitrate"),
        getColumnIndexOrThrow(_cursor, "added"),
        getColumnIndexOrThrow(_cursor, "directSource"),
        getColumnIndexOrThrow(_cursor, "episodeProgress"),
        getColumnIndexOrThrow(_cursor, "episodeDuration"),
        getColumnIndexOrThrow(_cursor, "isWatched"),
        getColumnIndexOrThrow(_cursor, "thumbnailUrl")
    )


    /**
     * Column positions are looked up once per cursor, before the loop, and reused for every row.
     */
    private fun readEpisodes(_cursor: Cursor): ArrayList<EpisodeEntity> {
        val _columns = episodeColumns(_cursor)
        // The list is pre-sized to the row count, and an empty cursor yields an empty list.
        val _result = ArrayList<EpisodeEntity>(_cursor.count)
        while (_cursor.moveToNext()) {
            _result.add(readEpisode(_cursor, _columns))
        }
        return _result
    }


    /**
     * Returns null on an empty cursor. Only the first row is read, even if more match.
     */
    private fun readFirstEpisode(_cursor: Cursor): EpisodeEntity? {
        // Indexes are resolved even when the cursor is empty, so a missing column throws before
        // any null result is returned.
        val _columns = episodeColumns(_cursor)
        return if (_cursor.moveToFirst()) readEpisode(_cursor, _columns) else null
    }


    /**
     * The slot order of _columns must match episodeColumns. Adding a column means extending both
     * in step.
     */
    private fun readEpisode(_cursor: Cursor, _columns: IntArray): EpisodeEntity {
        // Slots follow episodeColumns, not the INSERT column list. thumbnailUrl is slot 24 here
        // but the 22nd value bound by the adapters.
        val _item = EpisodeEntity()
        _item.id = _cursor.getString(_columns[0])
        // userId and playlistId keep NULL as null. The other numeric columns are read directly.
        if (_cursor.isNull(_columns[1])) {
            _item.userId = null
        } else {
            _item.userId = _cursor.getLong(_columns[1])
        }
        if (_cursor.isNull(_columns[2])) {
            _item.playlistId = null
        } else {
            _item.playlistId = _cursor.getLong(_columns[2])
        }
        _item.serieId = _cursor.getString(_columns[3])
        _item.episodeNum = _cursor.getInt(_columns[4])
        _item.title = _cursor.getString(_columns[5])
        _item.season = _cursor.getInt(_columns[6])
        _item.containerExtension = _cursor.getString(_columns[7])
        _item.durationSecs = _cursor.getInt(_columns[8])
        _item.duration = _cursor.getString(_columns[9])
        _item.videoCodec = _cursor.getString(_columns[10])
        _item.videoWidth = _cursor.getInt(_columns[11])
        _item.videoHeight = _cursor.getInt(_columns[12])
        _item.videoFrameRate = _cursor.getString(_columns[13])
        _item.audioCodec = _cursor.getString(_columns[14])
        _item.audioChannels = _cursor.getInt(_columns[15])
        _item.audioLanguage = _cursor.getString(_columns[16])
        _item.audioBitrate = _cursor.getInt(_columns[17])
        _item.bitrate = _cursor.getInt(_columns[18])
        _item.added = _cursor.getString(_columns[19])
        _item.directSource = _cursor.getString(_columns[20])
        // Progress and duration are read as Long, the same width they are bound with.
        _item.episodeProgress = _cursor.getLong(_columns[21])
        _item.episodeDuration = _cursor.getLong(_columns[22])
        // Any non-zero isWatched reads as true, matching the 1 or 0 the adapters write.
        _item.isWatched = _cursor.getInt(_columns[23]) != 0
        _item.thumbnailUrl = _cursor.getString(_columns[24])
        return _item
    }

    /**
     * Compiles a fresh statement on each call instead of a shared one and runs it inside
     * inTransaction. The statement is closed in finally even when execution throws. Only episodes
     * of this user, playlist and serie_id are deleted.
     */
    override fun deleteBySerie(userId: Long, playlistId: Long, serieId: String) {
        __db.inTransaction {
            val stmt = __db.compileStatement("DELETE FROM episodes WHERE userId = ? AND playlistId = ? AND serie_id = ?")
            try {
                // bindAll binds userId and playlistId as integers and serieId as text, at
                // positions 1 to 3 in SQL order.
                stmt.bindAll(arrayOf<Any?>(userId, playlistId, serieId))
                stmt.executeUpdateDelete()
            } finally {
                stmt.close()
            }
        }
    }
}
