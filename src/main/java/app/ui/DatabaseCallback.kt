/*
 * Builds and checks the on-disk schema of the app's Room database. Room calls createAllTables on a
 * new file, dropAllTables on a destructive reset, onValidateSchema after migrating, and onCreate
 * and onOpen at those moments; the last two and the drop pass straight on to the database object.
 * All table SQL lives in the companion: shared foreign-key clauses and a per-table index builder
 * are spliced into SCHEMA, and TABLES names every table both for dropping and for the
 * post-migration check.
 */
package app.ui

import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import com.albevo.wave_iptv.AppDatabase_Impl

/**
 * Room's open-helper delegate for AppDatabase at schema version 22: creates the 27 tables of a
 * fresh install (the schema the migrations 6 -> 22 reach), drops them, checks after a migration that
 * every table is there, and hands onCreate/onOpen back to the database.
 */
class DatabaseCallback(private val database: AppDatabase_Impl) : RoomOpenHelper.Delegate(22) {

    /**
     * Runs the whole schema, then Room's bookkeeping table; IF NOT EXISTS in every statement makes
     * a repeat run skip what already exists rather than fail.
     */
    override fun createAllTables(db: SupportSQLiteDatabase) {
        // Statements run in array order, users and playlists before the tables whose foreign keys
        // name them.
        for (sql in SCHEMA) db.execSQL(sql)
        // room_master_table holds a single row whose identity_hash Room compares with the hash it
        // expects on later opens, so it must change together with the schema text.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one row at that id even if table creation runs again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2b97293ace4e49e1b7002495dec492b2')")
    }

    /**
     * Drops each table named in TABLES; a table in SCHEMA but missing from TABLES would survive a
     * reset, so the two lists must name the same 27 tables.
     */
    override fun dropAllTables(db: SupportSQLiteDatabase) {
        // IF EXISTS lets the drop pass over tables a given file never had.
        for (table in TABLES) db.execSQL("DROP TABLE IF EXISTS `$table`")
        // Handed to the database only after every drop has run.
        database.onTablesDropped(db)
    }

    /**
     * Creation is passed straight to the database object; this delegate adds no work of its own.
     */
    override fun onCreate(db: SupportSQLiteDatabase) {
        database.onDatabaseCreated(db)
    }

    /**
     * Each open of the file is likewise passed on unchanged.
     */
    override fun onOpen(db: SupportSQLiteDatabase) {
        database.onDatabaseOpened(db)
    }

    /**
     * Nothing runs before a migration here.
     */
    override fun onPreMigrate(db: SupportSQLiteDatabase) {}

    /**
     * Nothing runs after one either; onValidateSchema is the only post-migration step.
     */
    override fun onPostMigrate(db: SupportSQLiteDatabase) {}

