/*
 * Maps the series table to SerieEntity objects. Writes go through serieValues, which fills in
 * defaults, and reads go through readSeries, which copies cursor columns back into entities. The
 * update and delete adapters find a row by id, userId and playlistId together. Most queries use
 * the private list and count helpers, which build a SELECT from a WHERE fragment and bound
 * arguments. The sync methods read ids and dateAjout values and delete by id in batches.
 */
package com.albevo.wave_iptv.dao

import android.database.Cursor
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import androidx.sqlite.db.SupportSQLiteStatement
import com.albevo.wave_iptv.SerieDao
import com.albevo.wave_iptv.SerieEntity
import app.ui.SerieSnapshot

/**
 * This column order fixes the placeholder order of both the insert and the update, so serieValues
 * must return its 18 values in the same order.
 */
private const val SERIE_COLUMNS = "`id`,`userId`,`playlistId`,`nom`,`logoUrl`,`groupe`,`description`,`note`,`backdropUrl`,`trailerUrl`,`dateAjout`,`category_id`,`group_order`,`genres`,`dateSortie`,`acteurs`,`realisateur`,`groupId`"

/** The series row of an entity, in SERIE_COLUMNS order. */
private fun serieValues(s: SerieEntity): Array<Any?> = arrayOf(s.seriesId, s.userId, s.playlistId ?: 0L, s.title,
    s.posterUrl ?: s.logoUrl, s.group ?: "Autres", s.description, s.rating, s.backdropUrl, s.trailerUrl,
    if (s.createdAt != 0L) s.createdAt else System.currentTimeMillis(), s.categoryId, s.groupOrder, s.genre,
    s.releaseDate, s.cast, s.director, s.groupId)

/** Reads every row of a series cursor (SELECT * or s.*). */
fun readSeries(cursor: Cursor): ArrayList<SerieEntity> {
    val id = cursor.col("id"); val userId = cursor.col("userId"); val playlistId = cursor.col("playlistId")
    val nom = cursor.col("nom"); val logoUrl = cursor.col("logoUrl"); val groupe = cursor.col("groupe")
    val description = cursor.col("description"); val note = cursor.col("note"); val backdropUrl = cursor.col("backdropUrl")
    val trailerUrl = cursor.col("trailerUrl"); val dateAjout = cursor.col("dateAjout"); val categoryId = cursor.col("category_id")
    val groupOrder = cursor.col("group_order"); val genres = cursor.col("genres"); val dateSortie = cursor.col("dateSortie")
    val acteurs = cursor.col("acteurs"); val realisateur = cursor.col("realisateur"); val groupId = cursor.col("groupId")
    val result = ArrayList<SerieEntity>(cursor.count)
    while (cursor.moveToNext()) {
        val s = SerieEntity()
        s.seriesId = cursor.getInt(id); s.userId = cursor.getLong(userId); s.playlistId = cursor.getLong(playlistId)
        // The logoUrl column fills both posterUrl and logoUrl. This mirrors serieValues, which
        // writes posterUrl and falls back to logoUrl, so a series saved with only logoUrl reads
        // back with both fields set to it.
        s.title = cursor.getString(nom); s.posterUrl = cursor.getString(logoUrl); s.logoUrl = s.posterUrl
        s.group = cursor.getString(groupe); s.description = cursor.getString(description); s.rating = cursor.getString(note)
        s.backdropUrl = cursor.getString(backdropUrl); s.trailerUrl = cursor.getString(trailerUrl)
        s.createdAt = cursor.getLong(dateAjout); s.categoryId = cursor.getString(categoryId); s.groupOrder = cursor.getInt(groupOrder)
        s.genre = cursor.getString(genres); s.releaseDate = cursor.getString(dateSortie); s.cast = cursor.getString(acteurs)
        // The isNull check keeps a missing groupId as null instead of a number.
        s.director = cursor.getString(realisateur); s.groupId = if (cursor.isNull(groupId)) null else cursor.getLong(groupId)
        result.add(s)
    }
    return result
}

/**
 * Series of the playlists, table series, keyed by (id, userId, playlistId). Where a method takes a
 * playlist and a "group", the group is the owning profile (userId), except in
 * findByPlaylistAndGroup.
 */
