/*
 * Applies one of several schema upgrades to a Room-managed SQLite database. The upgrade is chosen
 * by an integer step given at construction, not by the version pair passed to the Migration base
 * class. When Room calls migrate with the open database, the switch runs the matching block of SQL
 * and then leaves, so each instance performs a single upgrade. Changes SQLite cannot make in place
 * are done by building a replacement table, copying rows with COALESCE defaults, dropping the
 * original, renaming the copy and recreating its indexes. Some blocks log and swallow errors so
 * that an existing column does not abort the upgrade; others clean up and rethrow so Room sees the
 * failure.
 */
package app.ui;

import android.database.Cursor;
import android.util.Log;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.albevo.wave_iptv.AppDatabase;

/**
 * Groups several schema migrations in one class; {@code step} selects which one runs.
 */
public final class AppDatabaseMigration extends Migration {
    /**
     * Selects the block of migrate to run. Values 0 to 14 have their own cases, and every other
     * value, negatives included, falls to the default block. It is independent of startVersion and
     * endVersion, so the caller must pair each step with the versions whose schema its SQL
     * expects.
     */
    public final int step;

    /**
     * Hands the version range to Room's Migration, which Room uses to pick this instance for that
     * upgrade, and keeps the step that decides which SQL runs.
     */
    public AppDatabaseMigration(int startVersion, int endVersion, int step) {
        super(startVersion, endVersion);
        this.step = step;
    }

