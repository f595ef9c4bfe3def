/*
 * Stores and queries guide programmes per playlist through the DaoSupport helpers.
 * insertionAdapter binds each EPGEntity's values in column order, runStatement wraps a delete in
 * its own transaction, and runQuery binds arguments, hands the cursor to read and closes it. Every
 * query filters by playlistId and orders by start, which is compared as text. Order and time
 * windows therefore hold only as far as the stored strings sort in time order. The two deletes
 * take their SQL from PremiumKeyListener and receive arguments positionally, in the order passed
 * to runStatement.
 */
package com.albevo.wave_iptv.dao

import android.database.Cursor
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import app.ui.PremiumKeyListener
import com.albevo.wave_iptv.EPGDao
import com.albevo.wave_iptv.EPGEntity

/**
 * Programmes of the guide, table epg. A programme already stored (same playlist, channel, start
 * and stop) is replaced.
 */
class EPGDao_Impl(private val __db: RoomDatabase) : EPGDao {
  /**
   * nullif(?, 0) turns an id of 0 into NULL, so programmes whose id is 0 are not all written under
   * id 0. bindAll writes isEmpty as 1 or 0 and a null playlistId as NULL.
   */
  private val __insertionAdapterOfEPGEntity: EntityInsertionAdapter<EPGEntity> =
      __db.insertionAdapter("INSERT OR REPLACE INTO `epg` (`id`,`playlistId`,`channel`,`title`,`desc`,`start`,`stop`,`isEmpty`,`durationMinutes`,`startPosition`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)") {
        arrayOf(it.id, it.playlistId, it.channel, it.title, it.desc, it.start, it.stop, it.isEmpty, it.durationMinutes, it.startPosition)
      }
  /**
   * deleteOldEPGPrograms binds playlistId first and cutoff second, so this statement's
   * placeholders must take them in that order.
   */
  private val __preparedStmtOfDeleteOldEPGPrograms: SharedSQLiteStatement = PremiumKeyListener(__db, 9)
  private val __preparedStmtOfDeleteByPlaylist: SharedSQLiteStatement = PremiumKeyListener(__db, 11)

  override fun insertAll(programs: List<EPGEntity>) {
    // All programmes go in one transaction, so a failure part way leaves none of the batch stored.
    // An empty list commits without writing.
    __db.inTransaction { __insertionAdapterOfEPGEntity.insert(programs) }
  }

  /** Deletes the playlist's programmes that start before cutoff. */
  override fun deleteOldEPGPrograms(cutoff: String, playlistId: Long) {
    __db.runStatement(__preparedStmtOfDeleteOldEPGPrograms, playlistId, cutoff)
  }

  override fun deleteByPlaylist(playlistId: Long) {
    __db.runStatement(__preparedStmtOfDeleteByPlaylist, playlistId)
  }

  /** Programmes whose title or description matches the LIKE pattern, soonest first. */
  override fun findPrograms(limit: Int, pattern: String, playlistId: Long): ArrayList<EPGEntity> =
      __db.runQuery("SELECT * FROM epg WHERE playlistId = ? AND (title LIKE ? OR `desc` LIKE ?) ORDER BY start ASC LIMIT ?", playlistId, pattern, pattern, limit) { read(it) }

  /**
   * The pattern is used as given, so the caller supplies any % or _ wildcards. The limit is bound
   * last to fill LIMIT ?.
   */
  override fun findProgramsByTitle(limit: Int, pattern: String, playlistId: Long): ArrayList<EPGEntity> =
      __db.runQuery("SELECT * FROM epg WHERE playlistId = ? AND title LIKE ? ORDER BY start ASC LIMIT ?", playlistId, pattern, limit) { read(it) }

  override fun findProgramsByDescription(limit: Int, pattern: String, playlistId: Long): ArrayList<EPGEntity> =
      __db.runQuery("SELECT * FROM epg WHERE playlistId = ? AND `desc` LIKE ? ORDER BY start ASC LIMIT ?", playlistId, pattern, limit) { read(it) }

  /**
   * Builds one EPGEntity per row, looking each column up by name on every row. A NULL playlistId
   * stays null, and isEmpty is true for any non-zero value.
   */
  private fun read(cursor: Cursor): ArrayList<EPGEntity> {
    val result = ArrayList<EPGEntity>(cursor.count)
    while (cursor.moveToNext()) {
      val item = EPGEntity()
      item.id = cursor.getLong(cursor.col("id"))
      val playlistId = cursor.col("playlistId")
      item.playlistId = if (cursor.isNull(playlistId)) null else cursor.getLong(playlistId)
      item.channel = cursor.getString(cursor.col("channel"))
      item.title = cursor.getString(cursor.col("title"))
      item.desc = cursor.getString(cursor.col("desc"))
      item.start = cursor.getString(cursor.col("start"))
      item.stop = cursor.getString(cursor.col("stop"))
      item.isEmpty = cursor.getInt(cursor.col("isEmpty")) != 0
      item.durationMinutes = cursor.getInt(cursor.col("durationMinutes"))
      item.startPosition = cursor.getInt(cursor.col("startPosition"))
      result.add(item)
    }
    return result
  }

  override fun getProgramsForChannel(playlistId: Long, channel: String): ArrayList<EPGEntity> =
      __db.runQuery("SELECT * FROM epg WHERE playlistId = ? AND channel = ? ORDER BY start ASC", playlistId, channel) { read(it) }

  /**
   * A programme is current when start <= time < stop, compared as text. With start '08' and stop
   * '09', time '08' matches and '09' does not. Among overlapping programmes, the latest-starting
   * one is returned, and the result is null when none matches.
   */
  override fun getCurrentProgram(playlistId: Long, channel: String, time: String): EPGEntity? =
      __db.runQuery("SELECT * FROM epg WHERE playlistId = ? AND channel = ? AND start <= ? AND stop > ? ORDER BY start DESC LIMIT 1", playlistId, channel, time, time) { read(it).firstOrNull() }
}
