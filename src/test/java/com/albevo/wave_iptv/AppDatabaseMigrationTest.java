/*
 * Verifies that AppDatabase.getInstance ends at schema version 22 both on a new install and on a
 * database already written at version 6, and that upgrading keeps old rows readable through the
 * current DAOs. The upgrade test first writes a version-6 file by hand with the framework's
 * SQLiteDatabase, closes it, and only then lets getInstance open it, so the migrations run over
 * real old rows. Table presence is read from sqlite_master; row contents are read through the
 * app's own DAOs.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.albevo.wave_iptv.entity.ContentHashEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * AppDatabase.getInstance on a fresh install and on a database left at schema 6 by an old version.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseMigrationTest extends DbTestSupport {
    /** The schema at version 6: the tables and columns the migrations 6 -> 22 start from. */
    private static final String[] SCHEMA_6 = {
        "CREATE TABLE users (userId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT, avatar TEXT, created_at INTEGER)",
        "CREATE TABLE playlists (playlistId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, userOwnerId INTEGER NOT NULL, name TEXT, type TEXT, serverUrl TEXT, username TEXT, password TEXT, isActive INTEGER NOT NULL, addedDate INTEGER, lastUpdateDate INTEGER)",
        "CREATE TABLE groups (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, playlistId INTEGER NOT NULL, categoryId TEXT, originalName TEXT, customName TEXT, type TEXT, displayOrder INTEGER NOT NULL, addedOn INTEGER, isVisible INTEGER NOT NULL)",
        "CREATE UNIQUE INDEX index_groups_playlistId_originalName ON groups (playlistId, originalName)",
        "CREATE TABLE films (id INTEGER PRIMARY KEY NOT NULL, userId INTEGER, playlistId INTEGER, idGroupe INTEGER, nom TEXT, urlStream TEXT, logoUrl TEXT, description TEXT, note TEXT, groupe TEXT, category_id TEXT, type TEXT, tvgId TEXT, qualite TEXT, langue TEXT, annee INTEGER, backdropUrl TEXT, realisateur TEXT, acteurs TEXT, genres TEXT, duree TEXT, dateSortie TEXT, trailerUrl TEXT, dateAjout INTEGER, extension TEXT, film_progress INTEGER, film_duration INTEGER, is_watched INTEGER, group_order INTEGER, groupId INTEGER)",
        "CREATE TABLE series (id INTEGER PRIMARY KEY NOT NULL, userId INTEGER, playlistId INTEGER, nom TEXT, urlStream TEXT, logoUrl TEXT, groupe TEXT, description TEXT, note TEXT, idGroupe INTEGER, episodeProgress INTEGER, episodeDuration INTEGER, tvgId TEXT, qualite TEXT, nomSerie TEXT, saisonN INTEGER, episodeN INTEGER, titreEpisode TEXT, isWatched INTEGER, genres TEXT, dateSortie TEXT, dureeEpisode INTEGER, acteurs TEXT, realisateur TEXT, backdropUrl TEXT, trailerUrl TEXT, dateAjout INTEGER, extension TEXT, category_id TEXT, group_order INTEGER, groupId INTEGER)",
        "CREATE TABLE chaines_tv (id INTEGER PRIMARY KEY NOT NULL, userId INTEGER, playlistId INTEGER, nom TEXT, urlStream TEXT, logoUrl TEXT, tvgId TEXT, dateAjout INTEGER, tv_archive INTEGER, tvArchiveDuration INTEGER, category_id TEXT, idGroupe INTEGER, groupe TEXT, isFavorite INTEGER, group_order INTEGER, groupId INTEGER)",
        "CREATE TABLE epg (programmeId TEXT PRIMARY KEY NOT NULL, playlistId INTEGER, channel TEXT, title TEXT, `desc` TEXT, start TEXT, stop TEXT)",
        "CREATE TABLE episodes (id TEXT PRIMARY KEY NOT NULL, userId INTEGER, playlistId INTEGER, serie_id TEXT, episodeNum INTEGER NOT NULL, title TEXT, season INTEGER NOT NULL, containerExtension TEXT, durationSecs INTEGER NOT NULL, duration TEXT, videoCodec TEXT, videoWidth INTEGER NOT NULL, videoHeight INTEGER NOT NULL, videoFrameRate TEXT, audioCodec TEXT, audioChannels INTEGER NOT NULL, audioLanguage TEXT, audioBitrate INTEGER NOT NULL, bitrate INTEGER NOT NULL, added TEXT, directSource TEXT, thumbnailUrl TEXT, episodeProgress INTEGER NOT NULL DEFAULT 0, episodeDuration INTEGER NOT NULL DEFAULT 0, isWatched INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE movie_favorites (userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, movieId INTEGER NOT NULL, addedDate INTEGER, PRIMARY KEY(userId, playlistId, movieId))",
        "CREATE TABLE serie_favorites (userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, serieId INTEGER NOT NULL, addedDate INTEGER, PRIMARY KEY(userId, playlistId, serieId))",
        "CREATE TABLE chaine_favorites (userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, chaineId INTEGER NOT NULL, addedDate INTEGER, PRIMARY KEY(userId, playlistId, chaineId))",
        "CREATE TABLE film_progress (userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, filmId INTEGER NOT NULL, progress INTEGER NOT NULL, duration INTEGER NOT NULL, isWatched INTEGER NOT NULL, lastWatchedDate INTEGER, PRIMARY KEY(userId, playlistId, filmId))",
        "CREATE TABLE serie_progress (userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, serieId INTEGER NOT NULL, lastSeasonWatched INTEGER NOT NULL, lastEpisodeWatched INTEGER NOT NULL, isWatched INTEGER NOT NULL, lastWatchedDate INTEGER, PRIMARY KEY(userId, playlistId, serieId))",
        "CREATE TABLE episode_progress (userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, episodeId TEXT NOT NULL, serieId TEXT, progress INTEGER NOT NULL, duration INTEGER NOT NULL, isWatched INTEGER NOT NULL DEFAULT 0, lastWatchedDate INTEGER, PRIMARY KEY(userId, playlistId, episodeId))",
        "CREATE TABLE device_info (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, deviceId TEXT)",
        "CREATE TABLE watch_history (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, contentType TEXT, contentId TEXT, watchedAt INTEGER, durationWatched INTEGER NOT NULL, totalDuration INTEGER NOT NULL, isFinished INTEGER NOT NULL)",
        "CREATE TABLE search_queries (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, userId INTEGER, query TEXT, searchedAt INTEGER)",
        "CREATE TABLE settings (`key` TEXT NOT NULL PRIMARY KEY, value TEXT)",
        "CREATE TABLE parental_codes (userId INTEGER PRIMARY KEY NOT NULL, pinCode TEXT, isActive INTEGER NOT NULL, failedAttempts INTEGER NOT NULL DEFAULT 0, lastUpdated INTEGER)",
        "CREATE TABLE group_visibility (userId INTEGER NOT NULL, groupId INTEGER NOT NULL, isVisible INTEGER NOT NULL, PRIMARY KEY(userId, groupId))",
        "CREATE TABLE continue_watching (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, userId INTEGER NOT NULL, playlistId INTEGER NOT NULL, contentType TEXT, contentId TEXT, position INTEGER NOT NULL DEFAULT 0, duration INTEGER NOT NULL DEFAULT 0, updatedAt INTEGER)",
        "CREATE TABLE reminders (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, userId INTEGER NOT NULL, contentType TEXT, contentId TEXT, title TEXT, scheduledAt INTEGER, note TEXT, isActive INTEGER NOT NULL, isRecurring INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE user_stats (userId INTEGER PRIMARY KEY NOT NULL, watchTimeMs INTEGER NOT NULL DEFAULT 0)",
        "INSERT INTO users (userId, name, avatar, created_at) VALUES (1, 'Alice', 'profil1', 1000)",
        "INSERT INTO playlists (playlistId, userOwnerId, name, type, isActive, addedDate) VALUES (1, 1, 'Home', 'M3U_URL', 1, 1000)",
        "INSERT INTO groups (id, playlistId, categoryId, originalName, type, displayOrder, isVisible) VALUES (1, 1, '10', 'News', NULL, 0, 1)",
        "INSERT INTO films (id, userId, playlistId, nom, groupId) VALUES (7, 1, 1, 'Film A', NULL)",
        "INSERT INTO chaines_tv (id, userId, playlistId, nom, urlStream, groupId) VALUES (3, 1, 1, 'Channel C', 'http://host/3', 1)",
        "INSERT INTO chaine_favorites (userId, playlistId, chaineId, addedDate) VALUES (1, 1, 3, 1000)",
        "INSERT INTO epg (programmeId, playlistId, channel, title) VALUES ('p1', 1, 'c', 'Old news')",
    };

    /**
     * Collects the names of all tables in the open database from sqlite_master, filtered to type
     * 'table' so indexes and views are left out; a Set makes the later membership checks
     * independent of order.
     */
    private static Set<String> tables(AppDatabase db) {
        Set<String> names = new HashSet<>();
        // Try-with-resources closes the cursor even when reading a row throws.
        try (Cursor c = db.query("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    @Test
    public void freshInstallOpensAtVersion22WithEveryTable() throws Exception {
        // This test writes no database file beforehand, so getInstance creates the schema at the
        // current version.
        AppDatabase db = AppDatabase.getInstance(context());

        assertTrue(AppDatabase.isDatabaseReady(context()));
        // The version is read from the opened SQLite file itself, so it checks what was stored,
        // not a constant in code.
        assertEquals(22, db.getOpenHelper().getReadableDatabase().getVersion());
        Set<String> names = tables(db);
        // Each name in app.ui.DatabaseCallback.TABLES must exist; the table name is the failure
        // message, so a missing table is named in the report.
        for (String table : app.ui.DatabaseCallback.TABLES) assertTrue(table, names.contains(table));
        assertTrue(names.contains("epg_staging"));
        // A new database holds no films, and the count also shows the films table answers a query
        // through its DAO.
        assertEquals(0, (int) off(() -> db.getFilmDao().getCount()));
    }

    @Test
    public void databaseAtVersion6IsUpgradedKeepingItsRows() throws Exception {
        // The old database is written at the iptv_database path in the app's database folder, the
        // file this test expects getInstance to open.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context().getDatabasePath("iptv_database"), null);
        // The statements run in array order, so each index is created after its table and the seed
        // rows go in after all tables exist.
        for (String sql : SCHEMA_6) old.execSQL(sql);
        // The stored user version of 6 is what makes the open step treat the file as old and
        // upgrade it; closing releases the file before getInstance opens it.
        old.setVersion(6);
        old.close();

        // This open finds the version-6 file just written and upgrades it.
        AppDatabase db = AppDatabase.getInstance(context());

        // Reaching 22 means every migration from 6 onward ran against the old file.
        assertEquals(22, db.getOpenHelper().getReadableDatabase().getVersion());
        Set<String> names = tables(db);
        // None of these four tables is in the version-6 schema, so each one present shows a
        // migration created it.
        assertTrue(names.contains("content_hashes"));
        assertTrue(names.contains("group_locks"));
        assertTrue(names.contains("custom_group_entries"));
        assertTrue(names.contains("playlist_sync_mapping"));
        assertTrue("20 -> 21 creates the EPG staging table", names.contains("epg_staging"));
        // The single seeded user keeps its name across the upgrade.
        assertEquals("Alice", off(() -> db.getUserDao().getCurrentUser().name));
        // Film 7 was seeded for user 1 and playlist 1 with a NULL groupId; finding it by those
        // keys shows the films rows and their key columns survive.
        assertEquals("Film A", off(() -> db.getFilmDao().findOneInRange(7, 1, 1).nom));
        // Channel 3 was seeded for user 1 and playlist 1; it is read back through the current
        // channel entity.
        ChaineTVEntity channel = off(() -> db.getChaineTVDao().findByIdForUser(3, 1, 1));
        assertNotNull(channel);
        // The version-6 channels table has no customName column, so the upgraded row holding an
        // empty string, and the display name still giving the seeded name, show the new column is
        // filled for old rows.
        assertEquals("", channel.customName);
        assertEquals("Channel C", channel.getDisplayName());
        // The one favourite seeded for channel 3 is still counted for user 1 and playlist 1.
        assertEquals(1, (int) off(() -> db.getChaineFavoriteDao().countFavoriteChannels(1, 1)));
        // Group 1 was seeded with a NULL type; after the upgrade this row reads as VOD.
        assertEquals("VOD", off(() -> db.getGroupDao().findById(1).type));
        // One EPG row was seeded at version 6, yet this query with these arguments finds no
        // programme after the upgrade.
        assertEquals(0, (int) off(() -> db.getEpgDao().findPrograms(10, "%", 1).size()));
        // content_hashes only exists after migrating, so writing a hash for film 7 and reading "h"
        // back shows the new table takes rows through its DAO, not just that it was created.
        offRun(() -> db.getContentHashDao().insertOrUpdate(new ContentHashEntity("film", 7, 1, 1, "h", 1)));
        assertEquals("h", off(() -> db.getContentHashDao().findHash("film", 1, 7, 1)));
    }
}
