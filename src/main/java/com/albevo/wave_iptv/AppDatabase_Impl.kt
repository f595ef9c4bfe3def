/*
 * Supplies the concrete database class that Room.databaseBuilder loads for AppDatabase.
 * createOpenHelper wires a RoomOpenHelper around DatabaseCallback(this). Three internal hooks for
 * that callback forward drop, create and open events to the builder's callbacks, such as
 * MigrationCallback, and on open also set up foreign keys and change tracking. Each DAO getter
 * returns a DAO built once on first use and bound to this instance. The invalidation tracker
 * watches a fixed list of table names, and clearAllTables empties the tables listed in
 * DatabaseCallback.TABLES inside one transaction.
 */
package com.albevo.wave_iptv

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

import com.albevo.wave_iptv.dao.ChaineFavoriteDao
import com.albevo.wave_iptv.dao.ChaineFavoriteDao_Impl
import com.albevo.wave_iptv.dao.ContentHashDao
import com.albevo.wave_iptv.dao.ContinueWatchingDao
import com.albevo.wave_iptv.dao.ContinueWatchingDao_Impl
import com.albevo.wave_iptv.dao.CustomGroupEntryDao
import com.albevo.wave_iptv.dao.CustomGroupEntryDao_Impl
import com.albevo.wave_iptv.dao.DeviceInfoDao
import com.albevo.wave_iptv.dao.EPGDao_Impl
import com.albevo.wave_iptv.dao.EpisodeDao_Impl
import com.albevo.wave_iptv.dao.EpisodeProgressDao
import com.albevo.wave_iptv.dao.EpisodeProgressDao_Impl
import com.albevo.wave_iptv.dao.FilmProgressDao
import com.albevo.wave_iptv.dao.FilmProgressDao_Impl
import com.albevo.wave_iptv.dao.GroupDao
import com.albevo.wave_iptv.dao.GroupLockDao
import com.albevo.wave_iptv.dao.GroupLockDao_Impl
import com.albevo.wave_iptv.dao.GroupVisibilityDao
import com.albevo.wave_iptv.dao.GroupVisibilityDao_Impl
import com.albevo.wave_iptv.dao.MovieFavoriteDao
import com.albevo.wave_iptv.dao.MovieFavoriteDao_Impl
import com.albevo.wave_iptv.dao.ParentalCodeDao
import com.albevo.wave_iptv.dao.ParentalCodeDao_Impl
import com.albevo.wave_iptv.dao.PlaylistDao
import com.albevo.wave_iptv.dao.PlaylistSyncMappingDao
import com.albevo.wave_iptv.dao.PlaylistSyncMappingDao_Impl
import com.albevo.wave_iptv.dao.ReminderDao
import com.albevo.wave_iptv.dao.ReminderDao_Impl
import com.albevo.wave_iptv.dao.SearchQueryDao
import com.albevo.wave_iptv.dao.SerieDao_Impl
import com.albevo.wave_iptv.dao.SerieFavoriteDao
import com.albevo.wave_iptv.dao.SerieFavoriteDao_Impl
import com.albevo.wave_iptv.dao.SerieProgressDao
import com.albevo.wave_iptv.dao.SerieProgressDao_Impl
import com.albevo.wave_iptv.dao.SettingsDao
import com.albevo.wave_iptv.dao.UserDao
import com.albevo.wave_iptv.dao.UserDao_Impl
import com.albevo.wave_iptv.dao.UserStatDao
import com.albevo.wave_iptv.dao.WatchHistoryDao
import com.albevo.wave_iptv.dao.WatchHistoryDao_Impl

import app.ui.ChaineTVDaoImpl
import app.ui.DatabaseCallback

import app.dao.ContentHashDaoImpl
import app.dao.GroupDao_Impl
import app.dao.PlaylistDaoImpl

import app.data.FilmDaoImpl

import java.util.Collections