class SerieDao_Impl(private val __db: RoomDatabase) : SerieDao {
  /**
   * Row values come from serieValues: a null playlistId is stored as 0, a null group as "Autres",
   * and a createdAt of 0 as the current time in milliseconds. OR REPLACE overwrites a row that
   * clashes on a unique key.
   */
  private val __insertionAdapterOfSerieEntity: EntityInsertionAdapter<SerieEntity> =
      __db.insertionAdapter("INSERT OR REPLACE INTO `series` ($SERIE_COLUMNS) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)") { serieValues(it) }
  private val __updateAdapterOfSerieEntity: EntityDeletionOrUpdateAdapter<SerieEntity> = object : EntityDeletionOrUpdateAdapter<SerieEntity>(__db) {
    // Builds "`id` = ?,`userId` = ?,…" from the 18 columns, then appends the three key
    // placeholders, for 21 parameters in all.
    override fun createQuery(): String = "UPDATE OR ABORT `series` SET " + SERIE_COLUMNS.split(",").joinToString(",") { "$it = ?" } +
        " WHERE `id` = ? AND `userId` = ? AND `playlistId` = ?"
    // The key is bound from the entity's own fields after its 18 values, so id, userId and
    // playlistId are set to the values they already have. A null playlistId matches the 0 the
    // insert stored.
    override fun bind(statement: SupportSQLiteStatement, entity: SerieEntity) =
        statement.bindAll(arrayOf(*serieValues(entity), entity.seriesId, entity.userId, entity.playlistId ?: 0L))
  }
  private val __deleteAdapterOfSerieEntity: EntityDeletionOrUpdateAdapter<SerieEntity> = object : EntityDeletionOrUpdateAdapter<SerieEntity>(__db) {
    override fun createQuery(): String = "DELETE FROM `series` WHERE `id` = ? AND `userId` = ? AND `playlistId` = ?"
    override fun bind(statement: SupportSQLiteStatement, entity: SerieEntity) =
        statement.bindAll(arrayOf(entity.seriesId, entity.userId, entity.playlistId ?: 0L))
  }
  /**
   * Matches by name alone, across all users and playlists.
   */
  private val __preparedStmtOfDeleteByName: SharedSQLiteStatement = __db.sharedStatement("DELETE FROM series WHERE nom = ?")

  /**
   * where is pasted into the SQL and must hold one placeholder for each element of args, in the
   * same order.
   */
  private fun list(where: String, vararg args: Any?): ArrayList<SerieEntity> =
      __db.runQuery("SELECT * FROM series WHERE $where", *args) { readSeries(it) }

  private fun count(where: String, vararg args: Any?): Int =
      __db.runQuery("SELECT COUNT(*) FROM series WHERE $where", *args) { firstInt(it) }

  override fun findById(seriesId: Int): SerieEntity? = list("id = ? LIMIT 1", seriesId).firstOrNull()

  /**
   * ORDER BY nom without a collation is case-sensitive, so "Zed" sorts before "alpha".
   */
  override fun findByPlaylistRange(playlistId: Long, limit: Long, offset: Long): ArrayList<SerieEntity> =
      list("playlistId = ? ORDER BY group_order, nom LIMIT ? OFFSET ?", playlistId, limit, offset)

  /**
   * query goes straight into LIKE, so the caller supplies any % or _ wildcards: "dr%" finds names
   * starting with dr. By default SQLite's LIKE ignores case for ASCII letters.
   */
  override fun findBySearch(query: String, playlistId: Long, limit: Int, offset: Long): ArrayList<SerieEntity> =
      list("playlistId = ? AND nom LIKE ? ORDER BY nom LIMIT ? OFFSET ?", playlistId, query, limit, offset)

  override fun deleteByName(seriesName: String) {
    __db.runStatement(__preparedStmtOfDeleteByName, seriesName)
  }

  /**
   * NOCASE sorts "alpha" before "Beta", unlike the plain ORDER BY nom used elsewhere.
   */
  override fun findAllSorted(playlistId: Long, group: Long): ArrayList<SerieEntity> =
      list("playlistId = ? AND userId = ? ORDER BY nom COLLATE NOCASE", playlistId, group)

  /**
   * Counts the rows for this playlist and user; countByPlaylistKey, countFiltered and countWithin
   * run the same query.
   */
  override fun countByPlaylist(playlistId: Long, group: Long, unused: Long): Int =
      count("playlistId = ? AND userId = ?", playlistId, group)

  /**
   * Delegates to findBySearch, as findByTitleFilter and findByTitlePage do.
   */
  override fun findPageByTitle(query: String, playlistId: Long, limit: Int, offset: Long): ArrayList<SerieEntity> =
      findBySearch(query, playlistId, limit, offset)

  /**
   * Arguments are bound as playlistId, limit, offset, which is not the parameter order.
   */
  override fun findByCategoryRange(limit: Int, playlistId: Long, offset: Long): ArrayList<SerieEntity> =
      list("playlistId = ? ORDER BY category_id, group_order, nom LIMIT ? OFFSET ?", playlistId, limit, offset)

