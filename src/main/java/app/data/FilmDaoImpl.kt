/*
 * Room data access for the films table, written by hand around shared helpers. One column list
 * drives the insert, the update and filmValues, and readFilms maps cursors back to FilmEntity, so
 * the four must agree on the fields. Most queries filter by user and playlist; the id lookups and
 * the total count do not. Bulk deletes split their values into batches inside one inTransaction
 * block. Single-column updates go through shared prepared statements.
 */
package app.data

import android.database.Cursor
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import androidx.sqlite.db.SupportSQLiteStatement
import app.ui.PremiumKeyListener
import com.albevo.wave_iptv.FilmDao
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.dao.bindAll
import com.albevo.wave_iptv.dao.col
import com.albevo.wave_iptv.dao.firstInt
import com.albevo.wave_iptv.dao.inTransaction
import com.albevo.wave_iptv.dao.runQuery
import com.albevo.wave_iptv.dao.runStatement
import androidx.room.util.appendPlaceholders
import app.ui.ProgramWindow

/**
 * This list is the single source for the insert's column names and the update's SET clause; it
 * must name the same fields in the same order as filmValues, and the insert needs one placeholder
 * per column.
 */
private const val FILM_COLUMNS = "`id`,`userId`,`playlistId`,`idGroupe`,`nom`,`urlStream`,`logoUrl`,`description`,`note`,`groupe`,`category_id`,`type`,`tvgId`,`qualite`,`langue`,`annee`,`backdropUrl`,`realisateur`,`acteurs`,`genres`,`duree`,`dateSortie`,`trailerUrl`,`dateAjout`,`extension`,`film_progress`,`film_duration`,`is_watched`,`group_order`,`groupId`"

/**
 * Values in column order; the update appends id, userId and playlistId after these, so its SET
 * binds these 30 and its WHERE binds the last three.
 */
private fun filmValues(f: FilmEntity): Array<Any?> = arrayOf(f.id, f.userId, f.playlistId, f.idGroupe, f.nom, f.urlStream,
    f.logoUrl, f.description, f.note, f.groupe, f.categoryId, f.type, f.tvgId, f.qualite, f.langue, f.annee, f.backdropUrl,
    f.realisateur, f.acteurs, f.genres, f.duree, f.dateSortie, f.trailerUrl, f.dateAjout, f.extension, f.filmProgress,
    f.filmDuration, f.isWatched, f.groupOrder, f.groupId)

/** Reads every row of a films cursor (SELECT * or f.*). */
fun readFilms(cursor: Cursor): ArrayList<FilmEntity> {
    // Indexes are resolved by name once, before iterating, so the column order of the query does
    // not matter and both SELECT * and f.* work.
    val id = cursor.col("id"); val userId = cursor.col("userId"); val playlistId = cursor.col("playlistId")
    val idGroupe = cursor.col("idGroupe"); val nom = cursor.col("nom"); val urlStream = cursor.col("urlStream")
    val logoUrl = cursor.col("logoUrl"); val description = cursor.col("description"); val note = cursor.col("note")
    val groupe = cursor.col("groupe"); val categoryId = cursor.col("category_id"); val type = cursor.col("type")
    val tvgId = cursor.col("tvgId"); val qualite = cursor.col("qualite"); val langue = cursor.col("langue")
    val annee = cursor.col("annee"); val backdropUrl = cursor.col("backdropUrl"); val realisateur = cursor.col("realisateur")
    val acteurs = cursor.col("acteurs"); val genres = cursor.col("genres"); val duree = cursor.col("duree")
    val dateSortie = cursor.col("dateSortie"); val trailerUrl = cursor.col("trailerUrl"); val dateAjout = cursor.col("dateAjout")
    val extension = cursor.col("extension"); val progress = cursor.col("film_progress"); val duration = cursor.col("film_duration")
    val watched = cursor.col("is_watched"); val groupOrder = cursor.col("group_order"); val groupId = cursor.col("groupId")
    // The list is presized to the row count, and the loop reads from the cursor's current position
    // onward, which for a fresh cursor is before the first row.
    val result = ArrayList<FilmEntity>(cursor.count)
    while (cursor.moveToNext()) {
        val f = FilmEntity()
        f.id = cursor.getInt(id); f.userId = cursor.getLong(userId); f.playlistId = cursor.getLong(playlistId)
        f.idGroupe = cursor.getInt(idGroupe); f.nom = cursor.getString(nom); f.urlStream = cursor.getString(urlStream)
        f.logoUrl = cursor.getString(logoUrl); f.description = cursor.getString(description); f.note = cursor.getString(note)
        f.groupe = cursor.getString(groupe); f.categoryId = cursor.getString(categoryId); f.type = cursor.getString(type)
        f.tvgId = cursor.getString(tvgId); f.qualite = cursor.getString(qualite); f.langue = cursor.getString(langue)
        // annee and groupId are the only nullable numbers: isNull keeps a SQL NULL as null instead
        // of reading it as a number.
        f.annee = if (cursor.isNull(annee)) null else cursor.getInt(annee)
        f.backdropUrl = cursor.getString(backdropUrl); f.realisateur = cursor.getString(realisateur)
        f.acteurs = cursor.getString(acteurs); f.genres = cursor.getString(genres); f.duree = cursor.getString(duree)
        f.dateSortie = cursor.getString(dateSortie); f.trailerUrl = cursor.getString(trailerUrl)
        f.dateAjout = cursor.getLong(dateAjout); f.extension = cursor.getString(extension)
        f.filmProgress = cursor.getLong(progress); f.filmDuration = cursor.getLong(duration)
        // is_watched is stored as an integer; any non-zero value reads as watched.
        f.isWatched = cursor.getInt(watched) != 0; f.groupOrder = cursor.getInt(groupOrder)
        f.groupId = if (cursor.isNull(groupId)) null else cursor.getLong(groupId)
        result.add(f)
    }
    return result
}

