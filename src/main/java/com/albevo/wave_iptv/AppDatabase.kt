/*
 * Holds the app's single Room database and the recovery around it. getInstance builds the
 * "iptv_database" instance under a lock and opens it at once, so the migrations from version 6 to
 * 22 run before any caller uses it. Later calls rebuild the instance when isOpen reports false or
 * the check itself throws. isDatabaseReady turns getInstance into a yes/no answer and retries
 * once. Two static helpers run raw SQL on a SupportSQLiteDatabase passed in by their caller: one
 * checks and repairs room_table_modification_log, and one creates epg_staging with its indexes.
 */
package com.albevo.wave_iptv

import android.content.Context
import android.database.Cursor
import android.util.Log

import com.albevo.wave_iptv.dao.ChaineFavoriteDao
import com.albevo.wave_iptv.dao.ContentHashDao
import com.albevo.wave_iptv.dao.ContinueWatchingDao
import com.albevo.wave_iptv.dao.CustomGroupEntryDao
import com.albevo.wave_iptv.dao.EpisodeProgressDao
import com.albevo.wave_iptv.dao.FilmProgressDao
import com.albevo.wave_iptv.dao.GroupDao
import com.albevo.wave_iptv.dao.GroupLockDao
import com.albevo.wave_iptv.dao.GroupVisibilityDao
import com.albevo.wave_iptv.dao.MovieFavoriteDao
import com.albevo.wave_iptv.dao.ParentalCodeDao
import com.albevo.wave_iptv.dao.PlaylistDao
import com.albevo.wave_iptv.dao.PlaylistSyncMappingDao
import com.albevo.wave_iptv.dao.ReminderDao
import com.albevo.wave_iptv.dao.SerieFavoriteDao
import com.albevo.wave_iptv.dao.SerieProgressDao
import com.albevo.wave_iptv.dao.UserDao
import com.albevo.wave_iptv.dao.WatchHistoryDao

import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

import app.ui.AppDatabaseMigration
import app.ui.MigrationCallback

import java.util.concurrent.Executors

/**
 * Room.databaseBuilder loads the concrete subclass, and that subclass implements each abstract DAO
 * getter. Every getter returns a DAO created for one database instance, so a DAO taken before
 * getInstance replaces the instance stays bound to the old one.
 */
abstract class AppDatabase : RoomDatabase(){
    abstract fun getFilmDao(): FilmDao
    abstract fun getSerieDao(): SerieDao
    abstract fun getChaineTVDao(): ChaineTVDao
    abstract fun getEpgDao(): EPGDao
    abstract fun getEpisodeDao(): EpisodeDao
    abstract fun getUserDao(): UserDao
    abstract fun getPlaylistDao(): PlaylistDao
    abstract fun getGroupDao(): GroupDao
    abstract fun getMovieFavoriteDao(): MovieFavoriteDao
    abstract fun getSerieFavoriteDao(): SerieFavoriteDao
    abstract fun getChaineFavoriteDao(): ChaineFavoriteDao
    abstract fun getFilmProgressDao(): FilmProgressDao
    abstract fun getSerieProgressDao(): SerieProgressDao
    abstract fun getEpisodeProgressDao(): EpisodeProgressDao
    abstract fun getWatchHistoryDao(): WatchHistoryDao
    abstract fun getParentalCodeDao(): ParentalCodeDao
    abstract fun getGroupVisibilityDao(): GroupVisibilityDao
    abstract fun getGroupLockDao(): GroupLockDao
    abstract fun getContinueWatchingDao(): ContinueWatchingDao
    abstract fun getReminderDao(): ReminderDao
    abstract fun getContentHashDao(): ContentHashDao
    abstract fun getCustomGroupEntryDao(): CustomGroupEntryDao
    abstract fun getPlaylistSyncMappingDao(): PlaylistSyncMappingDao
    
    @get:androidx.annotation.Keep
    final override val isOpen: Boolean
        get() = try {
            super.isOpen
        } catch (e: Exception) {
            false
        }
    