    /**
     * Runs the SQL for this.step on the connection Room supplies. Every case ends in a return, a
     * break or a throw, so no case falls through into the next one.
     */
    @Override
    public final void migrate(SupportSQLiteDatabase connection) {
        switch (this.step) {
            case 0:
                // Step 0 rebuilds the content tables with the composite primary key (id, userId,
                // playlistId). The new key columns are NOT NULL, so every null userId or
                // playlistId must first get a real value.
                Log.d("AppDatabase", "Migration 11 -> 12 : Passage aux clés primaires composites SANS PERTE DE DONNÉES");

                try {
                    Log.d("AppDatabase", "Migration 11->12 : Vérification/correction des données existantes");
                    Long defaultUserId = null;
                    // Takes the lowest existing userId as the owner for rows that have none; with
                    // users 3, 7 and 9 present, defaultUserId becomes 3. The cursor is closed
                    // before the variable is reused for the playlist query.
                    Cursor cursor = connection.query("SELECT userId FROM users ORDER BY userId LIMIT 1");
                    if (cursor.moveToFirst()) {
                        defaultUserId = cursor.getLong(0);
                    }

                    cursor.close();
                    Long defaultPlaylistId = null;
                    // Picks the lowest playlistId the same way; it stays null when the playlists
                    // table is empty.
                    cursor = connection.query("SELECT playlistId FROM playlists ORDER BY playlistId LIMIT 1");
                    if (cursor.moveToFirst()) {
                        defaultPlaylistId = cursor.getLong(0);
                    }

                    cursor.close();
                    // When the users table is empty, user 1 is inserted. Its created_at is epoch
                    // milliseconds: the seconds string from strftime is coerced to a number and
                    // multiplied by 1000.
                    if (defaultUserId == null) {
                        connection.execSQL("INSERT INTO users (userId, name, avatar, created_at) VALUES (1, 'Utilisateur Principal', 'profil1', strftime('%s', 'now') * 1000)");
                        defaultUserId = 1L;
                        Log.d("AppDatabase", "Migration 11->12 : Utilisateur par défaut créé avec ID " + defaultUserId);
                    }

                    // By this point defaultUserId is never null, so the fallback playlist is owned
                    // either by the lowest existing user or by the user just inserted.
                    if (defaultPlaylistId == null) {
                        connection.execSQL("INSERT INTO playlists (playlistId, userOwnerId, name, type, isActive, addedDate) VALUES (1, ?, 'Playlist Principale', 'M3U_URL', 1, strftime('%s', 'now') * 1000)", new Object[]{defaultUserId});
                        defaultPlaylistId = 1L;
                        Log.d("AppDatabase", "Migration 11->12 : Playlist par défaut créée avec ID " + defaultPlaylistId);
                    }

                    // Fills the nulls in place in the old tables; rows that already have a userId
                    // or playlistId keep it. The table names come from a fixed array, so the
                    // concatenated SQL only ever names these three tables.
                    for(String table : new String[]{"films", "series", "chaines_tv"}) {
                        connection.execSQL("UPDATE " + table + " SET userId = ? WHERE userId IS NULL", new Object[]{defaultUserId});
                        connection.execSQL("UPDATE " + table + " SET playlistId = ? WHERE playlistId IS NULL", new Object[]{defaultPlaylistId});
                    }

                    Log.d("AppDatabase", "Migration 11->12 : Données existantes corrigées (userId=" + defaultUserId + ", playlistId=" + defaultPlaylistId + ")");
                    Log.d("AppDatabase", "Migration 11->12 : Création des nouvelles tables avec clés composites");
                    // With the composite key, one content id can appear once for each user and
                    // playlist pair. For example, film 42 can exist for (user 1, playlist 1) and
                    // again for (user 1, playlist 2).
                    connection.execSQL("CREATE TABLE IF NOT EXISTS films_new (id INTEGER NOT NULL, userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, idGroupe INTEGER NOT NULL DEFAULT 0, nom TEXT, urlStream TEXT, logoUrl TEXT, description TEXT, note TEXT, groupe TEXT DEFAULT 'Autres', category_id TEXT, type TEXT, tvgId TEXT, qualite TEXT, langue TEXT, annee INTEGER, backdropUrl TEXT, realisateur TEXT, acteurs TEXT, genres TEXT, duree TEXT, dateSortie TEXT, trailerUrl TEXT, dateAjout INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000), extension TEXT, film_progress INTEGER NOT NULL DEFAULT 0, film_duration INTEGER NOT NULL DEFAULT 0, is_watched INTEGER NOT NULL DEFAULT 0, group_order INTEGER NOT NULL DEFAULT 0,groupId INTEGER, PRIMARY KEY(id, userId, playlistId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE SET NULL, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(groupId) REFERENCES groups(id) ON UPDATE NO ACTION ON DELETE SET NULL)");
                    // series_new also holds the episode-level columns nomSerie, saisonN, episodeN
                    // and titreEpisode. The copy below reads them from series, so the old table
                    // must already have them.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS series_new (id INTEGER NOT NULL, userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, nom TEXT, urlStream TEXT, logoUrl TEXT, groupe TEXT DEFAULT 'Autres', description TEXT, note TEXT, idGroupe INTEGER NOT NULL DEFAULT 0, episodeProgress INTEGER NOT NULL DEFAULT 0, episodeDuration INTEGER NOT NULL DEFAULT 0, tvgId TEXT, qualite TEXT, isWatched INTEGER NOT NULL DEFAULT 0, backdropUrl TEXT, trailerUrl TEXT, dateAjout INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000), extension TEXT, category_id TEXT, group_order INTEGER NOT NULL DEFAULT 0, genres TEXT, dateSortie TEXT, dureeEpisode INTEGER NOT NULL DEFAULT 0, acteurs TEXT, realisateur TEXT, nomSerie TEXT, saisonN INTEGER NOT NULL DEFAULT 0, episodeN INTEGER NOT NULL DEFAULT 0, titreEpisode TEXT, groupId INTEGER, PRIMARY KEY(id, userId, playlistId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE SET NULL, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(groupId) REFERENCES groups(id) ON UPDATE NO ACTION ON DELETE SET NULL)");
                    // chaines_tv_new carries displayOrder and originalOrder with a default of -1
                    // and isFavorite with a default of 0. Step 6 later rebuilds this same layout
                    // with two extra columns.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS chaines_tv_new (id INTEGER NOT NULL, userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, nom TEXT, urlStream TEXT, logoUrl TEXT, tvgId TEXT, dateAjout INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000), tv_archive INTEGER NOT NULL DEFAULT 0, tvArchiveDuration INTEGER DEFAULT 0, category_id TEXT, displayOrder INTEGER DEFAULT -1, originalOrder INTEGER DEFAULT -1, idGroupe INTEGER NOT NULL DEFAULT 0, groupe TEXT DEFAULT 'Autres', isFavorite INTEGER NOT NULL DEFAULT 0, group_order INTEGER NOT NULL DEFAULT 0, groupId INTEGER, PRIMARY KEY(id, userId, playlistId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE SET NULL, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(groupId) REFERENCES groups(id) ON UPDATE NO ACTION ON DELETE SET NULL)");
                    Log.d("AppDatabase", "Migration 11->12 : Nouvelles tables créées avec succès");
                    Log.d("AppDatabase", "Migration 11->12 : Création des nouvelles tables dépendantes (favoris, progression)");
                    // These dependent tables are created without IF NOT EXISTS. A leftover copy
                    // with the same name makes the CREATE fail and sends control to the catch,
                    // which drops every _new table.
                    connection.execSQL("CREATE TABLE movie_favorites_new (userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, movieId INTEGER NOT NULL, addedDate INTEGER DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY(userId, playlistId, movieId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    connection.execSQL("CREATE TABLE serie_favorites_new (userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, serieId INTEGER NOT NULL, addedDate INTEGER DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY(userId, playlistId, serieId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    connection.execSQL("CREATE TABLE chaine_favorites_new (userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, chaineId INTEGER NOT NULL, addedDate INTEGER DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY(userId, playlistId, chaineId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    connection.execSQL("CREATE TABLE film_progress_new (userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, filmId INTEGER NOT NULL, progress INTEGER NOT NULL, duration INTEGER NOT NULL, isWatched INTEGER NOT NULL DEFAULT 0, lastWatchedDate INTEGER, PRIMARY KEY(userId, playlistId, filmId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    connection.execSQL("CREATE TABLE serie_progress_new (userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, serieId INTEGER NOT NULL, lastSeasonWatched INTEGER NOT NULL, lastEpisodeWatched INTEGER NOT NULL, isWatched INTEGER NOT NULL DEFAULT 0, lastWatchedDate INTEGER, PRIMARY KEY(userId, playlistId, serieId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    // episodes_new keeps the single-column key id and nullable userId and
                    // playlistId, so episode rows are copied below with no defaults applied.
                    connection.execSQL("CREATE TABLE episodes_new (id TEXT NOT NULL, userId INTEGER, playlistId INTEGER, serie_id TEXT, episodeNum INTEGER NOT NULL, title TEXT, season INTEGER NOT NULL, containerExtension TEXT, durationSecs INTEGER NOT NULL, duration TEXT, videoCodec TEXT, videoWidth INTEGER NOT NULL, videoHeight INTEGER NOT NULL, videoFrameRate TEXT, audioCodec TEXT, audioChannels INTEGER NOT NULL, audioLanguage TEXT, audioBitrate INTEGER NOT NULL, bitrate INTEGER NOT NULL, added TEXT, directSource TEXT, thumbnailUrl TEXT, episodeProgress INTEGER NOT NULL DEFAULT 0, episodeDuration INTEGER NOT NULL DEFAULT 0, isWatched INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(id), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE SET NULL, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    Log.d("AppDatabase", "Migration 11->12 : Migration des données existantes vers les nouvelles tables");
                    // The default ids are concatenated into the SQL as plain numbers. COALESCE
                    // supplies the same defaults the new columns declare, so the NOT NULL columns
                    // accept every row; for example, a null film_progress becomes 0 and a null
                    // groupe becomes 'Autres'. A column missing from the old films table makes the
                    // SELECT fail.
                    connection.execSQL("INSERT INTO films_new (id, userId, playlistId, idGroupe, nom, urlStream, logoUrl, description, note, groupe, category_id, type, tvgId, qualite, langue, annee, backdropUrl, realisateur, acteurs, genres, duree, dateSortie, trailerUrl, dateAjout, extension, film_progress, film_duration, is_watched, group_order, groupId) SELECT id, COALESCE(userId, " + defaultUserId + "), COALESCE(playlistId, " + defaultPlaylistId + "), COALESCE(idGroupe, 0), nom, urlStream, logoUrl, description, note, COALESCE(groupe, 'Autres'), category_id, type, tvgId, qualite, langue, annee, backdropUrl, realisateur, acteurs, genres, duree, dateSortie, trailerUrl, COALESCE(dateAjout, strftime('%s', 'now') * 1000), extension, COALESCE(film_progress, 0), COALESCE(film_duration, 0), COALESCE(is_watched, 0), COALESCE(group_order, 0), groupId FROM films");
                    // COUNT(*) always returns exactly one row, so the result of moveToFirst is not
                    // checked. The count is used only in the log lines.
                    Cursor countCursor = connection.query("SELECT COUNT(*) FROM films_new");
                    countCursor.moveToFirst();
                    int migratedFilms = countCursor.getInt(0);
                    countCursor.close();
                    Log.d("AppDatabase", "Migration 11->12 : " + migratedFilms + " films migrés");
                    // The INSERT column list follows a different order from the CREATE statement.
                    // Values are matched to the INSERT list by position, so each SELECT expression
                    // must stay aligned with its column name here.
                    connection.execSQL("INSERT INTO series_new (id, userId, playlistId, nom, urlStream, logoUrl, groupe, description, note, idGroupe, episodeProgress, episodeDuration, tvgId, qualite, nomSerie, saisonN, episodeN, titreEpisode, isWatched, genres, dateSortie, dureeEpisode, acteurs, realisateur, backdropUrl, trailerUrl, dateAjout, extension, category_id, group_order, groupId) SELECT id, COALESCE(userId, " + defaultUserId + "), COALESCE(playlistId, " + defaultPlaylistId + "), nom, urlStream, logoUrl, COALESCE(groupe, 'Autres'), description, note, COALESCE(idGroupe, 0), COALESCE(episodeProgress, 0), COALESCE(episodeDuration, 0), tvgId, qualite, nomSerie, COALESCE(saisonN, 0), COALESCE(episodeN, 0), titreEpisode, COALESCE(isWatched, 0), genres, dateSortie, COALESCE(dureeEpisode, 0), acteurs, realisateur, backdropUrl, trailerUrl, COALESCE(dateAjout, strftime('%s', 'now') * 1000), extension, category_id, COALESCE(group_order, 0), groupId FROM series");
                    countCursor = connection.query("SELECT COUNT(*) FROM series_new");
                    countCursor.moveToFirst();
                    int migratedSeries = countCursor.getInt(0);
                    countCursor.close();
                    Log.d("AppDatabase", "Migration 11->12 : " + migratedSeries + " séries migrées");
                    // A null displayOrder or originalOrder becomes -1, the same default the new
                    // columns declare, so copied channels and freshly inserted ones share one
                    // marker value.
                    connection.execSQL("INSERT INTO chaines_tv_new (id, userId, playlistId, nom, urlStream, logoUrl, tvgId, dateAjout, tv_archive, tvArchiveDuration, category_id, displayOrder, originalOrder, idGroupe, groupe, isFavorite, group_order, groupId) SELECT id, COALESCE(userId, " + defaultUserId + "), COALESCE(playlistId, " + defaultPlaylistId + "), nom, urlStream, logoUrl, tvgId, COALESCE(dateAjout, strftime('%s', 'now') * 1000), COALESCE(tv_archive, 0), COALESCE(tvArchiveDuration, 0), category_id, COALESCE(displayOrder, -1), COALESCE(originalOrder, -1), COALESCE(idGroupe, 0), COALESCE(groupe, 'Autres'), COALESCE(isFavorite, 0), COALESCE(group_order, 0), groupId FROM chaines_tv");
                    countCursor = connection.query("SELECT COUNT(*) FROM chaines_tv_new");
                    countCursor.moveToFirst();
                    int migratedChannels = countCursor.getInt(0);
                    countCursor.close();
                    Log.d("AppDatabase", "Migration 11->12 : " + migratedChannels + " chaînes TV migrées");
                    // The favourites and progress rows are copied without COALESCE. A null in any
                    // key column, which is NOT NULL in the new table, fails the INSERT and sends
                    // control to the catch.
                    connection.execSQL("INSERT INTO movie_favorites_new (userId, playlistId, movieId, addedDate) SELECT userId, playlistId, movieId, addedDate FROM movie_favorites");
                    connection.execSQL("INSERT INTO serie_favorites_new (userId, playlistId, serieId, addedDate) SELECT userId, playlistId, serieId, addedDate FROM serie_favorites");
                    connection.execSQL("INSERT INTO chaine_favorites_new (userId, playlistId, chaineId, addedDate) SELECT userId, playlistId, chaineId, addedDate FROM chaine_favorites");
                    connection.execSQL("INSERT INTO film_progress_new (userId, playlistId, filmId, progress, duration, isWatched, lastWatchedDate) SELECT userId, playlistId, filmId, progress, duration, isWatched, lastWatchedDate FROM film_progress");
                    connection.execSQL("INSERT INTO serie_progress_new (userId, playlistId, serieId, lastSeasonWatched, lastEpisodeWatched, isWatched, lastWatchedDate) SELECT userId, playlistId, serieId, lastSeasonWatched, lastEpisodeWatched, isWatched, lastWatchedDate FROM serie_progress");
                    // Episodes are copied column for column, keeping any null userId or
                    // playlistId, which episodes_new allows.
                    connection.execSQL("INSERT INTO episodes_new (id, userId, playlistId, serie_id, episodeNum, title, season, containerExtension, durationSecs, duration, videoCodec, videoWidth, videoHeight, videoFrameRate, audioCodec, audioChannels, audioLanguage, audioBitrate, bitrate, added, directSource, thumbnailUrl, episodeProgress, episodeDuration, isWatched) SELECT id, userId, playlistId, serie_id, episodeNum, title, season, containerExtension, durationSecs, duration, videoCodec, videoWidth, videoHeight, videoFrameRate, audioCodec, audioChannels, audioLanguage, audioBitrate, bitrate, added, directSource, thumbnailUrl, episodeProgress, episodeDuration, isWatched FROM episodes");
                    Log.d("AppDatabase", "Migration 11->12 : Remplacement des anciennes tables");
                    // The old tables are dropped only after every copy has succeeded. A failure
                    // before this point leaves them and their rows in place, apart from the null
                    // ids already filled above. Dropping them also removes their old indexes, so
                    // the IF NOT EXISTS statements below build fresh ones.
                    connection.execSQL("DROP TABLE films");
                    connection.execSQL("DROP TABLE series");
                    connection.execSQL("DROP TABLE chaines_tv");
                    connection.execSQL("DROP TABLE movie_favorites");
                    connection.execSQL("DROP TABLE serie_favorites");
                    connection.execSQL("DROP TABLE chaine_favorites");
                    connection.execSQL("DROP TABLE film_progress");
                    connection.execSQL("DROP TABLE serie_progress");
                    connection.execSQL("DROP TABLE episodes");
                    // Each rename must come after its drop, because the target name has to be free
                    // when ALTER TABLE RENAME runs.
                    connection.execSQL("ALTER TABLE films_new RENAME TO films");
                    connection.execSQL("ALTER TABLE series_new RENAME TO series");
                    connection.execSQL("ALTER TABLE chaines_tv_new RENAME TO chaines_tv");
                    connection.execSQL("ALTER TABLE movie_favorites_new RENAME TO movie_favorites");
                    connection.execSQL("ALTER TABLE serie_favorites_new RENAME TO serie_favorites");
                    connection.execSQL("ALTER TABLE chaine_favorites_new RENAME TO chaine_favorites");
                    connection.execSQL("ALTER TABLE film_progress_new RENAME TO film_progress");
                    connection.execSQL("ALTER TABLE serie_progress_new RENAME TO serie_progress");
                    connection.execSQL("ALTER TABLE episodes_new RENAME TO episodes");
                    Log.d("AppDatabase", "Migration 11->12 : Création des index pour les performances");
                    // The indexes are created after the renames, so they attach to the final table
                    // names that later queries use.
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_films_playlistId_groupId ON films (playlistId, groupId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_films_id ON films (id)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_films_userId ON films (userId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_films_groupId ON films (groupId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_series_playlistId_groupId ON series (playlistId, groupId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_series_id ON series (id)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_series_userId ON series (userId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_series_groupId ON series (groupId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_playlistId_groupId ON chaines_tv (playlistId, groupId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_tvgId ON chaines_tv (tvgId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_groupId_displayOrder ON chaines_tv (groupId, displayOrder)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_id ON chaines_tv (id)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_userId ON chaines_tv (userId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_groupId ON chaines_tv (groupId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_movie_favorites_userId_playlistId ON movie_favorites(userId, playlistId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_movie_favorites_movieId ON movie_favorites(movieId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_movie_favorites_addedDate ON movie_favorites(addedDate)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_serie_favorites_userId_playlistId ON serie_favorites(userId, playlistId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_serie_favorites_serieId ON serie_favorites(serieId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_serie_favorites_addedDate ON serie_favorites(addedDate)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_chaine_favorites_userId ON chaine_favorites(userId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_chaine_favorites_playlistId ON chaine_favorites(playlistId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_chaine_favorites_chaineId ON chaine_favorites(chaineId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_film_progress_userId_playlistId ON film_progress(userId, playlistId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_film_progress_filmId ON film_progress(filmId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_film_progress_lastWatchedDate ON film_progress(lastWatchedDate)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_serie_progress_userId_playlistId ON serie_progress(userId, playlistId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_serie_progress_serieId ON serie_progress(serieId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_serie_progress_lastWatchedDate ON serie_progress(lastWatchedDate)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_episodes_userId_playlistId_serie_id ON episodes(userId, playlistId, serie_id)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_episodes_userId_playlistId_serie_id_season ON episodes(userId, playlistId, serie_id, season)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_episodes_userId_playlistId_serie_id_season_episodeNum ON episodes(userId, playlistId, serie_id, season, episodeNum)");
                    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_episodes_id ON episodes(id)");
                    Log.d("AppDatabase", "Migration 11 -> 12 terminée avec succès : " + migratedFilms + " films, " + migratedSeries + " séries, " + migratedChannels + " chaînes TV préservées");
                    Log.d("AppDatabase", "Migration 11->12 : Nouvelles clés primaires composites (id, userId, playlistId) appliquées");
                    return;
                } catch (Exception e) {
                    // On any failure, every temporary _new table is dropped so none is left
                    // behind, and the original exception is rethrown so Room treats the upgrade as
                    // failed.
                    Log.e("AppDatabase", "Erreur lors de la migration 11 -> 12", e);

                    try {
                        // IF EXISTS keeps the cleanup working whichever statement failed,
                        // including a failure after some _new tables were already renamed.
                        connection.execSQL("DROP TABLE IF EXISTS films_new");
                        connection.execSQL("DROP TABLE IF EXISTS series_new");
                        connection.execSQL("DROP TABLE IF EXISTS chaines_tv_new");
                        connection.execSQL("DROP TABLE IF EXISTS movie_favorites_new");
                        connection.execSQL("DROP TABLE IF EXISTS serie_favorites_new");
                        connection.execSQL("DROP TABLE IF EXISTS chaine_favorites_new");
                        connection.execSQL("DROP TABLE IF EXISTS film_progress_new");
                        connection.execSQL("DROP TABLE IF EXISTS serie_progress_new");
                        connection.execSQL("DROP TABLE IF EXISTS episodes_new");
                    } catch (Exception cleanupError) {
                        Log.e("AppDatabase", "Erreur lors du nettoyage des tables temporaires", cleanupError);
                    }

                    // Rethrowing the Exception variable compiles without a throws clause: it is
                    // effectively final, and Java's precise rethrow sees that the try body throws
                    // only unchecked exceptions.
                    throw e;
                }
            case 1:
                // Step 1 replaces epg with a table keyed by an autoincrement integer. Programme
                // rows are not carried over.
                Log.d("AppDatabase", "Migration 12 -> 13 : Optimisation EPG - Passage de String programmeId à INTEGER id");

                try {
                    Log.d("AppDatabase", "Migration 12->13 : Vidage complet de la table EPG");
                    // All existing programme rows are deleted, and nothing is copied into epg_new,
                    // so the table is empty when this step finishes.
                    connection.execSQL("DELETE FROM epg");
                    Log.d("AppDatabase", "Migration 12->13 : Création de la nouvelle table EPG optimisée");
                    // The playlistId foreign key cascades on delete, so deleting a playlist
                    // removes its programmes. isEmpty, durationMinutes and startPosition default
                    // to 0 for rows that omit them.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `epg_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playlistId` INTEGER, `channel` TEXT, `title` TEXT, `desc` TEXT, `start` TEXT, `stop` TEXT, `isEmpty` INTEGER NOT NULL DEFAULT 0, `durationMinutes` INTEGER NOT NULL DEFAULT 0, `startPosition` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`playlistId`) REFERENCES `playlists`(`playlistId`) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    Log.d("AppDatabase", "Migration 12->13 : Création des index optimisés");
                    // These indexes keep their epg_new names after the rename below, because
                    // SQLite's RENAME TO changes the table name but not the names of its indexes.
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_new_channel` ON `epg_new` (`channel`)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_new_start` ON `epg_new` (`start`)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_new_playlistId_channel_start` ON `epg_new` (`playlistId`, `channel`, `start`)");
                    // Two programmes with the same playlist, channel, start and stop cannot both
                    // exist; inserting such a duplicate raises a constraint error unless the
                    // insert resolves the conflict.
                    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_epg_new_playlistId_channel_start_stop` ON `epg_new` (`playlistId`, `channel`, `start`, `stop`)");
                    Log.d("AppDatabase", "Migration 12->13 : Remplacement de l'ancienne table EPG");
                    // The drop must come before the rename so that the name epg is free for the
                    // new table.
                    connection.execSQL("DROP TABLE `epg`");
                    connection.execSQL("ALTER TABLE `epg_new` RENAME TO `epg`");
                    Log.d("AppDatabase", "Migration 12 -> 13 terminée avec succès : Table EPG vidée et optimisée avec INTEGER id");
                    Log.d("AppDatabase", "Migration 12->13 : Les données EPG seront repopulées automatiquement en arrière-plan");
                    return;
                } catch (Exception e) {
                    Log.e("AppDatabase", "Erreur lors de la migration 12 -> 13", e);

                    try {
                        // Only the new table is dropped here; the rows already deleted from epg
                        // are not restored.
                        connection.execSQL("DROP TABLE IF EXISTS epg_new");
                    } catch (Exception cleanupError) {
                        Log.e("AppDatabase", "Erreur lors du nettoyage de la table temporaire epg_new", cleanupError);
                    }

                    throw e;
                }
            case 2:
                // In step 2, any error is logged as a warning and treated as success, for example
                // when chaine_favorites already has displayOrder.
                Log.d("AppDatabase", "Migration 13 -> 14 : Ajout de displayOrder sur chaine_favorites");

                try {
                    // The new column is nullable with no default, so existing favourites get NULL
                    // for displayOrder.
                    connection.execSQL("ALTER TABLE chaine_favorites ADD COLUMN displayOrder INTEGER");
                    return;
                } catch (Exception e) {
                    Exception displayErr = e;
                    Log.w("AppDatabase", "Colonne displayOrder déjà existante ou erreur bénigne: " + displayErr.getMessage());
                    return;
                }
            case 3:
                // In step 3, a failure is ignored without logging, and the break after the catch
                // leaves the switch, which ends the method just as the return does.
                try {
                    // Existing playlists get NULL for the new epgUrl column.
                    connection.execSQL("ALTER TABLE playlists ADD COLUMN epgUrl TEXT");
                    return;
                } catch (Exception ignored) {
                }

                break;
            case 4:
                // Step 4 has no error handling, so a failing CREATE INDEX, for example on a
                // missing table, propagates to Room. IF NOT EXISTS makes running it again harmless
                // when the indexes are already present.
                Log.d("AppDatabase", "Migration 15 -> 16 : ajout d'index pour les FK playlistId afin de supprimer les warnings Room");
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_continue_watching_playlistId` ON `continue_watching` (`playlistId`)");
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_movie_favorites_playlistId` ON `movie_favorites` (`playlistId`)");
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_serie_favorites_playlistId` ON `serie_favorites` (`playlistId`)");
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_film_progress_playlistId` ON `film_progress` (`playlistId`)");
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_serie_progress_playlistId` ON `serie_progress` (`playlistId`)");
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_episode_progress_playlistId` ON `episode_progress` (`playlistId`)");
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_watch_history_playlistId` ON `watch_history` (`playlistId`)");
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_episodes_playlistId` ON `episodes` (`playlistId`)");
                return;
            case 5:
                // In step 5, each column is added in its own try, so an existing customName does
                // not stop isHidden from being added.
                Log.d("AppDatabase", "Migration 16 -> 17 : Ajout des colonnes customName / isHidden sur chaines_tv");

                try {
                    // SQLite only allows a NOT NULL column to be added with a non-null default,
                    // and existing rows take that default: '' for customName and 0 for isHidden.
                    connection.execSQL("ALTER TABLE chaines_tv ADD COLUMN customName TEXT NOT NULL DEFAULT ''");
                } catch (Exception e) {
                    Log.w("AppDatabase", "Migration 16 -> 17 : colonne customName déjà présente", e);
                }

                try {
                    connection.execSQL("ALTER TABLE chaines_tv ADD COLUMN isHidden INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    Log.w("AppDatabase", "Migration 16 -> 17 : colonne isHidden déjà présente", e);
                }

                return;
            case 6:
                // Step 6 rebuilds the table because SQLite's ALTER TABLE cannot change the
                // constraints of an existing column.
                Log.d("AppDatabase", "Migration 17 -> 18 : Harmonisation des colonnes customName / isHidden sur chaines_tv");
                // Foreign key enforcement is switched off for the rebuild, and the finally block
                // switches it back on whether the rebuild succeeds or throws.
                connection.execSQL("PRAGMA foreign_keys=OFF");

                try {
                    // The layout matches step 0's chaines_tv, with customName and isHidden added
                    // after originalOrder.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS chaines_tv_rebuilt (id INTEGER NOT NULL, userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, nom TEXT, urlStream TEXT, logoUrl TEXT, tvgId TEXT, dateAjout INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000), tv_archive INTEGER NOT NULL DEFAULT 0, tvArchiveDuration INTEGER DEFAULT 0, category_id TEXT, displayOrder INTEGER DEFAULT -1, originalOrder INTEGER DEFAULT -1, customName TEXT NOT NULL DEFAULT '', isHidden INTEGER NOT NULL DEFAULT 0, idGroupe INTEGER NOT NULL DEFAULT 0, groupe TEXT DEFAULT 'Autres', isFavorite INTEGER NOT NULL DEFAULT 0, group_order INTEGER NOT NULL DEFAULT 0, groupId INTEGER, PRIMARY KEY(id, userId, playlistId), FOREIGN KEY(userId) REFERENCES users(userId) ON UPDATE NO ACTION ON DELETE SET NULL, FOREIGN KEY(playlistId) REFERENCES playlists(playlistId) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(groupId) REFERENCES groups(id) ON UPDATE NO ACTION ON DELETE SET NULL)");
                    // The SELECT reads customName and isHidden, so the source table must already
                    // have them, otherwise it fails. Nulls are converted on the way in; for
                    // example, a NULL customName becomes ''. There is no catch, so an error
                    // propagates after the finally block runs.
                    connection.execSQL("INSERT INTO chaines_tv_rebuilt (id, userId, playlistId, nom, urlStream, logoUrl, tvgId, dateAjout, tv_archive, tvArchiveDuration, category_id, displayOrder, originalOrder, customName, isHidden, idGroupe, groupe, isFavorite, group_order, groupId) SELECT id, userId, playlistId, nom, urlStream, logoUrl, tvgId, COALESCE(dateAjout, strftime('%s', 'now') * 1000), COALESCE(tv_archive, 0), COALESCE(tvArchiveDuration, 0), category_id, COALESCE(displayOrder, -1), COALESCE(originalOrder, -1), COALESCE(customName, ''), COALESCE(isHidden, 0), COALESCE(idGroupe, 0), COALESCE(groupe, 'Autres'), COALESCE(isFavorite, 0), COALESCE(group_order, 0), groupId FROM chaines_tv");
                    // Dropping chaines_tv removes its indexes as well, which is why all six are
                    // recreated on the renamed table.
                    connection.execSQL("DROP TABLE chaines_tv");
                    connection.execSQL("ALTER TABLE chaines_tv_rebuilt RENAME TO chaines_tv");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_playlistId_groupId ON chaines_tv (playlistId, groupId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_tvgId ON chaines_tv (tvgId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_groupId_displayOrder ON chaines_tv (groupId, displayOrder)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_id ON chaines_tv (id)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_userId ON chaines_tv (userId)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_groupId ON chaines_tv (groupId)");
                    Log.d("AppDatabase", "Migration 17 -> 18 terminée : customName désormais NOT NULL avec valeur par défaut");
                    return;
                } finally {
                    connection.execSQL("PRAGMA foreign_keys=ON");
                }
            case 7:
                // Step 7 has no error handling; if last_active_at already exists, the ALTER fails
                // and Room sees the error.
                connection.execSQL("ALTER TABLE users ADD COLUMN last_active_at INTEGER");
                // Stamps every user without a value with the current time in milliseconds. The
                // seconds string is cast to an integer before the multiplication, so 42 seconds
                // gives 42000.
                connection.execSQL("UPDATE users SET last_active_at = CAST(strftime('%s', 'now') AS INTEGER) * 1000 WHERE last_active_at IS NULL");
                return;
            case 8:
                // Step 8 adds per-user locks on groups, and a failure is logged and rethrown.
                Log.d("AppDatabase", "Migration 18 -> 19 : création de la table group_locks");

                try {
                    // The composite key allows one lock row per user, playlist and group. The
                    // cascades remove a lock when its user, playlist or group is deleted, and a
                    // new row is locked by default.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `group_locks` (`userId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `isLocked` INTEGER NOT NULL DEFAULT 1, PRIMARY KEY(`userId`, `playlistId`, `groupId`), FOREIGN KEY(`userId`) REFERENCES `users`(`userId`) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(`playlistId`) REFERENCES `playlists`(`playlistId`) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(`groupId`) REFERENCES `groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_locks_userId` ON `group_locks` (`userId`)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_locks_playlistId` ON `group_locks` (`playlistId`)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_locks_groupId` ON `group_locks` (`groupId`)");
                    return;
                } catch (Exception migError) {
                    Log.e("AppDatabase", "Erreur lors de la migration 18 -> 19 (group_locks)", migError);
                    throw migError;
                }
            case 9:
                // Step 9 adds the two group columns in separate tries, so either one may already
                // exist without blocking the other or the table creation.
                Log.d("AppDatabase", "Migration 19 -> 20 : ajout colonnes groupes personnalisés et table custom_group_entries");

                try {
                    // A NOT NULL column needs a default when it is added, so existing groups get
                    // isCustom 0. accentColor is nullable and existing groups get NULL.
                    connection.execSQL("ALTER TABLE `groups` ADD COLUMN `isCustom` INTEGER NOT NULL DEFAULT 0");
                } catch (Exception e) {
                    Exception colErr = e;
                    Log.w("AppDatabase", "Colonne isCustom déjà présente sur groups", colErr);
                }

                try {
                    connection.execSQL("ALTER TABLE `groups` ADD COLUMN `accentColor` TEXT");
                } catch (Exception e) {
                    Exception colErr2 = e;
                    Log.w("AppDatabase", "Colonne accentColor déjà présente sur groups", colErr2);
                }

                try {
                    // Dropping first means the table is always recreated empty, even if an earlier
                    // run had already created it with entries. Only groupId has a foreign key, so
                    // entries are removed automatically only when their group is deleted.
                    connection.execSQL("DROP TABLE IF EXISTS `custom_group_entries`");
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `custom_group_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` INTEGER NOT NULL, `contentType` TEXT NOT NULL, `contentId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `addedAt` INTEGER DEFAULT CURRENT_TIMESTAMP, `position` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`groupId`) REFERENCES `groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_custom_group_entries_groupId` ON `custom_group_entries` (`groupId`)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_custom_group_entries_userId_contentType` ON `custom_group_entries` (`userId`, `contentType`)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_custom_group_entries_contentType_contentId_playlistId` ON `custom_group_entries` (`contentType`, `contentId`, `playlistId`)");
                    return;
                } catch (Exception migError2) {
                    Log.e("AppDatabase", "Erreur lors de la création de la table custom_group_entries", migError2);
                    throw migError2;
                }
            case 10:
                // Step 10 passes the same connection to AppDatabase.createEpgStaging; nothing here
                // catches an error, so any exception reaches Room.
                AppDatabase.createEpgStaging(connection);
                return;
            case 11:
                try {
                    // The primary key gives each local playlist at most one mapping. Both foreign
                    // keys cascade, so the mapping is removed when its playlist or user is
                    // deleted, and lastRevision starts at 0.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `playlist_sync_mapping` (`playlistId` INTEGER NOT NULL, `remotePlaylistUuid` TEXT NOT NULL, `userId` INTEGER NOT NULL, `lastSyncedAt` INTEGER, `lastRevision` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`playlistId`), FOREIGN KEY(`playlistId`) REFERENCES `playlists`(`playlistId`) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(`userId`) REFERENCES `users`(`userId`) ON UPDATE NO ACTION ON DELETE CASCADE)");
                    // The unique index means a remote playlist uuid can be mapped to only one
                    // local playlist.
                    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_playlist_sync_mapping_remotePlaylistUuid` ON `playlist_sync_mapping` (`remotePlaylistUuid`)");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_playlist_sync_mapping_userId` ON `playlist_sync_mapping` (`userId`)");
                    return;
                } catch (Exception migError3) {
                    Log.e("AppDatabase", "Erreur lors de la création de playlist_sync_mapping (M21->22)", migError3);
                    throw migError3;
                }
            case 12:
                try {
                    // Both ALTERs and the index share one try. If displayOrder already exists, the
                    // first ALTER throws and originalOrder and the index are skipped; the error is
                    // ignored silently, and the break after the catch leaves the switch.
                    connection.execSQL("ALTER TABLE chaines_tv ADD COLUMN displayOrder INTEGER DEFAULT -1");
                    connection.execSQL("ALTER TABLE chaines_tv ADD COLUMN originalOrder INTEGER DEFAULT -1");
                    connection.execSQL("CREATE INDEX IF NOT EXISTS index_chaines_tv_groupId_displayOrder ON chaines_tv (groupId, displayOrder)");
                    return;
                } catch (Exception ignored) {
                }

                break;
            case 13:
                // Step 13 runs three independent statements, each in its own try, so a failing one
                // is logged as a warning and the rest still run.
                Log.d("AppDatabase", "Migration 8 -> 9 : ajout de la colonne userId sur groups et normalisation du type");

                try {
                    // The added userId is nullable, so existing groups start with NULL until the
                    // update below fills them.
                    connection.execSQL("ALTER TABLE `groups` ADD COLUMN `userId` INTEGER");
                } catch (Exception e) {
                    Exception colErr3 = e;
                    Log.w("AppDatabase", "Migration 8 -> 9 : colonne userId déjà présente sur groups", colErr3);
                }

                try {
                    // The correlated subquery copies the owner of each group's playlist; a group
                    // whose playlistId matches no playlist gets NULL again. Groups that already
                    // have a userId are left unchanged.
                    connection.execSQL("UPDATE `groups` SET `userId` = (SELECT userOwnerId FROM playlists WHERE playlists.playlistId = groups.playlistId) WHERE userId IS NULL");
                } catch (Exception e) {
                    Exception preFillErr = e;
                    Log.w("AppDatabase", "Migration 8 -> 9 : impossible de pré-remplir le userId des groups", preFillErr);
                }

                try {
                    // Groups with a null type become 'VOD'. Both the success and the failure path
                    // return, so the method ends here either way.
                    connection.execSQL("UPDATE `groups` SET `type` = 'VOD' WHERE type IS NULL");
                    return;
                } catch (Exception e) {
                    Exception normErr = e;
                    Log.w("AppDatabase", "Migration 8 -> 9 : normalisation du type échouée (colonne manquante ?)", normErr);
                    return;
                }
            case 14:
                // Step 14 creates content_hashes, which has no foreign keys, so its rows are not
                // removed when the matching content, user or playlist is deleted.
                Log.d("AppDatabase", "Migration 9 -> 10 : Ajout de la table content_hashes");
                // The four-column key stores one hash per content type, content id, user and
                // playlist; writing the same combination again conflicts with the existing row.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `content_hashes` (`content_type` TEXT NOT NULL, `content_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `playlist_id` INTEGER NOT NULL, `hash` TEXT NOT NULL, `last_checked` INTEGER NOT NULL, PRIMARY KEY(`content_type`, `content_id`, `user_id`, `playlist_id`))");
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_content_hashes_content_type_user_id_playlist_id` ON `content_hashes` (`content_type`, `user_id`, `playlist_id`)");
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_content_hashes_last_checked` ON `content_hashes` (`last_checked`)");
                Log.d("AppDatabase", "Migration 9 -> 10 terminée");
                return;
            default:
                // The default block is reached by any step not matched above.
                Log.d("AppDatabase", "Migration 10 -> 11 : Mise à jour de l'index unique sur groups pour inclure le type");

                try {
                    connection.execSQL("DROP INDEX IF EXISTS `index_groups_playlistId_originalName`");
                    // Uniqueness now includes type, so a group named Sport can exist both as VOD
                    // and as a second type in the same playlist. If existing rows already repeat
                    // the same playlistId, originalName and type, the unique index cannot be built
                    // and the error is rethrown below.
                    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_groups_playlistId_originalName_type` ON `groups` (`playlistId`, `originalName`, `type`)");
                    Log.d("AppDatabase", "Migration 10 -> 11 terminée : groupes avec même nom mais types différents maintenant autorisés");
                    return;
                } catch (Exception migError4) {
                    // The error is logged and rethrown, so Room treats the upgrade as failed.
                    Log.e("AppDatabase", "Erreur lors de la migration 10 -> 11", migError4);
                    throw migError4;
                }
        }

    }
}