/**
 * Films of the playlists, table films.
 */
class FilmDaoImpl(private val __db: RoomDatabase) : FilmDao {
    /**
     * With INSERT OR REPLACE, a row that conflicts on a key is deleted and written again from the
     * entity, including its progress and watched columns, instead of failing.
     */
    private val __insertionAdapterOfFilmEntity: EntityInsertionAdapter<FilmEntity> = object : EntityInsertionAdapter<FilmEntity>(__db) {
        override fun createQuery(): String = "INSERT OR REPLACE INTO `films` ($FILM_COLUMNS) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        override fun bind(statement: SupportSQLiteStatement, entity: FilmEntity) = statement.bindAll(filmValues(entity))
    }
    private val __updateAdapterOfFilmEntity: EntityDeletionOrUpdateAdapter<FilmEntity> = object : EntityDeletionOrUpdateAdapter<FilmEntity>(__db) {
        // The SET clause is built from the same list, e.g. `id` = ?,`userId` = ?, and so on. The
        // key columns are in SET too, so they are rewritten with the entity's own values. OR ABORT
        // stops this statement on a constraint violation.
        override fun createQuery(): String = "UPDATE OR ABORT `films` SET " + FILM_COLUMNS.split(",").joinToString(",") { "$it = ?" } +
            " WHERE `id` = ? AND `userId` = ? AND `playlistId` = ?"
        override fun bind(statement: SupportSQLiteStatement, entity: FilmEntity) =
            statement.bindAll(arrayOf(*filmValues(entity), entity.id, entity.userId, entity.playlistId))
    }
    /**
     * Each shared statement is compiled once and reused by runStatement. The number passed picks
     * which statement the object supplies: the delete binds user and playlist, and the other three
     * bind a value, then the film id.
     */
    private val __preparedStmtOfDeleteByPlaylist: SharedSQLiteStatement = PremiumKeyListener(__db, 19)
    private val __preparedStmtOfUpdateProgress: SharedSQLiteStatement = PremiumKeyListener(__db, 20)
    private val __preparedStmtOfUpdateDuration: SharedSQLiteStatement = PremiumKeyListener(__db, 21)
    private val __preparedStmtOfMarkWatched: SharedSQLiteStatement = PremiumKeyListener(__db, 22)

    override fun insertAll(films: List<FilmEntity>) {
        __db.inTransaction { __insertionAdapterOfFilmEntity.insert(films) }
    }

    override fun insertFilm(film: FilmEntity) {
        __db.inTransaction { __insertionAdapterOfFilmEntity.insert(film) }
    }

    override fun updateFilm(film: FilmEntity) {
        // handle returns the number of rows updated, which is dropped here, so a film whose id,
        // userId and playlistId match no row changes nothing, without an error.
        __db.inTransaction { __updateAdapterOfFilmEntity.handle(film) }
    }

    /**
     * Looks up by id alone, across users and playlists; LIMIT 1 with firstOrNull gives null when
     * nothing matches.
     */
    override fun getFilmById(id: Int): FilmEntity? =
        __db.runQuery("SELECT * FROM films WHERE id = ? LIMIT 1", id) { readFilms(it).firstOrNull() }