    companion object {
        /**
         * Volatile so the unlocked null and isOpen checks in getInstance see an instance that
         * another thread published inside the lock. Every assignment to INSTANCE happens inside
         * synchronized(lock).
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null
        private val lock = Any()  // Verrou d'initialisation de l'instance
        /**
         * True only while the first-build path runs. It is read and written only inside
         * synchronized(lock), and that lock is reentrant, so no other thread can see it true. Only
         * a nested call on the thread that is building can.
         */
        private var migrating = false  // Initialisation en cours
        
        /**
         * Vérifie le schéma de room_table_modification_log et recrée la table si les colonnes
         * (table_id, invalidated) ne sont pas présentes.
         */
        @JvmStatic
        fun repairRoomTableModificationLog(db: SupportSQLiteDatabase) {
            // Starts true so that any outcome that does not prove the schema right ends in
            // recreation: a missing table, a wrong column count or an exception.
            var needsRecreate = true
            var cursor: Cursor? = null
            try {
                cursor = db.query("PRAGMA table_info('room_table_modification_log')")
                if (cursor.getCount() == 2) {
                    var hasTableId = -1
                    var hasInvalidated = -1
                    // Column names are compared without regard to case. The cursor position is
                    // stored, but only whether it is still the -1 sentinel matters afterwards.
                    while (cursor.moveToNext()) {
                        val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                        when {
                            "table_id".equals(name, ignoreCase = true) -> hasTableId = cursor.getPosition()
                            "invalidated".equals(name, ignoreCase = true) -> hasInvalidated = cursor.getPosition()
                        }
                    }
                    // Example: rows named table_id and invalidated give positions 0 and 1, so
                    // needsRecreate is false. Rows named table_id and other leave hasInvalidated
                    // at -1, so the table is rebuilt.
                    needsRecreate = (hasTableId == -1 || hasInvalidated == -1)
                }
            } catch (e: Exception) {
                // The exception is logged and swallowed, so the method goes on with needsRecreate
                // still true and recreates the table.
                Log.w("AppDatabase", "Impossible de vérifier room_table_modification_log, recréation forcée", e)
            } finally {
                cursor?.close()
            }
            // Dropping the table discards any rows it held. The new table has table_id as its
            // INTEGER PRIMARY KEY and invalidated defaulting to 0.
            if (needsRecreate) {
                Log.w("AppDatabase", "Schéma room_table_modification_log incorrect - recréation pour compatibilité Room.")
                db.execSQL("DROP TABLE IF EXISTS room_table_modification_log")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS room_table_modification_log (" +
                        "table_id INTEGER PRIMARY KEY, " +
                        "invalidated INTEGER NOT NULL DEFAULT 0" +
                        ")"
                )
            }
        }

        /**
         * Crée la table epg_staging et ses index si elles n'existent pas.
         */
        @JvmStatic
        fun createEpgStaging(db: SupportSQLiteDatabase) {
            try {
                // IF NOT EXISTS on the table and on every index makes repeat calls no-ops. The
                // playlistId foreign key deletes staging rows along with their playlist, but only
                // on a connection with foreign keys on, which onDatabaseOpened in AppDatabase_Impl
                // sets.
                db.execSQL("CREATE TABLE IF NOT EXISTS `epg_staging` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playlistId` INTEGER, `channel` TEXT, `title` TEXT, `desc` TEXT, `start` TEXT, `stop` TEXT, `isEmpty` INTEGER NOT NULL, `durationMinutes` INTEGER NOT NULL, `startPosition` INTEGER NOT NULL, FOREIGN KEY(`playlistId`) REFERENCES `playlists`(`playlistId`) ON UPDATE NO ACTION ON DELETE CASCADE)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_staging_channel` ON `epg_staging` (`channel`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_staging_start` ON `epg_staging` (`start`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_staging_playlistId_channel_start` ON `epg_staging` (`playlistId`, `channel`, `start`)")
                // This index rejects a second row with the same playlistId, channel, start and
                // stop. All four columns are nullable, and SQLite treats NULLs as distinct in
                // unique indexes, so rows with a NULL in any of them never collide.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_epg_staging_playlistId_channel_start_stop` ON `epg_staging` (`playlistId`, `channel`, `start`, `stop`)")
            } catch (e: Exception) {
                // Logged, then rethrown, so the caller still sees the failure. The caller may
                // otherwise be left with the table created but some of its indexes missing.
                Log.e("AppDatabase", "Erreur lors de la création de epg_staging", e)
                throw e
            }
        }
        
        // Migrations successives de la version 6 à la version 22
        private val MIGRATION_6_7 = AppDatabaseMigration(6, 7, 7)
        
        /**
         * Declaration order does not follow version order. Room chooses the upgrade path from each
         * migration's start and end versions, not from the order here or in addMigrations.
         */
        private val MIGRATION_18_19 = AppDatabaseMigration(18, 19, 8)
        
        private val MIGRATION_19_20 = AppDatabaseMigration(19, 20, 9)
        
        private val MIGRATION_20_21 = AppDatabaseMigration(20, 21, 10)
        
        private val MIGRATION_21_22 = AppDatabaseMigration(21, 22, 11)
        
        private val MIGRATION_7_8 = AppDatabaseMigration(7, 8, 12)
        
        private val MIGRATION_8_9 = AppDatabaseMigration(8, 9, 13)
        
        private val MIGRATION_9_10 = AppDatabaseMigration(9, 10, 14)
        
        private val MIGRATION_10_11 = AppDatabaseMigration(10, 11, 15)
        
        private val MIGRATION_11_12 = AppDatabaseMigration(11, 12, 0)
        
        private val MIGRATION_12_13 = AppDatabaseMigration(12, 13, 1)
        
        private val MIGRATION_13_14 = AppDatabaseMigration(13, 14, 2)
        
        private val MIGRATION_14_15 = AppDatabaseMigration(14, 15, 3)
        
        private val MIGRATION_15_16 = AppDatabaseMigration(15, 16, 4)
        
        private val MIGRATION_16_17 = AppDatabaseMigration(16, 17, 5)
        
        private val MIGRATION_17_18 = AppDatabaseMigration(17, 18, 6)
        
        /**
         * Renvoie l'instance unique de la base, en la créant ou en la rouvrant si elle est fermée.
         */
        @JvmStatic
        fun getInstance(context: Context): AppDatabase? {
            // The unlocked check lets a live instance return without taking the lock. The second
            // check inside the lock stops two threads that both saw null from building twice.
            if (INSTANCE == null) {
                synchronized(lock) {
                    if (INSTANCE == null) {
                        // Reached only by a nested call on the thread already building. It waits
                        // 100 ms and returns the instance if one has appeared; otherwise it goes
                        // on to build.
                        if (migrating) {
                            Log.w("AppDatabase", "Tentative d'initialisation multiple de la base de données")
                            // Restores the interrupt flag, which sleep clears when it throws, so
                            // callers further up can still see the interrupt.
                            try { Thread.sleep(100) } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
                            if (INSTANCE != null) return INSTANCE
                        }
                        
                        try {
                            migrating = true
                            Log.d("AppDatabase", "⚡ COLD BOOT: Initialisation DB ultra-rapide (v12)...")
                            
                            // Uses the application context, so the long-lived instance never holds
                            // on to an Activity passed in as context.
                            val builder = Room.databaseBuilder(
                                context.applicationContext,
                                AppDatabase::class.java,
                                "iptv_database"
                            )
                            builder.setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                            builder.addMigrations(
                                MIGRATION_6_7,
                                MIGRATION_7_8,
                                MIGRATION_8_9,
                                MIGRATION_9_10,
                                MIGRATION_10_11,
                                MIGRATION_11_12,
                                MIGRATION_12_13,
                                MIGRATION_13_14,
                                MIGRATION_14_15,
                                MIGRATION_15_16,
                                MIGRATION_16_17,
                                MIGRATION_17_18,
                                MIGRATION_18_19,
                                MIGRATION_19_20,
                                MIGRATION_20_21,
                                MIGRATION_21_22
                            )
                            // A single-thread executor runs Room's background query tasks one at a
                            // time, in the order they were submitted.
                            builder.setQueryExecutor(Executors.newSingleThreadExecutor())
                            // The MigrationCallback argument is 0 here, 1 after a false isOpen() check
                            // and 2 after an exception, one value per build path.
                            builder.addCallback(MigrationCallback(0))
                            INSTANCE = builder.build()
                            // Room opens (and migrates) lazily; open now so isOpen() reports the real state.
                            INSTANCE!!.openHelper.writableDatabase
                            
                            Log.d("AppDatabase", "Base de données initialisée/migrée avec succès (v12)")
                        } finally {
                            // migrating is reset even when build or open throws, and the exception
                            // then leaves getInstance. If opening threw, INSTANCE already holds
                            // the new unopened instance; the next call finds it not open and
                            // rebuilds it.
                            migrating = false
                        }
                    }
                }
            } else {
                // Path for an existing instance. A false isOpen, which the override also returns
                // when its own check throws, leads to a rebuild with MigrationCallback(1).
                try {
                    // Vérifier l'état de la base de données uniquement
                    val isOpen = INSTANCE!!.isOpen
                    if (!isOpen) {
                        synchronized(lock) {
                            // Rechecked under the lock, so when several threads saw the instance
                            // closed, only the first one to get the lock rebuilds it.
                            if (!INSTANCE!!.isOpen) {
                                val builder = Room.databaseBuilder(
                                    context.applicationContext,
                                    AppDatabase::class.java,
                                    "iptv_database"
                                )
                                builder.setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                                builder.addMigrations(
                                    MIGRATION_6_7,
                                    MIGRATION_7_8,
                                    MIGRATION_8_9,
                                    MIGRATION_9_10,
                                    MIGRATION_10_11,
                                    MIGRATION_11_12,
                                    MIGRATION_12_13,
                                    MIGRATION_13_14,
                                    MIGRATION_14_15,
                                    MIGRATION_15_16,
                                    MIGRATION_16_17,
                                    MIGRATION_17_18,
                                    MIGRATION_18_19,
                                    MIGRATION_19_20,
                                    MIGRATION_20_21,
                                    MIGRATION_21_22
                                )
                                builder.addCallback(MigrationCallback(1))
                                INSTANCE = builder.build()
                                // Room opens (and migrates) lazily; open now so isOpen() reports the real state.
                                INSTANCE!!.openHelper.writableDatabase
                                
                                Log.d("AppDatabase", "✅ Base de données réouverte avec succès (v12)")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from the check or from the rebuild above lands here and
                    // triggers one more rebuild, this time with MigrationCallback(2).
                    Log.e("AppDatabase", "❌ Erreur lors de la vérification/réouverture de la base de données", e)
                    // En cas d'erreur, recréer l'instance
                    synchronized(lock) {
                        try {
                            val builder = Room.databaseBuilder(
                                context.applicationContext,
                                AppDatabase::class.java,
                                "iptv_database"
                            )
                            builder.addMigrations(
                                MIGRATION_6_7,
                                MIGRATION_7_8,
                                MIGRATION_8_9,
                                MIGRATION_9_10,
                                MIGRATION_10_11,
                                MIGRATION_11_12,
                                MIGRATION_12_13,
                                MIGRATION_13_14,
                                MIGRATION_14_15,
                                MIGRATION_15_16,
                                MIGRATION_16_17,
                                MIGRATION_17_18,
                                MIGRATION_18_19,
                                MIGRATION_19_20,
                                MIGRATION_20_21,
                                MIGRATION_21_22
                            )
                            builder.addCallback(MigrationCallback(2))
                            // If build() throws, INSTANCE keeps its previous value. If only the
                            // open below throws, INSTANCE already holds the new, unopened
                            // instance.
                            INSTANCE = builder.build()
                            // Room opens (and migrates) lazily; open now so isOpen() reports the real state.
                            INSTANCE!!.openHelper.writableDatabase
                            
                            Log.d("AppDatabase", "✅ Base de données recréée après erreur (v12)")
                        } catch (e2: Exception) {
                            // Journaliser l'erreur, l'instance actuelle sera retournée
                            Log.e("AppDatabase", "❌ Échec de la recréation de la base de données", e2)
                        }
                    }
                }
            }
            // Returns non-null once any build has assigned INSTANCE. A failed first build throws
            // out of this method rather than returning null.
            return INSTANCE
        }
        
        /**
         * Vérifie de manière sûre si la base de données est prête.
         */
        @JvmStatic
        fun isDatabaseReady(context: Context?): Boolean {
            // A null context gives false without creating or touching the instance.
            if (context == null) {
                return false
            }
            return try {
                val db = getInstance(context)
                // La base est prête si elle est ouverte
                if (db != null && db.isOpen) {
                    return true
                }
                
                // Sinon, on réessaie une fois via getInstance
                if (db != null) {
                    // This second call goes through the else branch of getInstance, which rebuilds
                    // when isOpen() is still false.
                    val dbReopened = getInstance(context)
                    // True only if the second call left an open instance. When that rebuild failed
                    // and was only logged, the unopened instance makes this false.
                    return dbReopened != null && dbReopened.isOpen
                }
                
                false
            } catch (e: Exception) {
                Log.e("AppDatabase", "Erreur lors de la vérification/réouverture de la base de données", e)
                false
            }
        }
        
    }
}