  /**
   * Newest dateAjout first: with a limit of 10 this returns the ten series added most recently.
   */
  override fun findRecent(playlistId: Long, limit: Long): ArrayList<SerieEntity> =
      list("playlistId = ? ORDER BY dateAjout DESC LIMIT ?", playlistId, limit)

  override fun insertSerie(serie: SerieEntity) {
    __db.inTransaction { __insertionAdapterOfSerieEntity.insert(serie) }
  }

  /**
   * Not limited to a playlist or user, so it returns the category's series from every playlist.
   */
  override fun findByCategory(category: String): ArrayList<SerieEntity> = list("category_id = ? ORDER BY nom", category)

  override fun updateSerie(serie: SerieEntity) {
    // handle runs the UPDATE for the entity; if no row has a matching key, nothing changes.
    __db.inTransaction { __updateAdapterOfSerieEntity.handle(serie) }
  }

  override fun deleteSerie(serie: SerieEntity) {
    __db.inTransaction { __deleteAdapterOfSerieEntity.handle(serie) }
  }

  override fun countByPlaylistKey(playlistId: Long, group: Long): Int = count("playlistId = ? AND userId = ?", playlistId, group)

  override fun insertAll(series: List<*>) {
    // Every element must be a SerieEntity, because the cast is unchecked and a wrong element only
    // fails when the adapter binds it.
    @Suppress("UNCHECKED_CAST")
    __db.inTransaction { __insertionAdapterOfSerieEntity.insert(series as List<SerieEntity>) }
  }

  override fun findByIdsIn(playlistId: Long, group: Long, ids: ArrayList<*>): ArrayList<SerieEntity> {
    // An empty id list returns an empty list without touching the database.
    if (ids.isEmpty()) return ArrayList()
    // One placeholder per id: ids 3, 7 and 9 give "id IN (?,?,?)", bound after playlistId and
    // group.
    val marks = ids.joinToString(",") { "?" }
    return list("playlistId = ? AND userId = ? AND id IN ($marks)", playlistId, group, *ids.toTypedArray())
  }

  override fun countFiltered(playlistId: Long, group: Long): Int = count("playlistId = ? AND userId = ?", playlistId, group)

  override fun updateAllForPlaylist(seriesEntities: List<*>, playlistId: Long, group: Long) {
    __db.inTransaction {
      for (item in seriesEntities) {
        val serie = item as SerieEntity
        // The entities are changed in place before the update, and the WHERE clause then uses
        // these new values. So only rows already stored under this playlist and user are updated,
        // and an entity whose row sits under another playlist matches nothing.
        serie.playlistId = playlistId
        serie.userId = group
        __updateAdapterOfSerieEntity.handle(serie)
      }
    }
  }

  /**
   * The offset sent to SQL is offset + page × limit: with limit 20, offset 5 and page 3, the query
   * skips 65 rows.
   */
  override fun findPage(playlistId: Long, group: Long, limit: Long, offset: Int, page: Int): ArrayList<SerieEntity> =
      list("playlistId = ? AND userId = ? ORDER BY group_order, nom LIMIT ? OFFSET ?", playlistId, group, limit, offset.toLong() + page.toLong() * limit)

  /**
   * The join matches all three key columns, since the same series id can exist under other users
   * or playlists. Results are ordered by the favourite's addedDate, newest first.
   */
  override fun findFavorites(playlistId: Long, group: Long): ArrayList<SerieEntity> =
      __db.runQuery("SELECT s.* FROM series s INNER JOIN serie_favorites f ON s.id = f.serieId AND s.userId = f.userId AND s.playlistId = f.playlistId WHERE s.playlistId = ? AND s.userId = ? ORDER BY f.addedDate DESC", playlistId, group) { readSeries(it) }

  override fun findByTitleFilter(query: String, playlistId: Long, limit: Int, offset: Long): ArrayList<SerieEntity> =
      findBySearch(query, playlistId, limit, offset)

  override fun findByPlaylist(playlistId: Long, group: Long): ArrayList<SerieEntity> =
      list("playlistId = ? AND userId = ? ORDER BY group_order, nom", playlistId, group)

  /**
   * Counts every row in the table, across all users and playlists.
   */
  override fun getCount(): Int = __db.runQuery("SELECT COUNT(*) FROM series") { firstInt(it) }

  /**
   * True when any row has exactly this name, in any playlist and for any user.
   */
  override fun existsByName(name: String): Boolean = count("nom = ?", name) > 0

  override fun countUnwatched(playlistId: Long, group: Long): Int = count("playlistId = ? AND userId = ? AND isWatched = 0", playlistId, group)