    /**
     * Sorted by group_order, then by nom within the same order, so films follow their group
     * sequence.
     */
    override fun getFilms(userId: Long, playlistId: Long): List<FilmEntity> =
        __db.runQuery("SELECT * FROM films WHERE userId = ? AND playlistId = ? ORDER BY group_order, nom", userId, playlistId) { readFilms(it) }

    override fun getFilmIds(userId: Long, playlistId: Long): ArrayList<Int> =
        __db.runQuery("SELECT id FROM films WHERE userId = ? AND playlistId = ?", userId, playlistId) {
            val result = ArrayList<Int>(it.count)
            while (it.moveToNext()) result.add(it.getInt(0))
            result
        }

    /**
     * The CAST returns ids as text so they compare with stream ids held as strings;
     * deleteByStreamIds uses the same cast, e.g. id 42 matches "42".
     */
    override fun getStreamIds(userId: Long, playlistId: Long): ArrayList<String> =
        __db.runQuery("SELECT CAST(id AS TEXT) FROM films WHERE userId = ? AND playlistId = ?", userId, playlistId) {
            val result = ArrayList<String>(it.count)
            while (it.moveToNext()) result.add(it.getString(0))
            result
        }

    override fun deleteByStreamIds(userId: Long, playlistId: Long, streamIds: List<String>) {
        // An empty list returns before the transaction is opened. assertNotSuspendingTransaction
        // fails fast when this blocking call is made inside a coroutine transaction.
        if (streamIds.isEmpty()) return
        __db.assertNotSuspendingTransaction()
        __db.inTransaction {
            // 900 values plus userId and playlistId make 902 bound arguments per statement, within
            // SQLite's long-standing default cap of 999. For example, 2000 ids run as batches of
            // 900, 900 and 200.
            for (chunk in streamIds.chunked(900)) {
                val sql = StringBuilder("DELETE FROM films WHERE userId = ? AND playlistId = ? AND CAST(id AS TEXT) IN (")
                // appendPlaceholders writes one ? per value, joined by commas, e.g. 3 gives ?,?,?.
                appendPlaceholders(sql, chunk.size)
                sql.append(")")
                // A statement is compiled for each batch because the placeholder count changes,
                // and the last batch is usually shorter.
                val stmt = __db.compileStatement(sql.toString())
                stmt.bindAll(arrayOf<Any?>(userId, playlistId, *chunk.toTypedArray()))
                stmt.executeUpdateDelete()
            }
        }
    }

    /**
     * Like getFilmById, but it returns the row only if it also belongs to this user and playlist.
     */
    override fun findOneInRange(id: Int, userId: Long, playlistId: Long): FilmEntity? =
        __db.runQuery("SELECT * FROM films WHERE id = ? AND userId = ? AND playlistId = ? LIMIT 1", id, userId, playlistId) { readFilms(it).firstOrNull() }

    override fun updateProgress(id: Int, progress: Long) {
        __db.runStatement(__preparedStmtOfUpdateProgress, progress, id)
    }

    override fun updateDuration(id: Int, duration: Long) {
        __db.runStatement(__preparedStmtOfUpdateDuration, duration, id)
    }

    override fun markWatched(id: Int) {
        // The constant 1 is bound as the watched value, and readFilms reads any non-zero
        // is_watched as true.
        __db.runStatement(__preparedStmtOfMarkWatched, 1, id)
    }

    /**
     * EXISTS yields 0 or 1, so a non-zero first column means at least one film has that id, in any
     * user's playlist.
     */
    override fun exists(id: String): Boolean =
        __db.runQuery("SELECT EXISTS(SELECT 1 FROM films WHERE id = ?)", id) { firstInt(it) != 0 }

    /**
     * Unlike getFilmById, this keeps every match, across all users and playlists.
     */
    override fun findBy(id: String): ArrayList<FilmEntity> =
        __db.runQuery("SELECT * FROM films WHERE id = ?", id) { readFilms(it) }

    /**
     * Counts every film in the table, all users and playlists together.
     */
    override fun getCount(): Int = __db.runQuery("SELECT COUNT(*) FROM films") { firstInt(it) }

    override fun countByUserAndPlaylist(userId: Long, playlistId: Long): Int =
        __db.runQuery("SELECT COUNT(*) FROM films WHERE userId = ? AND playlistId = ?", userId, playlistId) { firstInt(it) }

