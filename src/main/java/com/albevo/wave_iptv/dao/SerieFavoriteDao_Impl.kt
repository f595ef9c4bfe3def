/*
 * Keeps one row per favourite series of a user and playlist, with the time it was added, and reads
 * favourites back as ids, raw entries or full series rows. The full-row queries join series to
 * serie_favorites on id, userId and playlistId, so a favourite comes back only while its series
 * row exists. Removal and per-user clearing run shared statements through runStatement.
 */
package com.albevo.wave_iptv.dao

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import app.dao.AppSqlStatement
import com.albevo.wave_iptv.SerieEntity
import com.albevo.wave_iptv.entity.SerieFavoriteEntity

/**
 * Favourite series of a user in a playlist, table serie_favorites.
 */
class SerieFavoriteDao_Impl(private val __db: RoomDatabase) : SerieFavoriteDao {
  /**
   * OR REPLACE lets adding a favourite again overwrite the existing row, addedDate included, when
   * it clashes on a unique key.
   */
  private val __insertionAdapterOfSerieFavoriteEntity: EntityInsertionAdapter<SerieFavoriteEntity> =
      __db.insertionAdapter("INSERT OR REPLACE INTO `serie_favorites` (`userId`,`playlistId`,`serieId`,`addedDate`) VALUES (?,?,?,?)") {
        arrayOf(it.userId, it.playlistId, it.serieId, it.addedDate)
      }
  private val __preparedStmtOfRemoveFavoriteSerie: SharedSQLiteStatement = AppSqlStatement(__db, 27)
  private val __preparedStmtOfDeleteFavoriteSeriesByUser: SharedSQLiteStatement = AppSqlStatement(__db, 28)

  override fun saveFavoriteSerie(serieFavoriteEntity: SerieFavoriteEntity) {
    __db.inTransaction { __insertionAdapterOfSerieFavoriteEntity.insert(serieFavoriteEntity) }
  }

  override fun deleteFavoriteSeriesByUser(userId: Long, playlistId: Long) {
    __db.runStatement(__preparedStmtOfDeleteFavoriteSeriesByUser, userId, playlistId)
  }

  override fun removeFavoriteSerie(id: Int, userId: Long, playlistId: Long) {
    // Binds userId, playlistId and id in that order, which is not the parameter order.
    __db.runStatement(__preparedStmtOfRemoveFavoriteSerie, userId, playlistId, id)
  }

  /**
   * COUNT(*) > 0 yields 1 or 0, and a null result from firstBoolean is read as false.
   */
  override fun isFavoriteSerie(id: Int, userId: Long, playlistId: Long): Boolean =
      __db.runQuery("SELECT COUNT(*) > 0 FROM serie_favorites WHERE userId = ? AND playlistId = ? AND serieId = ?", userId, playlistId, id) { firstBoolean(it) ?: false }

  override fun getFavoriteSerieIds(userId: Long, playlistId: Long): ArrayList<Int> =
      __db.runQuery("SELECT serieId FROM serie_favorites WHERE userId = ? AND playlistId = ? ORDER BY addedDate DESC", userId, playlistId) {
        val _result = ArrayList<Int>(it.count)
        while (it.moveToNext()) _result.add(it.getInt(0))
        _result
      }

  /** The favourite series that still exist in the playlist, by name. */
  override fun getFavoriteSeries(userId: Long, playlistId: Long): ArrayList<SerieEntity> =
      favourites(userId, playlistId, "f.nom COLLATE NOCASE ASC")

  /** The favourite series, most recently added first. */
  override fun getFavoriteSeriesOrdered(userId: Long, playlistId: Long): ArrayList<SerieEntity> =
      favourites(userId, playlistId, "mf.addedDate DESC")

  /**
   * order is appended to the SQL unchanged; both callers pass fixed strings that use the aliases f
   * (series) and mf (serie_favorites).
   */
  private fun favourites(userId: Long, playlistId: Long, order: String): ArrayList<SerieEntity> =
      __db.runQuery("SELECT f.* FROM series f INNER JOIN serie_favorites mf ON f.id = mf.serieId AND f.userId = mf.userId AND f.playlistId = mf.playlistId WHERE mf.userId = ? AND mf.playlistId = ? ORDER BY " + order, userId, playlistId) { readSeries(it) }

  override fun getFavoriteSerieEntries(userId: Long, playlistId: Long): ArrayList<SerieFavoriteEntity> =
      __db.runQuery("SELECT userId, playlistId, serieId, addedDate FROM serie_favorites WHERE userId = ? AND playlistId = ? ORDER BY addedDate DESC", userId, playlistId) {
        val _result = ArrayList<SerieFavoriteEntity>(it.count)
        // Columns are read by position in the SELECT order: userId, playlistId, serieId, then
        // addedDate.
        while (it.moveToNext()) _result.add(SerieFavoriteEntity(it.getLong(0), it.getLong(1), it.getInt(2)).apply { addedDate = it.dateAt(3) })
        _result
      }
}
