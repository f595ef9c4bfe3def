/*
 * Records, lists and removes a user's favourite films per playlist in movie_favorites. Saving goes
 * through an INSERT OR REPLACE adapter, and the two deletes run held statements bound in
 * placeholder order. The id and entry lists read movie_favorites alone, but the film lists join it
 * with films. An id whose film row is gone therefore appears in the first two lists but not in the
 * film lists.
 */
package com.albevo.wave_iptv.dao

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import app.dao.AppSqlStatement
import app.data.readFilms
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.entity.MovieFavoriteEntity

/**
 * Favourite films of a user in a playlist, table movie_favorites.
 */
class MovieFavoriteDao_Impl(private val __db: RoomDatabase) : MovieFavoriteDao {
  private val __insertionAdapterOfMovieFavoriteEntity: EntityInsertionAdapter<MovieFavoriteEntity> =
      __db.insertionAdapter("INSERT OR REPLACE INTO `movie_favorites` (`userId`,`playlistId`,`movieId`,`addedDate`) VALUES (?,?,?,?)") {
        arrayOf(it.userId, it.playlistId, it.movieId, it.addedDate)
      }
  private val __preparedStmtOfRemoveFavoriteMovie: SharedSQLiteStatement = AppSqlStatement(__db, 8)
  private val __preparedStmtOfDeleteFavoriteMoviesByUser: SharedSQLiteStatement = AppSqlStatement(__db, 9)

  override fun saveFavoriteMovie(movieFavoriteEntity: MovieFavoriteEntity) {
    __db.inTransaction { __insertionAdapterOfMovieFavoriteEntity.insert(movieFavoriteEntity) }
  }

  override fun deleteFavoriteMoviesByUser(userId: Long, playlistId: Long) {
    // Both userId and playlistId are bound, so this call works on one playlist of the user, not
    // the user as a whole.
    __db.runStatement(__preparedStmtOfDeleteFavoriteMoviesByUser, userId, playlistId)
  }

  override fun removeFavoriteMovie(id: Int, userId: Long, playlistId: Long) {
    // Bound as userId, playlistId, then id, although the caller passes id first.
    __db.runStatement(__preparedStmtOfRemoveFavoriteMovie, userId, playlistId, id)
  }

  /**
   * COUNT(*) > 0 yields one row holding 0 or 1; the fallback to false covers a null from
   * firstBoolean.
   */
  override fun isFavoriteMovie(id: Int, userId: Long, playlistId: Long): Boolean =
      __db.runQuery("SELECT COUNT(*) > 0 FROM movie_favorites WHERE userId = ? AND playlistId = ? AND movieId = ?", userId, playlistId, id) { firstBoolean(it) ?: false }

  /**
   * Newest favourite first, and no match gives an empty list.
   */
  override fun getFavoriteMovieIds(userId: Long, playlistId: Long): ArrayList<Int> =
      __db.runQuery("SELECT movieId FROM movie_favorites WHERE userId = ? AND playlistId = ? ORDER BY addedDate DESC", userId, playlistId) {
        val _result = ArrayList<Int>(it.count)
        while (it.moveToNext()) _result.add(it.getInt(0))
        _result
      }

  /** The favourite films that still exist in the playlist, by name. */
  override fun getFavoriteMovies(userId: Long, playlistId: Long): ArrayList<FilmEntity> =
      favourites(userId, playlistId, "f.nom COLLATE NOCASE ASC")

  /** The favourite films, most recently added first. */
  override fun getRecentFavoriteMovies(userId: Long, playlistId: Long): ArrayList<FilmEntity> =
      favourites(userId, playlistId, "mf.addedDate DESC")

  /**
   * order is appended verbatim after ORDER BY, so it must be a complete SQL ordering term. The
   * join needs id, userId and playlistId to match together, so a film with the same id in another
   * playlist is not picked up.
   */
  private fun favourites(userId: Long, playlistId: Long, order: String): ArrayList<FilmEntity> =
      __db.runQuery("SELECT f.* FROM films f INNER JOIN movie_favorites mf ON f.id = mf.movieId AND f.userId = mf.userId AND f.playlistId = mf.playlistId WHERE mf.userId = ? AND mf.playlistId = ? ORDER BY " + order, userId, playlistId) { readFilms(it) }

  override fun getFavoriteMovieEntries(userId: Long, playlistId: Long): ArrayList<MovieFavoriteEntity> =
      __db.runQuery("SELECT userId, playlistId, movieId, addedDate FROM movie_favorites WHERE userId = ? AND playlistId = ? ORDER BY addedDate DESC", userId, playlistId) {
        val _result = ArrayList<MovieFavoriteEntity>(it.count)
        // The constructor takes the first three selected columns in SELECT order. Inside apply, it
        // still names the cursor, so dateAt(3) reads the fourth column, addedDate.
        while (it.moveToNext()) _result.add(MovieFavoriteEntity(it.getLong(0), it.getLong(1), it.getInt(2)).apply { addedDate = it.dateAt(3) })
        _result
      }
}