    override fun deleteByPlaylist(userId: Long, playlistId: Long) {
        __db.runStatement(__preparedStmtOfDeleteByPlaylist, userId, playlistId)
    }

    /** Films whose name or description matches the LIKE pattern, by name. */
    override fun findFilms(pattern: String, userId: Long, limit: Int, playlistId: Long): ArrayList<FilmEntity> =
        search("(nom LIKE ? OR description LIKE ?)", pattern, userId, limit, playlistId, true)

    override fun findFilmsByTitle(pattern: String, userId: Long, limit: Int, playlistId: Long): ArrayList<FilmEntity> =
        search("nom LIKE ?", pattern, userId, limit, playlistId, false)

    override fun findFilmsByDescription(pattern: String, userId: Long, limit: Int, playlistId: Long): ArrayList<FilmEntity> =
        search("description LIKE ?", pattern, userId, limit, playlistId, false)

    private fun search(where: String, pattern: String, userId: Long, limit: Int, playlistId: Long, twice: Boolean): ArrayList<FilmEntity> {
        // The where fragment is one of three fixed strings from the callers above, while the
        // pattern is bound as an argument. Any % or _ wildcards in it come from the caller.
        // Results are sorted by name and capped by limit.
        val sql = "SELECT * FROM films WHERE userId = ? AND playlistId = ? AND $where ORDER BY nom ASC LIMIT ?"
        // twice binds the pattern once for nom and once for description, because the OR clause has
        // two placeholders; the bind order follows the SQL: user, playlist, pattern or patterns,
        // limit.
        return if (twice) __db.runQuery(sql, userId, playlistId, pattern, pattern, limit) { readFilms(it) }
        else __db.runQuery(sql, userId, playlistId, pattern, limit) { readFilms(it) }
    }

    // Films browser (FilmsActivity)
    override fun getFilmsByGroupPage(userId: Long, playlistId: Long, groupId: Long, limit: Int, offset: Int): ArrayList<FilmEntity> =
        __db.runQuery("SELECT * FROM films WHERE userId = ? AND playlistId = ? AND groupId = ? ORDER BY group_order, nom LIMIT ? OFFSET ?",
            userId, playlistId, groupId, limit, offset) { readFilms(it) }

    /**
     * Uses the same filter as the group page query, so it counts every row those pages can return.
     */
    override fun countFilmsByGroup(userId: Long, playlistId: Long, groupId: Long): Int =
        __db.runQuery("SELECT COUNT(*) FROM films WHERE userId = ? AND playlistId = ? AND groupId = ?", userId, playlistId, groupId) { firstInt(it) }

    // VOD player's related-content panel
    override fun getFilmsByCategory(categoryId: String, userId: Long, playlistId: Long, limit: Int): ArrayList<FilmEntity> =
        __db.runQuery("SELECT * FROM films WHERE category_id = ? AND userId = ? AND playlistId = ? ORDER BY nom LIMIT ?",
            categoryId, userId, playlistId, limit) { readFilms(it) }

    /**
     * Reads only the five columns needed for watch state into a lighter row object; the getter
     * positions 0 to 4 follow the SELECT list, so reordering one means reordering the other.
     */
    override fun getUserStates(userId: Long, playlistId: Long): ArrayList<ProgramWindow> =
        __db.runQuery("SELECT id, urlStream, film_progress, film_duration, is_watched FROM films WHERE userId = ? AND playlistId = ?", userId, playlistId) { c ->
            val result = ArrayList<ProgramWindow>(c.count)
            while (c.moveToNext()) {
                val row = ProgramWindow()
                row.id = c.getInt(0); row.url = c.getString(1); row.watchPosition = c.getLong(2)
                row.duration = c.getLong(3); row.watched = c.getInt(4) != 0
                result.add(row)
            }
            result
        }

    /**
     * Batching works as in deleteByStreamIds, matching urlStream instead of the id as text. There
     * is no early return, so an empty list gives no batches and deletes nothing.
     */
    override fun deleteByUrls(userId: Long, playlistId: Long, urls: List<String>) {
        __db.inTransaction {
            for (chunk in urls.chunked(900)) {
                val sql = StringBuilder("DELETE FROM films WHERE userId = ? AND playlistId = ? AND urlStream IN (")
                appendPlaceholders(sql, chunk.size)
                val stmt = __db.compileStatement(sql.append(")").toString())
                stmt.bindAll(arrayOf<Any?>(userId, playlistId, *chunk.toTypedArray()))
                stmt.executeUpdateDelete()
            }
        }
    }
}