/**
 * Room.databaseBuilder finds this class by name, AppDatabase plus "_Impl", in the same package as
 * AppDatabase. Renaming or moving it makes build() fail to find the implementation.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so each DAO is constructed once, on the first getter
   * call, even when threads race. Every DAO receives this database instance, never a later rebuilt
   * one.
   */
  private val _filmDao: Lazy<FilmDao> = lazy {
    FilmDaoImpl(this)
  }

  private val _serieDao: Lazy<SerieDao> = lazy {
    SerieDao_Impl(this)
  }

  private val _chaineTVDao: Lazy<ChaineTVDao> = lazy {
    ChaineTVDaoImpl(this)
  }

  private val _epgDao: Lazy<EPGDao> = lazy {
    EPGDao_Impl(this)
  }

  private val _episodeDao: Lazy<EpisodeDao> = lazy {
    EpisodeDao_Impl(this)
  }

  private val _userDao: Lazy<UserDao> = lazy {
    UserDao_Impl(this)
  }

  private val _playlistDao: Lazy<PlaylistDao> = lazy {
    PlaylistDaoImpl(this)
  }

  private val _groupDao: Lazy<GroupDao> = lazy {
    GroupDao_Impl(this)
  }

  private val _movieFavoriteDao: Lazy<MovieFavoriteDao> = lazy {
    MovieFavoriteDao_Impl(this)
  }

  private val _serieFavoriteDao: Lazy<SerieFavoriteDao> = lazy {
    SerieFavoriteDao_Impl(this)
  }

  private val _chaineFavoriteDao: Lazy<ChaineFavoriteDao> = lazy {
    ChaineFavoriteDao_Impl(this)
  }

  private val _filmProgressDao: Lazy<FilmProgressDao> = lazy {
    FilmProgressDao_Impl(this)
  }

  private val _serieProgressDao: Lazy<SerieProgressDao> = lazy {
    SerieProgressDao_Impl(this)
  }

  private val _episodeProgressDao: Lazy<EpisodeProgressDao> = lazy {
    EpisodeProgressDao_Impl(this)
  }

  private val _watchHistoryDao: Lazy<WatchHistoryDao> = lazy {
    WatchHistoryDao_Impl(this)
  }

  private val _parentalCodeDao: Lazy<ParentalCodeDao> = lazy {
    ParentalCodeDao_Impl(this)
  }

  private val _groupVisibilityDao: Lazy<GroupVisibilityDao> = lazy {
    GroupVisibilityDao_Impl(this)
  }

  private val _groupLockDao: Lazy<GroupLockDao> = lazy {
    GroupLockDao_Impl(this)
  }

  private val _continueWatchingDao: Lazy<ContinueWatchingDao> = lazy {
    ContinueWatchingDao_Impl(this)
  }

  private val _reminderDao: Lazy<ReminderDao> = lazy {
    ReminderDao_Impl(this)
  }

  private val _contentHashDao: Lazy<ContentHashDao> = lazy {
    ContentHashDaoImpl(this)
  }

  private val _customGroupEntryDao: Lazy<CustomGroupEntryDao> = lazy {
    CustomGroupEntryDao_Impl(this)
  }

  private val _playlistSyncMappingDao: Lazy<PlaylistSyncMappingDao> = lazy {
    PlaylistSyncMappingDao_Impl(this)
  }

  public override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // The two strings are passed as RoomOpenHelper's identity hash and legacy hash, which it
    // checks against the hash stored in the database file on open. DatabaseCallback(this) is the
    // delegate RoomOpenHelper calls on create, open and migration.
    val _openCallback: RoomOpenHelper = RoomOpenHelper(config, DatabaseCallback(this), "2b97293ace4e49e1b7002495dec492b2", "98ec359007359212b68dbb5ae57f1b05")
    // The file name comes from the builder ("iptv_database" in getInstance). The helper factory is
    // the builder's, which defaults to the framework SQLite one.
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build()
    return config.sqliteOpenHelperFactory.create(_sqliteConfig)
  }

  public override fun createInvalidationTracker(): InvalidationTracker {
    // No shadow tables or views exist, so both maps stay empty.
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap<String, Set<String>>(0)
    // Only the 27 names listed here are tracked. Writes to a table outside this list, such as
    // epg_staging, notify no observer.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "films", "series", "chaines_tv", "epg", "episodes", "users", "playlists", "groups", "movie_favorites", "serie_favorites", "chaine_favorites", "film_progress", "serie_progress", "episode_progress", "device_info", "watch_history", "search_queries", "settings", "parental_codes", "group_visibility", "group_locks", "continue_watching", "reminders", "user_stats", "content_hashes", "custom_group_entries", "playlist_sync_mapping")
  }

  /**
   * No auto-migrations are declared, so every schema upgrade comes from the manual migrations that
   * getInstance adds to the builder.
   */
  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrations: HashSet<Class<out AutoMigrationSpec>> = HashSet<Class<out AutoMigrationSpec>>()
    return _autoMigrations
  }

  /**
   * Empty for the same reason: without auto-migration specs there are no auto-migrations to
   * create.
   */
  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = ArrayList<Migration>()

  protected override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    // Every DAO class maps to an empty list, meaning none of them requires a type converter. The
    // map also names DeviceInfoDao, SearchQueryDao, SettingsDao and UserStatDao, none of which has
    // a getter in AppDatabase.
    val _typeConvertersMap: HashMap<Class<*>, List<Class<*>>> = HashMap<Class<*>, List<Class<*>>>()
    _typeConvertersMap.put(FilmDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(SerieDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(ChaineTVDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(EPGDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(EpisodeDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(UserDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(PlaylistDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(GroupDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(MovieFavoriteDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(SerieFavoriteDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(ChaineFavoriteDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(FilmProgressDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(SerieProgressDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(EpisodeProgressDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(DeviceInfoDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(WatchHistoryDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(SearchQueryDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(SettingsDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(ParentalCodeDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(GroupVisibilityDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(GroupLockDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(ContinueWatchingDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(ReminderDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(UserStatDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(ContentHashDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(CustomGroupEntryDao::class.java, Collections.emptyList())
    _typeConvertersMap.put(PlaylistSyncMappingDao::class.java, Collections.emptyList())
    return _typeConvertersMap
  }

  /** Empties every table in one transaction, its foreign keys checked only at its end, as Room does. */
  public override fun clearAllTables() {
    // Throws when called on the main thread unless main-thread queries were allowed on the
    // builder, since deleting every table can take long.
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      super.beginTransaction()
      // With checks deferred, rows can be deleted in the order of DatabaseCallback.TABLES even
      // where a child table comes after its parent. Every table is empty at commit, so no
      // constraint is violated then.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE")
      // Each name from DatabaseCallback.TABLES is placed in backticks, so names that clash with
      // SQL keywords still parse.
      for (table in DatabaseCallback.TABLES) _db.execSQL("DELETE FROM `$table`")
      super.setTransactionSuccessful()
    } finally {
      // Runs even after an exception. If setTransactionSuccessful was not reached, it rolls back
      // every delete made so far.
      super.endTransaction()
      // A full checkpoint copies the write-ahead log back into the main database file. The cursor
      // is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      // VACUUM cannot run inside a transaction, so it is skipped while the caller still holds an
      // outer one. When it does run, it shrinks the file after the deletes.
      if (!_db.inTransaction()) _db.execSQL("VACUUM")
    }
  }

  /** DatabaseCallback.dropAllTables: the callbacks' onDestructiveMigration. */
  internal fun onTablesDropped(db: SupportSQLiteDatabase) {
    // mCallbacks holds the callbacks given to the builder, such as the MigrationCallback added in
    // getInstance, and is null when none were added.
    mCallbacks?.forEach { it.onDestructiveMigration(db) }
  }

  /** DatabaseCallback.onCreate: the callbacks' onCreate. */
  internal fun onDatabaseCreated(db: SupportSQLiteDatabase) {
    mCallbacks?.forEach { it.onCreate(db) }
  }

  /** DatabaseCallback.onOpen: what Room's generated delegate does on open. */
  internal fun onDatabaseOpened(db: SupportSQLiteDatabase) {
    // Order: store the open database, turn foreign keys on, start the invalidation tracker, and
    // only then run the builder's callbacks. Those callbacks therefore see foreign keys enforced.
    mDatabase = db
    // foreign_keys is a per-connection SQLite setting, so it must be set on every open. Without
    // it, ON DELETE CASCADE rules such as the one on epg_staging are not applied.
    db.execSQL("PRAGMA foreign_keys = ON")
    // Prepares the tracker's bookkeeping on this connection so that later writes to the tracked
    // tables reach observers.
    internalInitInvalidationTracker(db)
    mCallbacks?.forEach { it.onOpen(db) }
  }

  /**
   * Reading .value runs the lazy construction above on first use and returns the same DAO
   * afterwards. Every getter below follows this pattern.
   */
  public override fun getFilmDao(): FilmDao = _filmDao.value

  public override fun getSerieDao(): SerieDao = _serieDao.value

  public override fun getChaineTVDao(): ChaineTVDao = _chaineTVDao.value

  public override fun getEpgDao(): EPGDao = _epgDao.value

  public override fun getEpisodeDao(): EpisodeDao = _episodeDao.value

  public override fun getUserDao(): UserDao = _userDao.value

  public override fun getPlaylistDao(): PlaylistDao = _playlistDao.value

  public override fun getGroupDao(): GroupDao = _groupDao.value

  public override fun getMovieFavoriteDao(): MovieFavoriteDao = _movieFavoriteDao.value

  public override fun getSerieFavoriteDao(): SerieFavoriteDao = _serieFavoriteDao.value

  public override fun getChaineFavoriteDao(): ChaineFavoriteDao = _chaineFavoriteDao.value

  public override fun getFilmProgressDao(): FilmProgressDao = _filmProgressDao.value

  public override fun getSerieProgressDao(): SerieProgressDao = _serieProgressDao.value

  public override fun getEpisodeProgressDao(): EpisodeProgressDao = _episodeProgressDao.value

  public override fun getWatchHistoryDao(): WatchHistoryDao = _watchHistoryDao.value

  public override fun getParentalCodeDao(): ParentalCodeDao = _parentalCodeDao.value

  public override fun getGroupVisibilityDao(): GroupVisibilityDao = _groupVisibilityDao.value

  public override fun getGroupLockDao(): GroupLockDao = _groupLockDao.value

  public override fun getContinueWatchingDao(): ContinueWatchingDao = _continueWatchingDao.value

  public override fun getReminderDao(): ReminderDao = _reminderDao.value

  public override fun getContentHashDao(): ContentHashDao = _contentHashDao.value

  public override fun getCustomGroupEntryDao(): CustomGroupEntryDao = _customGroupEntryDao.value

  /**
   * Last of the getters, with the same pattern: it returns the PlaylistSyncMappingDao created on
   * first use for this instance.
   */
  public override fun getPlaylistSyncMappingDao(): PlaylistSyncMappingDao =
      _playlistSyncMappingDao.value
}