  override fun findAllByPlaylist(playlistId: Long, group: Long): ArrayList<SerieEntity> = findByPlaylist(playlistId, group)

  override fun countWithin(playlistId: Long, group: Long): Int = count("playlistId = ? AND userId = ?", playlistId, group)

  override fun findByTitlePage(query: String, playlistId: Long, limit: Int, offset: Long): ArrayList<SerieEntity> =
      findBySearch(query, playlistId, limit, offset)

  /** The series with this id in the user's playlist (pos = id, playlistId = userId, globalPos = playlistId). */
  override fun findOneInRange(pos: Int, playlistId: Long, globalPos: Long): SerieEntity? =
      list("id = ? AND userId = ? AND playlistId = ? LIMIT 1", pos, playlistId, globalPos).firstOrNull()

  /**
   * Here the second argument filters groupId, not userId, so the result can mix users of the
   * playlist.
   */
  override fun findByPlaylistAndGroup(playlistId: Long, group: Long): ArrayList<SerieEntity> =
      list("playlistId = ? AND groupId = ? ORDER BY group_order, nom", playlistId, group)

  /**
   * pattern is bound twice, once for nom and once for description, so a series matches on either.
   */
  override fun findSeries(pattern: String, userId: Long, limit: Int, playlistId: Long): ArrayList<SerieEntity> =
      list("userId = ? AND playlistId = ? AND (nom LIKE ? OR description LIKE ?) ORDER BY nom LIMIT ?", userId, playlistId, pattern, pattern, limit)

  override fun findSeriesByTitle(pattern: String, userId: Long, limit: Int, playlistId: Long): ArrayList<SerieEntity> =
      list("userId = ? AND playlistId = ? AND nom LIKE ? ORDER BY nom LIMIT ?", userId, playlistId, pattern, limit)

  override fun findSeriesByDescription(pattern: String, userId: Long, limit: Int, playlistId: Long): ArrayList<SerieEntity> =
      list("userId = ? AND playlistId = ? AND description LIKE ? ORDER BY nom LIMIT ?", userId, playlistId, pattern, limit)

  // Films browser (FilmsActivity)
  override fun getSeriesByGroupPage(userId: Long, playlistId: Long, groupId: Long, limit: Int, offset: Int): ArrayList<SerieEntity> =
      list("userId = ? AND playlistId = ? AND groupId = ? ORDER BY group_order, nom LIMIT ? OFFSET ?", userId, playlistId, groupId, limit, offset)

  /**
   * Counts the rows that getSeriesByGroupPage pages through, using the same three filters.
   */
  override fun countSeriesByGroup(userId: Long, playlistId: Long, groupId: Long): Int =
      count("userId = ? AND playlistId = ? AND groupId = ?", userId, playlistId, groupId)

  override fun getRemoteIds(userId: Long, playlistId: Long): ArrayList<Int> =
      __db.runQuery("SELECT id FROM series WHERE userId = ? AND playlistId = ?", userId, playlistId) { c ->
        val ids = ArrayList<Int>(c.count)
        while (c.moveToNext()) ids.add(c.getInt(0))
        ids
      }

  override fun deleteByRemoteIds(userId: Long, playlistId: Long, ids: List<Int>) {
    __db.inTransaction {
      // Each chunk holds at most 900 ids, so one statement binds at most 902 parameters. For
      // example, 2,000 ids run as three DELETEs of 900, 900 and 200, all inside one inTransaction
      // call.
      for (chunk in ids.chunked(900)) {
        __db.compileStatement("DELETE FROM series WHERE userId = ? AND playlistId = ? AND id IN (" + chunk.joinToString(",") { "?" } + ")").use { stmt ->
          stmt.bindLong(1, userId)
          stmt.bindLong(2, playlistId)
          // Ids start at parameter 3, after userId and playlistId.
          chunk.forEachIndexed { i, id -> stmt.bindLong(3 + i, id.toLong()) }
          stmt.executeUpdateDelete()
        }
      }
    }
  }

  /**
   * CAST(id AS TEXT) hands the id over as a string, read with getString, and dateAjout is read as
   * a long, giving one snapshot per row of the user's playlist.
   */
  override fun getUserStates(userId: Long, playlistId: Long): ArrayList<SerieSnapshot> =
      __db.runQuery("SELECT CAST(id AS TEXT), dateAjout FROM series WHERE userId = ? AND playlistId = ?", userId, playlistId) { c ->
        val result = ArrayList<SerieSnapshot>(c.count)
        while (c.moveToNext()) result.add(SerieSnapshot(c.getString(0), c.getLong(1)))
        result
      }
}
