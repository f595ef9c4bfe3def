/*
 * Stores, reads and clears per-episode playback positions in episode_progress, keyed by user,
 * playlist and episode. Saves go through one INSERT OR REPLACE adapter. The two held statements
 * get their arguments in the order of their placeholders. Reads map each row through read, which
 * looks columns up by name.
 */
package com.albevo.wave_iptv.dao

import android.database.Cursor
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import com.albevo.wave_iptv.entity.EpisodeProgressEntity

/**
 * Playback position of episodes per user and playlist, table episode_progress.
 */
class EpisodeProgressDao_Impl(private val __db: RoomDatabase) : EpisodeProgressDao {
  /**
   * Under SQLite's INSERT OR REPLACE, a row that clashes on the table's unique key is deleted
   * before the new one goes in, so saving the same episode twice overwrites instead of failing.
   */
  private val __insertionAdapterOfEpisodeProgressEntity: EntityInsertionAdapter<EpisodeProgressEntity> =
      __db.insertionAdapter("INSERT OR REPLACE INTO `episode_progress` (`userId`,`playlistId`,`episodeId`,`serieId`,`progress`,`duration`,`isWatched`,`lastWatchedDate`) VALUES (?,?,?,?,?,?,?,?)") {
        // The array must follow the column list above one for one; swapping two entries writes
        // each value into the other's column.
        arrayOf(it.userId, it.playlistId, it.episodeId, it.serieId, it.progress, it.duration, it.isWatched, it.lastWatchedDate)
      }
  private val __preparedStmtOfDeleteEpisodeProgressByUser: SharedSQLiteStatement = __db.sharedStatement("DELETE FROM episode_progress WHERE userId = ?")
  /**
   * Only progress and isWatched are zeroed, while duration, serieId and lastWatchedDate stay as
   * they were; when no row matches, nothing is created.
   */
  private val __preparedStmtOfResetEpisodeProgress: SharedSQLiteStatement = __db.sharedStatement("UPDATE episode_progress SET progress = 0, isWatched = 0 WHERE userId = ? AND playlistId = ? AND episodeId = ?")

  override fun deleteEpisodeProgressByUser(userId: Long) {
    __db.runStatement(__preparedStmtOfDeleteEpisodeProgressByUser, userId)
  }

  override fun getEpisodeProgress(userId: Long, playlistId: Long, id: String): EpisodeProgressEntity? =
      __db.runQuery("SELECT * FROM episode_progress WHERE userId = ? AND playlistId = ? AND episodeId = ?", userId, playlistId, id) {
        // With no matching row the result is null; if several rows matched, only the first is
        // read.
        if (it.moveToFirst()) read(it) else null
      }

  override fun saveEpisodeProgress(episodeProgressEntity: EpisodeProgressEntity) {
    __db.inTransaction { __insertionAdapterOfEpisodeProgressEntity.insert(episodeProgressEntity) }
  }

  override fun resetEpisodeProgress(userId: Long, playlistId: Long, id: String) {
    __db.runStatement(__preparedStmtOfResetEpisodeProgress, userId, playlistId, id)
  }

  /** The progress of every episode of one series. */
  override fun getEpisodeProgressList(userId: Long, playlistId: Long, id: String): ArrayList<EpisodeProgressEntity> =
      __db.runQuery("SELECT * FROM episode_progress WHERE userId = ? AND playlistId = ? AND serieId = ?", userId, playlistId, id) {
        // The query filters on serieId, so id is a series id here, and with no ORDER BY the rows
        // come in whatever order SQLite returns them; no match gives an empty list.
        val result = ArrayList<EpisodeProgressEntity>(it.count)
        while (it.moveToNext()) result.add(read(it))
        result
      }

  private fun read(cursor: Cursor): EpisodeProgressEntity {
    val item = EpisodeProgressEntity()
    item.userId = cursor.getLong(cursor.col("userId"))
    item.playlistId = cursor.getLong(cursor.col("playlistId"))
    item.episodeId = cursor.getString(cursor.col("episodeId"))
    item.serieId = cursor.getString(cursor.col("serieId"))
    item.progress = cursor.getLong(cursor.col("progress"))
    item.duration = cursor.getLong(cursor.col("duration"))
    // Any non-zero integer reads as true, so a stored 2 still counts as watched.
    item.isWatched = cursor.getInt(cursor.col("isWatched")) != 0
    item.lastWatchedDate = cursor.dateAt(cursor.col("lastWatchedDate"))
    return item
  }
}
