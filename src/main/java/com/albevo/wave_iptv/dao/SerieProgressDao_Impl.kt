/*
 * Stores how far a user has watched each series in a playlist: the last season and episode, a
 * watched flag and the last watch date. Rows are read and deleted by userId, playlistId and
 * serieId, and saving runs an INSERT OR REPLACE inside a transaction. deleteSerieProgressByUser
 * clears a user's rows in every playlist.
 */
package com.albevo.wave_iptv.dao

import android.database.Cursor
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import com.albevo.wave_iptv.entity.SerieProgressEntity

/**
 * Last season and episode watched of series per user and playlist, table serie_progress.
 */
class SerieProgressDao_Impl(private val __db: RoomDatabase) : SerieProgressDao {
  /**
   * OR REPLACE overwrites a row that clashes on a unique key instead of failing, so saving
   * progress again replaces the earlier values.
   */
  private val __insertionAdapterOfSerieProgressEntity: EntityInsertionAdapter<SerieProgressEntity> =
      __db.insertionAdapter("INSERT OR REPLACE INTO `serie_progress` (`userId`,`playlistId`,`serieId`,`lastSeasonWatched`,`lastEpisodeWatched`,`isWatched`,`lastWatchedDate`) VALUES (?,?,?,?,?,?,?)") {
        arrayOf(it.userId, it.playlistId, it.serieId, it.lastSeasonWatched, it.lastEpisodeWatched, it.isWatched, it.lastWatchedDate)
      }
  private val __preparedStmtOfDeleteSerieProgressByUser: SharedSQLiteStatement = __db.sharedStatement("DELETE FROM serie_progress WHERE userId = ?")
  private val __preparedStmtOfDeleteSerieProgress: SharedSQLiteStatement = __db.sharedStatement("DELETE FROM serie_progress WHERE userId = ? AND playlistId = ? AND serieId = ?")

  override fun saveSerieProgress(serieProgressEntity: SerieProgressEntity) {
    __db.inTransaction { __insertionAdapterOfSerieProgressEntity.insert(serieProgressEntity) }
  }

  override fun deleteSerieProgressByUser(userId: Long) {
    __db.runStatement(__preparedStmtOfDeleteSerieProgressByUser, userId)
  }

  override fun getSerieProgress(id: Int, userId: Long, playlistId: Long): SerieProgressEntity? =
      __db.runQuery("SELECT * FROM serie_progress WHERE userId = ? AND playlistId = ? AND serieId = ?", userId, playlistId, id) {
        // Only the first row is read; no row gives null, meaning no progress is recorded.
        if (it.moveToFirst()) read(it) else null
      }

  override fun deleteSerieProgress(id: Int, userId: Long, playlistId: Long) {
    // Arguments bind as userId, playlistId, id, which follows the placeholder order and not the
    // parameter order.
    __db.runStatement(__preparedStmtOfDeleteSerieProgress, userId, playlistId, id)
  }

  private fun read(cursor: Cursor): SerieProgressEntity {
    val item = SerieProgressEntity()
    item.userId = cursor.getLong(cursor.col("userId"))
    item.playlistId = cursor.getLong(cursor.col("playlistId"))
    item.serieId = cursor.getInt(cursor.col("serieId"))
    item.lastSeasonWatched = cursor.getInt(cursor.col("lastSeasonWatched"))
    item.lastEpisodeWatched = cursor.getInt(cursor.col("lastEpisodeWatched"))
    // isWatched is stored as an integer, and any nonzero value reads as true, so 1 and 2 both mean
    // watched.
    item.isWatched = cursor.getInt(cursor.col("isWatched")) != 0
    item.lastWatchedDate = cursor.dateAt(cursor.col("lastWatchedDate"))
    return item
  }
}