    /** After a migration every table of the schema must exist. */
    override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        // Collects every table name in the file, including SQLite's and Room's own such as
        // sqlite_sequence, which AUTOINCREMENT creates; extra names never fail the check.
        val found = HashSet<String>()
        // use closes the cursor even if reading throws.
        db.query("SELECT name FROM sqlite_master WHERE type = 'table'").use { while (it.moveToNext()) found.add(it.getString(0)) }
        // Only table names are compared; column lists and indexes take no part in the result.
        val missing = TABLES.filter { it !in found }
        // Example: if content_hashes was never created, missing is [content_hashes] and the
        // message lists it beside the tables found; Room treats a false result as a failed
        // migration.
        return if (missing.isEmpty()) RoomOpenHelper.ValidationResult(true, null)
        else RoomOpenHelper.ValidationResult(false, "Expected tables $missing, found $found")
    }

    companion object {
        /** The tables Room watches, in the order AppDatabase_Impl lists them. */
        @JvmField
        val TABLES = arrayOf("films", "series", "chaines_tv", "epg", "episodes", "users", "playlists", "groups",
            "movie_favorites", "serie_favorites", "chaine_favorites", "film_progress", "serie_progress", "episode_progress",
            "device_info", "watch_history", "search_queries", "settings", "parental_codes", "group_visibility", "group_locks",
            "continue_watching", "reminders", "user_stats", "content_hashes", "custom_group_entries", "playlist_sync_mapping")

        /**
         * Rows tied to a profile go with it: ON DELETE CASCADE removes them when the users row is
         * deleted, where SQLite enforces foreign keys.
         */
        private const val USER_FK = "FOREIGN KEY(`userId`) REFERENCES `users`(`userId`) ON UPDATE NO ACTION ON DELETE CASCADE"
        /**
         * The same rule for playlists; groups, epg, favourites, progress, history and sync rows
         * all carry it.
         */
        private const val PLAYLIST_FK = "FOREIGN KEY(`playlistId`) REFERENCES `playlists`(`playlistId`) ON UPDATE NO ACTION ON DELETE CASCADE"
        /**
         * Content rows follow user and playlist deletes but only lose their group link: deleting a
         * group sets groupId to NULL, so the film, series or channel itself stays.
         */
        private const val CONTENT_FKS = "FOREIGN KEY(`userId`) REFERENCES `users`(`userId`) ON UPDATE NO ACTION ON DELETE CASCADE, " +
            "$PLAYLIST_FK, FOREIGN KEY(`groupId`) REFERENCES `groups`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL"

        /**
         * Four plain indexes per content table, named as index_<table>_<columns>; for example
         * contentIndexes("films") yields index_films_playlistId_groupId, index_films_id,
         * index_films_userId and index_films_groupId.
         */
        private fun contentIndexes(table: String) = arrayOf(
            "CREATE INDEX IF NOT EXISTS `index_${table}_playlistId_groupId` ON `$table` (`playlistId`, `groupId`)",
            "CREATE INDEX IF NOT EXISTS `index_${table}_id` ON `$table` (`id`)",
            "CREATE INDEX IF NOT EXISTS `index_${table}_userId` ON `$table` (`userId`)",
            "CREATE INDEX IF NOT EXISTS `index_${table}_groupId` ON `$table` (`groupId`)")

        /**
         * Creation order, with the spread operator splicing each content table's four indexes
         * after its CREATE TABLE. Rules set here: films, series and chaines_tv key on (id, userId,
         * playlistId), so one stream id exists once per profile and playlist; groups allow one row
         * per (playlistId, originalName, type); epg refuses a second programme with the same
         * playlist, channel, start and stop; content_hashes keeps one hash per type, id, user and
         * playlist. dateAjout defaults to epoch seconds times 1000, so 1000 s gives 1 000 000 ms,
         * while addedDate's CURRENT_TIMESTAMP default is a text stamp.
         */
        private val SCHEMA: Array<String> = arrayOf(
            "CREATE TABLE IF NOT EXISTS `users` (`userId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `avatar` TEXT, `created_at` INTEGER, `last_active_at` INTEGER)",
            "CREATE TABLE IF NOT EXISTS `playlists` (`playlistId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userOwnerId` INTEGER NOT NULL, `name` TEXT, `type` TEXT, `serverUrl` TEXT, `username` TEXT, `password` TEXT, `isActive` INTEGER NOT NULL, `addedDate` INTEGER, `lastUpdateDate` INTEGER, `epgUrl` TEXT, FOREIGN KEY(`userOwnerId`) REFERENCES `users`(`userId`) ON UPDATE NO ACTION ON DELETE CASCADE)",
            "CREATE INDEX IF NOT EXISTS `index_playlists_userOwnerId` ON `playlists` (`userOwnerId`)",
            "CREATE TABLE IF NOT EXISTS `groups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playlistId` INTEGER NOT NULL, `categoryId` TEXT, `originalName` TEXT, `customName` TEXT, `type` TEXT, `displayOrder` INTEGER NOT NULL, `addedOn` INTEGER, `isVisible` INTEGER NOT NULL, `userId` INTEGER, `isCustom` INTEGER NOT NULL DEFAULT 0, `accentColor` TEXT, $PLAYLIST_FK)",
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_groups_playlistId_originalName_type` ON `groups` (`playlistId`, `originalName`, `type`)",
            "CREATE TABLE IF NOT EXISTS `films` (`id` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `idGroupe` INTEGER NOT NULL DEFAULT 0, `nom` TEXT, `urlStream` TEXT, `logoUrl` TEXT, `description` TEXT, `note` TEXT, `groupe` TEXT DEFAULT 'Autres', `category_id` TEXT, `type` TEXT, `tvgId` TEXT, `qualite` TEXT, `langue` TEXT, `annee` INTEGER, `backdropUrl` TEXT, `realisateur` TEXT, `acteurs` TEXT, `genres` TEXT, `duree` TEXT, `dateSortie` TEXT, `trailerUrl` TEXT, `dateAjout` INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000), `extension` TEXT, `film_progress` INTEGER NOT NULL DEFAULT 0, `film_duration` INTEGER NOT NULL DEFAULT 0, `is_watched` INTEGER NOT NULL DEFAULT 0, `group_order` INTEGER NOT NULL DEFAULT 0, `groupId` INTEGER, PRIMARY KEY(`id`, `userId`, `playlistId`), $CONTENT_FKS)",
            *contentIndexes("films"),
            "CREATE TABLE IF NOT EXISTS `series` (`id` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `nom` TEXT, `urlStream` TEXT, `logoUrl` TEXT, `groupe` TEXT DEFAULT 'Autres', `description` TEXT, `note` TEXT, `idGroupe` INTEGER NOT NULL DEFAULT 0, `episodeProgress` INTEGER NOT NULL DEFAULT 0, `episodeDuration` INTEGER NOT NULL DEFAULT 0, `tvgId` TEXT, `qualite` TEXT, `isWatched` INTEGER NOT NULL DEFAULT 0, `backdropUrl` TEXT, `trailerUrl` TEXT, `dateAjout` INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000), `extension` TEXT, `category_id` TEXT, `group_order` INTEGER NOT NULL DEFAULT 0, `genres` TEXT, `dateSortie` TEXT, `dureeEpisode` INTEGER NOT NULL DEFAULT 0, `acteurs` TEXT, `realisateur` TEXT, `nomSerie` TEXT, `saisonN` INTEGER NOT NULL DEFAULT 0, `episodeN` INTEGER NOT NULL DEFAULT 0, `titreEpisode` TEXT, `groupId` INTEGER, PRIMARY KEY(`id`, `userId`, `playlistId`), $CONTENT_FKS)",
            *contentIndexes("series"),
            "CREATE TABLE IF NOT EXISTS `chaines_tv` (`id` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `nom` TEXT, `urlStream` TEXT, `logoUrl` TEXT, `tvgId` TEXT, `dateAjout` INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000), `tv_archive` INTEGER NOT NULL DEFAULT 0, `tvArchiveDuration` INTEGER DEFAULT 0, `category_id` TEXT, `displayOrder` INTEGER DEFAULT -1, `originalOrder` INTEGER DEFAULT -1, `customName` TEXT NOT NULL DEFAULT '', `isHidden` INTEGER NOT NULL DEFAULT 0, `idGroupe` INTEGER NOT NULL DEFAULT 0, `groupe` TEXT DEFAULT 'Autres', `isFavorite` INTEGER NOT NULL DEFAULT 0, `group_order` INTEGER NOT NULL DEFAULT 0, `groupId` INTEGER, PRIMARY KEY(`id`, `userId`, `playlistId`), $CONTENT_FKS)",
            *contentIndexes("chaines_tv"),
            "CREATE INDEX IF NOT EXISTS `index_chaines_tv_tvgId` ON `chaines_tv` (`tvgId`)",
            "CREATE INDEX IF NOT EXISTS `index_chaines_tv_groupId_displayOrder` ON `chaines_tv` (`groupId`, `displayOrder`)",
            "CREATE TABLE IF NOT EXISTS `epg` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playlistId` INTEGER, `channel` TEXT, `title` TEXT, `desc` TEXT, `start` TEXT, `stop` TEXT, `isEmpty` INTEGER NOT NULL DEFAULT 0, `durationMinutes` INTEGER NOT NULL DEFAULT 0, `startPosition` INTEGER NOT NULL DEFAULT 0, $PLAYLIST_FK)",
            "CREATE INDEX IF NOT EXISTS `index_epg_channel` ON `epg` (`channel`)",
            "CREATE INDEX IF NOT EXISTS `index_epg_start` ON `epg` (`start`)",
            "CREATE INDEX IF NOT EXISTS `index_epg_playlistId_channel_start` ON `epg` (`playlistId`, `channel`, `start`)",
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_epg_playlistId_channel_start_stop` ON `epg` (`playlistId`, `channel`, `start`, `stop`)",
            "CREATE TABLE IF NOT EXISTS `episodes` (`id` TEXT NOT NULL, `userId` INTEGER, `playlistId` INTEGER, `serie_id` TEXT, `episodeNum` INTEGER NOT NULL, `title` TEXT, `season` INTEGER NOT NULL, `containerExtension` TEXT, `durationSecs` INTEGER NOT NULL, `duration` TEXT, `videoCodec` TEXT, `videoWidth` INTEGER NOT NULL, `videoHeight` INTEGER NOT NULL, `videoFrameRate` TEXT, `audioCodec` TEXT, `audioChannels` INTEGER NOT NULL, `audioLanguage` TEXT, `audioBitrate` INTEGER NOT NULL, `bitrate` INTEGER NOT NULL, `added` TEXT, `directSource` TEXT, `thumbnailUrl` TEXT, `episodeProgress` INTEGER NOT NULL DEFAULT 0, `episodeDuration` INTEGER NOT NULL DEFAULT 0, `isWatched` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`), FOREIGN KEY(`userId`) REFERENCES `users`(`userId`) ON UPDATE NO ACTION ON DELETE SET NULL, $PLAYLIST_FK)",
            "CREATE INDEX IF NOT EXISTS `index_episodes_userId_playlistId_serie_id` ON `episodes` (`userId`, `playlistId`, `serie_id`)",
            "CREATE INDEX IF NOT EXISTS `index_episodes_userId_playlistId_serie_id_season` ON `episodes` (`userId`, `playlistId`, `serie_id`, `season`)",
            "CREATE INDEX IF NOT EXISTS `index_episodes_userId_playlistId_serie_id_season_episodeNum` ON `episodes` (`userId`, `playlistId`, `serie_id`, `season`, `episodeNum`)",
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_episodes_id` ON `episodes` (`id`)",
            "CREATE INDEX IF NOT EXISTS `index_episodes_playlistId` ON `episodes` (`playlistId`)",
            "CREATE TABLE IF NOT EXISTS `movie_favorites` (`userId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `movieId` INTEGER NOT NULL, `addedDate` INTEGER DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY(`userId`, `playlistId`, `movieId`), $USER_FK, $PLAYLIST_FK)",
            "CREATE INDEX IF NOT EXISTS `index_movie_favorites_userId_playlistId` ON `movie_favorites` (`userId`, `playlistId`)",
            "CREATE INDEX IF NOT EXISTS `index_movie_favorites_movieId` ON `movie_favorites` (`movieId`)",
            "CREATE INDEX IF NOT EXISTS `index_movie_favorites_addedDate` ON `movie_favorites` (`addedDate`)",
            "CREATE INDEX IF NOT EXISTS `index_movie_favorites_playlistId` ON `movie_favorites` (`playlistId`)",
            "CREATE TABLE IF NOT EXISTS `serie_favorites` (`userId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `serieId` INTEGER NOT NULL, `addedDate` INTEGER DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY(`userId`, `playlistId`, `serieId`), $USER_FK, $PLAYLIST_FK)",
            "CREATE INDEX IF NOT EXISTS `index_serie_favorites_userId_playlistId` ON `serie_favorites` (`userId`, `playlistId`)",
            "CREATE INDEX IF NOT EXISTS `index_serie_favorites_serieId` ON `serie_favorites` (`serieId`)",
            "CREATE INDEX IF NOT EXISTS `index_serie_favorites_addedDate` ON `serie_favorites` (`addedDate`)",
            "CREATE INDEX IF NOT EXISTS `index_serie_favorites_playlistId` ON `serie_favorites` (`playlistId`)",
            "CREATE TABLE IF NOT EXISTS `chaine_favorites` (`userId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `chaineId` INTEGER NOT NULL, `addedDate` INTEGER DEFAULT CURRENT_TIMESTAMP, `displayOrder` INTEGER, PRIMARY KEY(`userId`, `playlistId`, `chaineId`), $USER_FK, $PLAYLIST_FK)",
            "CREATE INDEX IF NOT EXISTS `index_chaine_favorites_userId` ON `chaine_favorites` (`userId`)",
            "CREATE INDEX IF NOT EXISTS `index_chaine_favorites_playlistId` ON `chaine_favorites` (`playlistId`)",
            "CREATE INDEX IF NOT EXISTS `index_chaine_favorites_chaineId` ON `chaine_favorites` (`chaineId`)",
            "CREATE TABLE IF NOT EXISTS `film_progress` (`userId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `filmId` INTEGER NOT NULL, `progress` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `isWatched` INTEGER NOT NULL DEFAULT 0, `lastWatchedDate` INTEGER, PRIMARY KEY(`userId`, `playlistId`, `filmId`), $USER_FK, $PLAYLIST_FK)",
            "CREATE INDEX IF NOT EXISTS `index_film_progress_userId_playlistId` ON `film_progress` (`userId`, `playlistId`)",
            "CREATE INDEX IF NOT EXISTS `index_film_progress_filmId` ON `film_progress` (`filmId`)",
            "CREATE INDEX IF NOT EXISTS `index_film_progress_lastWatchedDate` ON `film_progress` (`lastWatchedDate`)",
            "CREATE INDEX IF NOT EXISTS `index_film_progress_playlistId` ON `film_progress` (`playlistId`)",
            "CREATE TABLE IF NOT EXISTS `serie_progress` (`userId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `serieId` INTEGER NOT NULL, `lastSeasonWatched` INTEGER NOT NULL, `lastEpisodeWatched` INTEGER NOT NULL, `isWatched` INTEGER NOT NULL DEFAULT 0, `lastWatchedDate` INTEGER, PRIMARY KEY(`userId`, `playlistId`, `serieId`), $USER_FK, $PLAYLIST_FK)",
            "CREATE INDEX IF NOT EXISTS `index_serie_progress_userId_playlistId` ON `serie_progress` (`userId`, `playlistId`)",
            "CREATE INDEX IF NOT EXISTS `index_serie_progress_serieId` ON `serie_progress` (`serieId`)",
            "CREATE INDEX IF NOT EXISTS `index_serie_progress_lastWatchedDate` ON `serie_progress` (`lastWatchedDate`)",
            "CREATE INDEX IF NOT EXISTS `index_serie_progress_playlistId` ON `serie_progress` (`playlistId`)",
            "CREATE TABLE IF NOT EXISTS `episode_progress` (`userId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `episodeId` TEXT NOT NULL, `serieId` TEXT, `progress` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `isWatched` INTEGER NOT NULL DEFAULT 0, `lastWatchedDate` INTEGER, PRIMARY KEY(`userId`, `playlistId`, `episodeId`), $USER_FK, $PLAYLIST_FK)",
            "CREATE INDEX IF NOT EXISTS `index_episode_progress_playlistId` ON `episode_progress` (`playlistId`)",
            "CREATE TABLE IF NOT EXISTS `device_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceId` TEXT)",
            "CREATE TABLE IF NOT EXISTS `watch_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `contentType` TEXT, `contentId` TEXT, `watchedAt` INTEGER, `durationWatched` INTEGER NOT NULL, `totalDuration` INTEGER NOT NULL, `isFinished` INTEGER NOT NULL, $USER_FK, $PLAYLIST_FK)",
            "CREATE INDEX IF NOT EXISTS `index_watch_history_userId` ON `watch_history` (`userId`)",
            "CREATE INDEX IF NOT EXISTS `index_watch_history_playlistId` ON `watch_history` (`playlistId`)",
            "CREATE TABLE IF NOT EXISTS `search_queries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` INTEGER, `query` TEXT, `searchedAt` INTEGER)",
            "CREATE TABLE IF NOT EXISTS `settings` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))",
            "CREATE TABLE IF NOT EXISTS `parental_codes` (`userId` INTEGER NOT NULL, `pinCode` TEXT, `isActive` INTEGER NOT NULL, `failedAttempts` INTEGER NOT NULL DEFAULT 0, `lastUpdated` INTEGER, PRIMARY KEY(`userId`), $USER_FK)",
            "CREATE TABLE IF NOT EXISTS `group_visibility` (`userId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `isVisible` INTEGER NOT NULL, PRIMARY KEY(`userId`, `groupId`), $USER_FK, FOREIGN KEY(`groupId`) REFERENCES `groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
            "CREATE INDEX IF NOT EXISTS `index_group_visibility_groupId` ON `group_visibility` (`groupId`)",
            "CREATE TABLE IF NOT EXISTS `group_locks` (`userId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `isLocked` INTEGER NOT NULL DEFAULT 1, PRIMARY KEY(`userId`, `playlistId`, `groupId`), $USER_FK, $PLAYLIST_FK, FOREIGN KEY(`groupId`) REFERENCES `groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
            "CREATE INDEX IF NOT EXISTS `index_group_locks_userId` ON `group_locks` (`userId`)",
            "CREATE INDEX IF NOT EXISTS `index_group_locks_playlistId` ON `group_locks` (`playlistId`)",
            "CREATE INDEX IF NOT EXISTS `index_group_locks_groupId` ON `group_locks` (`groupId`)",
            "CREATE TABLE IF NOT EXISTS `continue_watching` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `contentType` TEXT, `contentId` TEXT, `position` INTEGER NOT NULL DEFAULT 0, `duration` INTEGER NOT NULL DEFAULT 0, `updatedAt` INTEGER, $PLAYLIST_FK)",
            "CREATE INDEX IF NOT EXISTS `index_continue_watching_playlistId` ON `continue_watching` (`playlistId`)",
            "CREATE TABLE IF NOT EXISTS `reminders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` INTEGER NOT NULL, `contentType` TEXT, `contentId` TEXT, `title` TEXT, `scheduledAt` INTEGER, `note` TEXT, `isActive` INTEGER NOT NULL, `isRecurring` INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS `user_stats` (`userId` INTEGER NOT NULL, `watchTimeMs` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`userId`))",
            "CREATE TABLE IF NOT EXISTS `content_hashes` (`content_type` TEXT NOT NULL, `content_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `playlist_id` INTEGER NOT NULL, `hash` TEXT NOT NULL, `last_checked` INTEGER NOT NULL, PRIMARY KEY(`content_type`, `content_id`, `user_id`, `playlist_id`))",
            "CREATE INDEX IF NOT EXISTS `index_content_hashes_content_type_user_id_playlist_id` ON `content_hashes` (`content_type`, `user_id`, `playlist_id`)",
            "CREATE INDEX IF NOT EXISTS `index_content_hashes_last_checked` ON `content_hashes` (`last_checked`)",
            "CREATE TABLE IF NOT EXISTS `custom_group_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` INTEGER NOT NULL, `contentType` TEXT NOT NULL, `contentId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `addedAt` INTEGER DEFAULT CURRENT_TIMESTAMP, `position` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`groupId`) REFERENCES `groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
            "CREATE INDEX IF NOT EXISTS `index_custom_group_entries_groupId` ON `custom_group_entries` (`groupId`)",
            "CREATE INDEX IF NOT EXISTS `index_custom_group_entries_userId_contentType` ON `custom_group_entries` (`userId`, `contentType`)",
            "CREATE INDEX IF NOT EXISTS `index_custom_group_entries_contentType_contentId_playlistId` ON `custom_group_entries` (`contentType`, `contentId`, `playlistId`)",
            "CREATE TABLE IF NOT EXISTS `playlist_sync_mapping` (`playlistId` INTEGER NOT NULL, `remotePlaylistUuid` TEXT NOT NULL, `userId` INTEGER NOT NULL, `lastSyncedAt` INTEGER, `lastRevision` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`playlistId`), $PLAYLIST_FK, $USER_FK)",
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_playlist_sync_mapping_remotePlaylistUuid` ON `playlist_sync_mapping` (`remotePlaylistUuid`)",
            "CREATE INDEX IF NOT EXISTS `index_playlist_sync_mapping_userId` ON `playlist_sync_mapping` (`userId`)")
    }
}
