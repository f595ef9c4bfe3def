/*
 * Keeps one playback position per user, playlist and film in film_progress. saveFilmProgress
 * overwrites through INSERT OR REPLACE, getFilmProgress maps the first matching row through read,
 * and the two deletes run held statements bound in placeholder order.
 */
package com.albevo.wave_iptv.dao

import android.database.Cursor
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import com.albevo.wave_iptv.entity.FilmProgressEntity

/**
 * Playback position of films per user and playlist, table film_progress.
 */
class FilmProgressDao_Impl(private val __db: RoomDatabase) : FilmProgressDao {
  private val __insertionAdapterOfFilmProgressEntity: EntityInsertionAdapter<FilmProgressEntity> =
      __db.insertionAdapter("INSERT OR REPLACE INTO `film_progress` (`userId`,`playlistId`,`filmId`,`progress`,`duration`,`isWatched`,`lastWatchedDate`) VALUES (?,?,?,?,?,?,?)") {
        arrayOf(it.userId, it.playlistId, it.filmId, it.progress, it.duration, it.isWatched, it.lastWatchedDate)
      }
  private val __preparedStmtOfDeleteFilmProgressByUser: SharedSQLiteStatement = __db.sharedStatement("DELETE FROM film_progress WHERE userId = ?")
  private val __preparedStmtOfDeleteFilmProgress: SharedSQLiteStatement = __db.sharedStatement("DELETE FROM film_progress WHERE userId = ? AND playlistId = ? AND filmId = ?")

  override fun saveFilmProgress(filmProgressEntity: FilmProgressEntity) {
    __db.inTransaction { __insertionAdapterOfFilmProgressEntity.insert(filmProgressEntity) }
  }

  override fun deleteFilmProgressByUser(userId: Long) {
    __db.runStatement(__preparedStmtOfDeleteFilmProgressByUser, userId)
  }

  /**
   * The caller passes id first, but it is bound last because the WHERE clause names userId and
   * playlistId before filmId.
   */
  override fun getFilmProgress(id: Int, userId: Long, playlistId: Long): FilmProgressEntity? =
      __db.runQuery("SELECT * FROM film_progress WHERE userId = ? AND playlistId = ? AND filmId = ?", userId, playlistId, id) {
        // No matching row gives null; with several, only the first is read.
        if (it.moveToFirst()) read(it) else null
      }

  /**
   * Unlike the episode reset, this removes the whole row, so a later getFilmProgress returns null
   * rather than a zero position.
   */
  override fun deleteFilmProgress(id: Int, userId: Long, playlistId: Long) {
    __db.runStatement(__preparedStmtOfDeleteFilmProgress, userId, playlistId, id)
  }

  private fun read(cursor: Cursor): FilmProgressEntity {
    val item = FilmProgressEntity()
    item.userId = cursor.getLong(cursor.col("userId"))
    item.playlistId = cursor.getLong(cursor.col("playlistId"))
    // filmId is read as an Int, matching the Int id that getFilmProgress and deleteFilmProgress
    // take.
    item.filmId = cursor.getInt(cursor.col("filmId"))
    item.progress = cursor.getLong(cursor.col("progress"))
    item.duration = cursor.getLong(cursor.col("duration"))
    // Any non-zero integer reads as true.
    item.isWatched = cursor.getInt(cursor.col("isWatched")) != 0
    item.lastWatchedDate = cursor.dateAt(cursor.col("lastWatchedDate"))
    return item
  }
}
