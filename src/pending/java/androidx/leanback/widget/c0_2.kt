package androidx.leanback.widget

import android.content.Context
import android.database.Cursor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore

import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.AppDatabase_Impl
import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EpisodeDao
import com.albevo.wave_iptv.EpisodeEntity
import com.albevo.wave_iptv.dao.ChaineFavoriteDao
import com.albevo.wave_iptv.dao.CustomGroupEntryDao
import com.albevo.wave_iptv.dao.ParentalCodeDao
import com.albevo.wave_iptv.dao.UserDao
import com.albevo.wave_iptv.dao.WatchHistoryDao
import com.albevo.wave_iptv.entity.ChaineFavoriteEntity
import com.albevo.wave_iptv.entity.CustomGroupEntryEntity
import com.albevo.wave_iptv.entity.ParentalCodeEntity
import com.albevo.wave_iptv.entity.UserEntity
import com.albevo.wave_iptv.entity.WatchHistoryEntity

import app.ui.nc_2
import app.ui.o3_2
import app.ui.os
import app.ui.vs
import app.ui.wl

import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import kotlin.reflect.KClass

/**
 * Shared implementation whose five slots are interpreted according to the constructor used:
 * Room DAO queries and statements, a request builder, a lazily created view model,
 * an event transport and a scheduler provider.
 */
class c0_2 : Lazy<ViewModel>, EpisodeDao, ChaineFavoriteDao, CustomGroupEntryDao, ParentalCodeDao, UserDao,
    WatchHistoryDao, m6.e_2, r6.b_2 {
    /**
     * What each slot holds depends on the constructor that filled it. Every method casts the slots
     * to the types its own constructor stored.
     */
    @JvmField var database: Any? = null
    @JvmField var insertAdapter: Any? = null
    @JvmField var updateAdapter: Any? = null
    @JvmField var deleteAdapter: Any? = null
    @JvmField var statementPool: Any? = null

    constructor() {
        // The tags map lives in statementPool, so for this builder isInitialized is true from
        // construction.
        statementPool = LinkedHashMap<Class<*>, Any>()
        // The method defaults to "GET" with no body until setMethod is called.
        insertAdapter = "GET"
        updateAdapter = bd.r_2(0)
    }

    constructor(context: Context) {
        // A single-thread executor runs submitted tasks one at a time, in submission order.
        statementPool = Executors.newSingleThreadExecutor()

        // Only the application context is kept, so no shorter-lived context is retained by this
        // object.
        val ctx = context.applicationContext
        database = la.m_2.c(ctx)

        insertAdapter = androidx.emoji2.text.t_2(ctx)

        val appDb = AppDatabase.H(ctx)
        updateAdapter = appDb.N()
        deleteAdapter = appDb.T()
    }

    /**
     * Each value of i fills the slots for one DAO family, and the DAO methods below cast those
     * slots to fixed types. 9 serves the watch-history methods, 8 the user methods, 7 the
     * parental-code methods, 6 the custom-group-entry methods, 5 the favourite-channel methods,
     * and any other value the episode methods. A write method of another family does not find the
     * slot type it expects and can fail its cast with ClassCastException. Query-only methods read
     * nothing but database, so they work for every i.
     */
    constructor(database: AppDatabase_Impl, i: Int) {
        when (i) {
            9 -> {
                this.database = database
                this.insertAdapter = fa.z_2(database, 23)
                this.updateAdapter = ja.g_2(database, 5)
                this.deleteAdapter = ja.g_2(database, 6)
                ja.g_2(database, 7)
                this.statementPool = ja.g_2(database, 8)
                ja.g_2(database, 9)
                ja.g_2(database, 10)
            }
            8 -> {
                this.database = database
                this.insertAdapter = fa.z_2(database, 22)
                fa.a0_2(database, 25)
                this.updateAdapter = fa.a0_2(database, 26)
                this.deleteAdapter = ja.g_2(database, 3)
                this.statementPool = ja.g_2(database, 4)
            }
            7 -> {
                this.database = database
                this.insertAdapter = ja.c_2(database, 10)
                ja.c_2(database, 11)
                this.updateAdapter = ja.c_2(database, 12)
                this.deleteAdapter = ja.c_2(database, 13)
                val iz = fa.z_2(database, 16)
                val ia = fa.a0_2(database, 18)
                this.statementPool = wl(iz, ia)
            }
            6 -> {
                this.database = database
                this.insertAdapter = fa.z_2(database, 9)
                fa.a0_2(database, 10)
                this.updateAdapter = os(database, 16)
                this.deleteAdapter = os(database, 17)
                this.statementPool = os(database, 18)
            }
            5 -> {
                this.database = database
                this.insertAdapter = fa.z_2(database, 6)
                fa.a0_2(database, 8)
                this.updateAdapter = os(database, 5)
                this.deleteAdapter = os(database, 6)
                os(database, 7)
                this.statementPool = os(database, 8)
            }
            else -> {
                this.database = database
                this.insertAdapter = fa.z_2(database, 2)
                fa.a0_2(database, 3)
                fa.y_2(database, 12)
                fa.y_2(database, 13)
                fa.y_2(database, 14)
                this.updateAdapter = fa.y_2(database, 15)
                this.deleteAdapter = fa.y_2(database, 16)
                fa.y_2(database, 17)
                val iz = fa.z_2(database, 3)
                val ia = fa.a0_2(database, 2)
                this.statementPool = wl(iz, ia)
            }
        }
    }

    /**
     * All slots stay null. Any method that casts a slot to a non-null type fails on this instance.
     */
    constructor(i: Int)

    /**
     * The slots hold the class and the three producers. statementPool stays null until value
     * creates the ViewModel.
     */
    constructor(viewModelClass: KClass<*>, storeProducer: Function0<*>, factoryProducer: Function0<*>, extrasProducer: Function0<*>) {
        database = viewModelClass
        insertAdapter = storeProducer
        updateAdapter = factoryProducer
        deleteAdapter = extrasProducer
    }

    /**
     * The five slots are stored as given. Their types are checked only when get or send casts
     * them.
     */
    constructor(database: Any?, insertAdapter: Any?, updateAdapter: Any?, deleteAdapter: Any?, statementPool: Any?) {
        this.database = database
        this.insertAdapter = insertAdapter
        this.updateAdapter = updateAdapter
        this.deleteAdapter = deleteAdapter
        this.statementPool = statementPool
    }

    override fun findEpisode(episodeId: String): EpisodeEntity? {
        // Matches on id alone, across all users and playlists. getEpisodeById narrows by userId
        // and playlistId as well.
        val _statement: p2.y_2 = p2.y_2.c(1, "SELECT * FROM episodes WHERE id = ?")
        _statement.j(1, episodeId)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        // The cursor and the statement are released in finally, so a failure while reading rows
        // still frees both. Every query method below does the same.
        try {
            return readFirstEpisode(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun getAllUsers(): ArrayList<UserEntity> {
        val _statement: p2.y_2 = p2.y_2.c(0, "SELECT * FROM users ORDER BY name ASC")
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            val _cursorIndexOfUserId: Int = q9.c0_2.m("userId", _cursor)
            val _cursorIndexOfName: Int = q9.c0_2.m("name", _cursor)
            val _cursorIndexOfAvatar: Int = q9.c0_2.m("avatar", _cursor)
            val _cursorIndexOfCreatedAt: Int = q9.c0_2.m("created_at", _cursor)
            val _cursorIndexOfLastActiveAt: Int = q9.c0_2.m("last_active_at", _cursor)
            val _result: ArrayList<UserEntity> = ArrayList<UserEntity>(_cursor.count)
            while (_cursor.moveToNext()) {
                val _item = UserEntity()
                _item.userId = _cursor.getLong(_cursorIndexOfUserId)
                _item.name = _cursor.getString(_cursorIndexOfName)
                _item.avatar = _cursor.getString(_cursorIndexOfAvatar)
                // The isNull check passes NULL on as null to gb.x0_2.y instead of reading it as a
                // number.
                _item.createdAt = gb.x0_2.y(if (_cursor.isNull(_cursorIndexOfCreatedAt)) null else _cursor.getLong(_cursorIndexOfCreatedAt))
                _item.lastActiveAt = gb.x0_2.y(if (_cursor.isNull(_cursorIndexOfLastActiveAt)) null else _cursor.getLong(_cursorIndexOfLastActiveAt))
                _result.add(_item)
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun deleteWatchHistory(userId: Long) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _preparedStmt: com.google.crypto.tink.internal.h_2 = updateAdapter as ja.g_2
        val _stmt: v2.k_2 = _preparedStmt.a()
        _stmt.q(1, userId)
        try {
            _db.c()
            // s() runs only when c() returns without throwing, while m() runs in either case. The
            // outer finally hands _stmt back through l even if c() or m() throws. All
            // statement-based write methods below follow this nesting.
            try {
                _stmt.c()
                _db.s()
            } finally {
                _db.m()
            }
        } finally {
            _preparedStmt.l(_stmt)
        }
    }

    override fun saveFavoriteChannel(favorite: ChaineFavoriteEntity) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        _db.c()
        // s() is reached only if the write does not throw. m() runs either way.
        try {
            (insertAdapter as fa.z_2).r(favorite)
            _db.s()
        } finally {
            _db.m()
        }
    }

    override fun isFavoriteChannel(chaineId: Int, userId: Long, playlistId: Long): Boolean {
        val _statement: p2.y_2 = p2.y_2.c(3, "SELECT COUNT(*) > 0 FROM chaine_favorites WHERE userId = ? AND playlistId = ? AND chaineId = ?")
        // The binding order is userId, playlistId, chaineId, which follows the SQL placeholders
        // rather than the Kotlin parameter order.
        _statement.q(1, userId)
        _statement.q(2, playlistId)
        _statement.q(3, chaineId.toLong())
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            // COUNT(*) > 0 always yields exactly one row of 0 or 1. The moveToFirst fallback only
            // matters if no row arrives at all.
            return if (_cursor.moveToFirst()) _cursor.getInt(0) != 0 else false
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun getFavoriteChannels(userId: Long, playlistId: Long): ArrayList<ChaineTVEntity> {
        // Rows with a NULL displayOrder sort after all ordered rows. Within each part, rows go by
        // displayOrder ascending, then addedDate newest first. For example, orders 2, NULL
        // (older), 1, NULL (newer) come out as 1, 2, NULL (newer), NULL (older). The join on id,
        // userId and playlistId drops any favourite whose channel row is missing.
        val _sql: String = "SELECT c.* FROM chaines_tv c INNER JOIN chaine_favorites cf ON c.id = cf.chaineId AND c.userId = cf.userId AND c.playlistId = cf.playlistId WHERE cf.userId = ? AND cf.playlistId = ? ORDER BY CASE WHEN cf.displayOrder IS NULL THEN 1 ELSE 0 END, cf.displayOrder ASC, cf.addedDate DESC"
        val _statement: p2.y_2 = p2.y_2.c(2, _sql)
        _statement.q(1, userId)
        _statement.q(2, playlistId)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            return readChannels(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun getVisibleFavoriteChannelsLimited(limit: Int, userId: Long, playlistId: Long): ArrayList<ChaineTVEntity> {
        // Same ordering and join as getFavoriteChannels, with hidden channels removed before LIMIT
        // applies. SQLite treats a negative LIMIT as no limit.
        val _sql: String = "SELECT c.* FROM chaines_tv c INNER JOIN chaine_favorites cf ON c.id = cf.chaineId AND c.userId = cf.userId AND c.playlistId = cf.playlistId WHERE cf.userId = ? AND cf.playlistId = ? AND c.isHidden = 0 ORDER BY CASE WHEN cf.displayOrder IS NULL THEN 1 ELSE 0 END, cf.displayOrder ASC, cf.addedDate DESC LIMIT ?"
        val _statement: p2.y_2 = p2.y_2.c(3, _sql)
        _statement.q(1, userId)
        _statement.q(2, playlistId)
        // limit is the first Kotlin parameter but the third placeholder, so it is bound last.
        _statement.q(3, limit.toLong())
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            return readChannels(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun getVisibleFavoriteChannels(userId: Long, playlistId: Long): ArrayList<ChaineTVEntity> {
        val _sql: String = "SELECT c.* FROM chaines_tv c INNER JOIN chaine_favorites cf ON c.id = cf.chaineId AND c.userId = cf.userId AND c.playlistId = cf.playlistId WHERE cf.userId = ? AND cf.playlistId = ? AND c.isHidden = 0 ORDER BY CASE WHEN cf.displayOrder IS NULL THEN 1 ELSE 0 END, cf.displayOrder ASC, cf.addedDate DESC"
        val _statement: p2.y_2 = p2.y_2.c(2, _sql)
        _statement.q(1, userId)
        _statement.q(2, playlistId)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            return readChannels(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun getFavoriteChannelIds(userId: Long, playlistId: Long): ArrayList<Int?> {
        // Unlike countFavoriteChannels, this does not join chaines_tv. Ids of favourites whose
        // channel row is gone are still returned, so the list size can exceed that count.
        val _sql: String = "SELECT chaineId FROM chaine_favorites WHERE userId = ? AND playlistId = ?"
        val _statement: p2.y_2 = p2.y_2.c(2, _sql)
        _statement.q(1, userId)
        _statement.q(2, playlistId)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            val _result: ArrayList<Int?> = ArrayList<Int?>(_cursor.count)
            while (_cursor.moveToNext()) {
                _result.add(if (_cursor.isNull(0)) null else _cursor.getInt(0))
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun countFavoriteChannels(userId: Long, playlistId: Long): Int {
        // Counts hidden channels too, so it can be larger than getVisibleFavoriteChannels().size.
        val _sql: String = "SELECT COUNT(*) FROM chaine_favorites cf INNER JOIN chaines_tv c ON c.id = cf.chaineId AND c.userId = cf.userId AND c.playlistId = cf.playlistId WHERE cf.userId = ? AND cf.playlistId = ?"
        val _statement: p2.y_2 = p2.y_2.c(2, _sql)
        _statement.q(1, userId)
        _statement.q(2, playlistId)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            return if (_cursor.moveToFirst()) _cursor.getInt(0) else 0
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun removeFavoriteChannel(chaineId: Int, userId: Long, playlistId: Long) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _preparedStmt: com.google.crypto.tink.internal.h_2 = updateAdapter as os
        val _stmt: v2.k_2 = _preparedStmt.a()
        // The held statement must take userId, playlistId, chaineId at positions 1–3. This is not
        // the Kotlin parameter order.
        _stmt.q(1, userId)
        _stmt.q(2, playlistId)
        _stmt.q(3, chaineId.toLong())
        try {
            _db.c()
            try {
                _stmt.c()
                _db.s()
            } finally {
                _db.m()
            }
        } finally {
            _preparedStmt.l(_stmt)
        }
    }

    override fun deleteAllFavoriteChannels(userId: Long, playlistId: Long) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _preparedStmt: com.google.crypto.tink.internal.h_2 = statementPool as os
        val _stmt: v2.k_2 = _preparedStmt.a()
        _stmt.q(1, userId)
        _stmt.q(2, playlistId)
        try {
            _db.c()
            try {
                _stmt.c()
                _db.s()
            } finally {
                _db.m()
            }
        } finally {
            _preparedStmt.l(_stmt)
        }
    }

    override fun updateFavoriteOrder(chaineId: Int, displayOrder: Int, userId: Long, playlistId: Long) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _preparedStmt: com.google.crypto.tink.internal.h_2 = deleteAdapter as os
        val _stmt: v2.k_2 = _preparedStmt.a()
        // displayOrder goes to position 1, ahead of the three key columns.
        _stmt.q(1, displayOrder.toLong())
        _stmt.q(2, userId)
        _stmt.q(3, playlistId)
        _stmt.q(4, chaineId.toLong())
        try {
            _db.c()
            try {
                _stmt.c()
                _db.s()
            } finally {
                _db.m()
            }
        } finally {
            _preparedStmt.l(_stmt)
        }
    }

    /**
     * userId and playlistId are each bound twice (positions 1–2 and 3–4), so the held statement
     * must declare four placeholders in that order. The Int from c() is returned only after s()
     * has run.
     */
    override fun cleanupWatchHistory(userId: Long, playlistId: Long): Int {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _preparedStmt: com.google.crypto.tink.internal.h_2 = statementPool as ja.g_2
        val _stmt: v2.k_2 = _preparedStmt.a()
        _stmt.q(1, userId)
        _stmt.q(2, playlistId)
        _stmt.q(3, userId)
        _stmt.q(4, playlistId)
        try {
            _db.c()
            try {
                val _result: Int = _stmt.c()
                _db.s()
                return _result
            } finally {
                _db.m()
            }
        } finally {
            _preparedStmt.l(_stmt)
        }
    }

    override fun findGroupEntry(groupId: Long, contentId: Long, playlistId: Long, contentType: String): CustomGroupEntryEntity? {
        // contentType is bound second, between groupId and contentId, to match the placeholder
        // order.
        val _sql: String = "SELECT * FROM custom_group_entries WHERE groupId = ? AND contentType = ? AND contentId = ? AND playlistId = ? LIMIT 1"
        val _statement: p2.y_2 = p2.y_2.c(4, _sql)
        _statement.q(1, groupId)
        _statement.j(2, contentType)
        _statement.q(3, contentId)
        _statement.q(4, playlistId)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            val _cursorIndexOfId: Int = q9.c0_2.m("id", _cursor)
            val _cursorIndexOfGroupId: Int = q9.c0_2.m("groupId", _cursor)
            val _cursorIndexOfContentType: Int = q9.c0_2.m("contentType", _cursor)
            val _cursorIndexOfContentId: Int = q9.c0_2.m("contentId", _cursor)
            val _cursorIndexOfPlaylistId: Int = q9.c0_2.m("playlistId", _cursor)
            val _cursorIndexOfUserId: Int = q9.c0_2.m("userId", _cursor)
            val _cursorIndexOfAddedAt: Int = q9.c0_2.m("addedAt", _cursor)
            val _cursorIndexOfPosition: Int = q9.c0_2.m("position", _cursor)
            var _result: CustomGroupEntryEntity? = null
            if (_cursor.moveToFirst()) {
                val _item = CustomGroupEntryEntity()
                _item.id = _cursor.getLong(_cursorIndexOfId)
                _item.groupId = _cursor.getLong(_cursorIndexOfGroupId)
                _item.contentType = _cursor.getString(_cursorIndexOfContentType)
                _item.contentId = _cursor.getLong(_cursorIndexOfContentId)
                _item.playlistId = _cursor.getLong(_cursorIndexOfPlaylistId)
                _item.userId = _cursor.getLong(_cursorIndexOfUserId)
                _item.addedAt = gb.x0_2.y(if (!_cursor.isNull(_cursorIndexOfAddedAt)) _cursor.getLong(_cursorIndexOfAddedAt) else null)
                _item.position = _cursor.getInt(_cursorIndexOfPosition)
                _result = _item
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun countGroupEntriesOfType(groupId: Long, userId: Long, playlistId: Long, contentType: String): Int {
        val _sql: String = "SELECT COUNT(*) FROM custom_group_entries WHERE groupId = ? AND userId = ? AND playlistId = ? AND contentType = ?"
        val _statement: p2.y_2 = p2.y_2.c(4, _sql)
        _statement.q(1, groupId)
        _statement.q(2, userId)
        _statement.q(3, playlistId)
        _statement.j(4, contentType)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            return if (_cursor.moveToFirst()) _cursor.getInt(0) else 0
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun countDistinctPlaylists(groupId: Long): Int {
        // Filters on groupId only, so entries from every user are counted.
        val _sql: String = "SELECT COUNT(DISTINCT playlistId) FROM custom_group_entries WHERE groupId = ?"
        val _statement: p2.y_2 = p2.y_2.c(1, _sql)
        _statement.q(1, groupId)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            return if (_cursor.moveToFirst()) _cursor.getInt(0) else 0
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun getEntriesByGroup(groupId: Long): ArrayList<CustomGroupEntryEntity> {
        // position decides the order. addedAt only breaks ties between equal positions.
        val _sql: String = "SELECT * FROM custom_group_entries WHERE groupId = ? ORDER BY position ASC, addedAt ASC"
        val _statement: p2.y_2 = p2.y_2.c(1, _sql)
        _statement.q(1, groupId)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            val _cursorIndexOfId: Int = q9.c0_2.m("id", _cursor)
            val _cursorIndexOfGroupId: Int = q9.c0_2.m("groupId", _cursor)
            val _cursorIndexOfContentType: Int = q9.c0_2.m("contentType", _cursor)
            val _cursorIndexOfContentId: Int = q9.c0_2.m("contentId", _cursor)
            val _cursorIndexOfPlaylistId: Int = q9.c0_2.m("playlistId", _cursor)
            val _cursorIndexOfUserId: Int = q9.c0_2.m("userId", _cursor)
            val _cursorIndexOfAddedAt: Int = q9.c0_2.m("addedAt", _cursor)
            val _cursorIndexOfPosition: Int = q9.c0_2.m("position", _cursor)
            val _result: ArrayList<CustomGroupEntryEntity> = ArrayList<CustomGroupEntryEntity>(_cursor.count)
            while (_cursor.moveToNext()) {
                val _item = CustomGroupEntryEntity()
                _item.id = _cursor.getLong(_cursorIndexOfId)
                _item.groupId = _cursor.getLong(_cursorIndexOfGroupId)
                _item.contentType = _cursor.getString(_cursorIndexOfContentType)
                _item.contentId = _cursor.getLong(_cursorIndexOfContentId)
                _item.playlistId = _cursor.getLong(_cursorIndexOfPlaylistId)
                _item.userId = _cursor.getLong(_cursorIndexOfUserId)
                _item.addedAt = gb.x0_2.y(if (_cursor.isNull(_cursorIndexOfAddedAt)) null else _cursor.getLong(_cursorIndexOfAddedAt))
                _item.position = _cursor.getInt(_cursorIndexOfPosition)
                _result.add(_item)
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun countEntriesInGroup(groupId: Long): Int {
        val _sql: String = "SELECT COUNT(*) FROM custom_group_entries WHERE groupId = ?"
        val _statement: p2.y_2 = p2.y_2.c(1, _sql)
        _statement.q(1, groupId)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            return if (_cursor.moveToFirst()) _cursor.getInt(0) else 0
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun hasWatchHistory(contentType: String, contentId: String, userId: Long, playlistId: Long): Boolean {
        val _sql: String = "SELECT COUNT(*) > 0 FROM watch_history WHERE userId = ? AND playlistId = ? AND contentType = ? AND contentId = ?"
        val _statement: p2.y_2 = p2.y_2.c(4, _sql)
        _statement.q(1, userId)
        _statement.q(2, playlistId)
        _statement.j(3, contentType)
        _statement.j(4, contentId)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            return if (_cursor.moveToFirst()) _cursor.getInt(0) != 0 else false
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun isWatched(userId: Long, playlistId: Long, contentId: String): Boolean {
        val _sql: String = "SELECT COUNT(*) > 0 FROM watch_history WHERE userId = ? AND playlistId = ? AND contentType = ? AND contentId = ?"
        val _statement: p2.y_2 = p2.y_2.c(4, _sql)
        _statement.q(1, userId)
        _statement.q(2, playlistId)
        // contentType is fixed to "LIVE". isWatched(u, p, id) equals hasWatchHistory("LIVE", id,
        // u, p), since both use the same SQL.
        _statement.j(3, "LIVE")
        _statement.j(4, contentId)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            return if (_cursor.moveToFirst()) _cursor.getInt(0) != 0 else false
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun updateEntryPosition(position: Int, entryId: Long) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _preparedStmt: com.google.crypto.tink.internal.h_2 = statementPool as os
        val _stmt: v2.k_2 = _preparedStmt.a()
        _stmt.q(1, position.toLong())
        _stmt.q(2, entryId)
        try {
            _db.c()
            try {
                _stmt.c()
                _db.s()
            } finally {
                _db.m()
            }
        } finally {
            _preparedStmt.l(_stmt)
        }
    }

    override fun deleteEntriesOfGroup(groupId: Long) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _preparedStmt: com.google.crypto.tink.internal.h_2 = updateAdapter as os
        val _stmt: v2.k_2 = _preparedStmt.a()
        _stmt.q(1, groupId)
        try {
            _db.c()
            try {
                _stmt.c()
                _db.s()
            } finally {
                _db.m()
            }
        } finally {
            _preparedStmt.l(_stmt)
        }
    }

    override fun removeGroupEntry(groupId: Long, contentId: Long, playlistId: Long, contentType: String) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _preparedStmt: com.google.crypto.tink.internal.h_2 = deleteAdapter as os
        val _stmt: v2.k_2 = _preparedStmt.a()
        _stmt.q(1, groupId)
        _stmt.j(2, contentType)
        _stmt.q(3, contentId)
        _stmt.q(4, playlistId)
        try {
            _db.c()
            try {
                _stmt.c()
                _db.s()
            } finally {
                _db.m()
            }
        } finally {
            _preparedStmt.l(_stmt)
        }
    }

    override fun insertGroupEntry(entry: CustomGroupEntryEntity): Long {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        _db.c()
        try {
            // The returned Long is handed back only after s() has run. If the write throws,
            // nothing is returned.
            val _result: Long = (insertAdapter as fa.z_2).t(entry)
            _db.s()
            return _result
        } finally {
            _db.m()
        }
    }

    override fun insertWatchEntry(entry: WatchHistoryEntity) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        _db.c()
        try {
            (insertAdapter as fa.z_2).r(entry)
            _db.s()
        } finally {
            _db.m()
        }
    }

    override fun removeWatchHistoryEntry(contentType: String, contentId: String, userId: Long, playlistId: Long) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _preparedStmt: com.google.crypto.tink.internal.h_2 = deleteAdapter as ja.g_2
        val _stmt: v2.k_2 = _preparedStmt.a()
        _stmt.q(1, userId)
        _stmt.q(2, playlistId)
        _stmt.j(3, contentType)
        _stmt.j(4, contentId)
        try {
            _db.c()
            try {
                _stmt.c()
                _db.s()
            } finally {
                _db.m()
            }
        } finally {
            _preparedStmt.l(_stmt)
        }
    }

    override fun markEpisodeWatched(episodeId: String) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _preparedStmt: com.google.crypto.tink.internal.h_2 = updateAdapter as fa.y_2
        val _stmt: v2.k_2 = _preparedStmt.a()
        // The literal 1 is bound at position 1 and episodeId at position 2. setEpisodeWatched runs
        // the identical sequence.
        _stmt.q(1, 1)
        _stmt.j(2, episodeId)
        try {
            _db.c()
            try {
                _stmt.c()
                _db.s()
            } finally {
                _db.m()
            }
        } finally {
            _preparedStmt.l(_stmt)
        }
    }

    override fun deleteParentalCode(userId: Long) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _preparedStmt: com.google.crypto.tink.internal.h_2 = deleteAdapter as ja.c_2
        val _stmt: v2.k_2 = _preparedStmt.a()
        _stmt.q(1, userId)
        try {
            _db.c()
            try {
                _stmt.c()
                _db.s()
            } finally {
                _db.m()
            }
        } finally {
            _preparedStmt.l(_stmt)
        }
    }

    override fun updateParentalCode(userId: Long, code: String) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _preparedStmt: com.google.crypto.tink.internal.h_2 = insertAdapter as ja.c_2
        val _stmt: v2.k_2 = _preparedStmt.a()
        // The code is bound first, the literal 1 second and userId last, so the held statement
        // must declare its placeholders in that order.
        _stmt.j(1, code)
        _stmt.q(2, 1)
        _stmt.q(3, userId)
        try {
            _db.c()
            try {
                _stmt.c()
                _db.s()
            } finally {
                _db.m()
            }
        } finally {
            _preparedStmt.l(_stmt)
        }
    }

    override fun disableParentalCode(userId: Long) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _preparedStmt: com.google.crypto.tink.internal.h_2 = updateAdapter as ja.c_2
        val _stmt: v2.k_2 = _preparedStmt.a()
        _stmt.q(1, userId)
        try {
            _db.c()
            try {
                _stmt.c()
                _db.s()
            } finally {
                _db.m()
            }
        } finally {
            _preparedStmt.l(_stmt)
        }
    }

    override fun getParentalCode(userId: Long): ParentalCodeEntity? {
        val _statement: p2.y_2 = p2.y_2.c(1, "SELECT * FROM parental_codes WHERE userId = ?")
        _statement.q(1, userId)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            val _cursorIndexOfUserId: Int = q9.c0_2.m("userId", _cursor)
            val _cursorIndexOfPinCode: Int = q9.c0_2.m("pinCode", _cursor)
            val _cursorIndexOfIsActive: Int = q9.c0_2.m("isActive", _cursor)
            val _cursorIndexOfFailedAttempts: Int = q9.c0_2.m("failedAttempts", _cursor)
            val _cursorIndexOfLastUpdated: Int = q9.c0_2.m("lastUpdated", _cursor)
            var _result: ParentalCodeEntity? = null
            if (_cursor.moveToFirst()) {
                val _item = ParentalCodeEntity()
                _item.userId = _cursor.getLong(_cursorIndexOfUserId)
                // A NULL pinCode stays null instead of being read as a string.
                if (_cursor.isNull(_cursorIndexOfPinCode)) {
                    _item.pinCode = null
                } else {
                    _item.pinCode = _cursor.getString(_cursorIndexOfPinCode)
                }
                // isActive is stored as an integer, and any non-zero value reads as true.
                _item.isActive = _cursor.getInt(_cursorIndexOfIsActive) != 0
                _item.failedAttempts = _cursor.getInt(_cursorIndexOfFailedAttempts)
                _item.lastUpdated = gb.x0_2.y(if (!_cursor.isNull(_cursorIndexOfLastUpdated)) _cursor.getLong(_cursorIndexOfLastUpdated) else null)
                _result = _item
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun upsertEpisodes(episodes: ArrayList<EpisodeEntity>) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        _db.c()
        try {
            (statementPool as wl).N(episodes)
            _db.s()
        } finally {
            _db.m()
        }
    }

    override fun insertUserList(users: ArrayList<UserEntity>) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        _db.c()
        try {
            (insertAdapter as fa.z_2).s(users)
            _db.s()
        } finally {
            _db.m()
        }
    }

    override fun saveParentalCode(code: ParentalCodeEntity) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        _db.c()
        try {
            (statementPool as wl).M(code)
            _db.s()
        } finally {
            _db.m()
        }
    }

    override fun insertEpisode(episode: EpisodeEntity) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        _db.c()
        try {
            (insertAdapter as fa.z_2).r(episode)
            _db.s()
        } finally {
            _db.m()
        }
    }

    override fun insertUser(user: UserEntity): Long {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        _db.c()
        try {
            val _result: Long = (insertAdapter as fa.z_2).t(user)
            _db.s()
            return _result
        } finally {
            _db.m()
        }
    }

    override fun updateEpisodeProgress(progress: Long, duration: Long, episodeId: String) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _preparedStmt: com.google.crypto.tink.internal.h_2 = deleteAdapter as fa.y_2
        val _stmt: v2.k_2 = _preparedStmt.a()
        // progress and duration fill positions 1 and 2, and episodeId goes last.
        _stmt.q(1, progress)
        _stmt.q(2, duration)
        _stmt.j(3, episodeId)
        try {
            _db.c()
            try {
                _stmt.c()
                _db.s()
            } finally {
                _db.m()
            }
        } finally {
            _preparedStmt.l(_stmt)
        }
    }

    override fun updateUser(user: UserEntity) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        _db.c()
        try {
            (updateAdapter as fa.a0_2).r(user)
            _db.s()
        } finally {
            _db.m()
        }
    }

    override fun deleteUser(userId: Long) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _preparedStmt: com.google.crypto.tink.internal.h_2 = deleteAdapter as ja.g_2
        val _stmt: v2.k_2 = _preparedStmt.a()
        _stmt.q(1, userId)
        try {
            _db.c()
            try {
                _stmt.c()
                _db.s()
            } finally {
                _db.m()
            }
        } finally {
            _preparedStmt.l(_stmt)
        }
    }

    override fun updateLastActive(userId: Long) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _preparedStmt: com.google.crypto.tink.internal.h_2 = statementPool as ja.g_2
        val _stmt: v2.k_2 = _preparedStmt.a()
        _stmt.q(1, userId)
        try {
            _db.c()
            try {
                _stmt.c()
                _db.s()
            } finally {
                _db.m()
            }
        } finally {
            _preparedStmt.l(_stmt)
        }
    }

    override fun getSeasons(serieId: String): ArrayList<Int?> {
        // DISTINCT over all users and playlists. A NULL season appears once, as null.
        val _statement: p2.y_2 = p2.y_2.c(1, "SELECT DISTINCT season FROM episodes WHERE serie_id = ? ORDER BY season")
        _statement.j(1, serieId)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            val _result: ArrayList<Int?> = ArrayList<Int?>(_cursor.count)
            while (_cursor.moveToNext()) {
                _result.add(if (_cursor.isNull(0)) null else _cursor.getInt(0))
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun getCurrentUser(): UserEntity? {
        // In SQLite, NULL sorts below every value, so users with a NULL last_active_at come last
        // under DESC. With values 5, NULL and 9, the user with 9 is returned.
        val _statement: p2.y_2 = p2.y_2.c(0, "SELECT * FROM users ORDER BY last_active_at DESC LIMIT 1")
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            return readFirstUser(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun getUserById(userId: Long): UserEntity? {
        val _statement: p2.y_2 = p2.y_2.c(1, "SELECT * FROM users WHERE userId = ?")
        _statement.q(1, userId)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            return readFirstUser(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun getUserByName(name: String): UserEntity? {
        // If several users share a name, LIMIT 1 without ORDER BY returns one of them, and SQL
        // does not fix which.
        val _statement: p2.y_2 = p2.y_2.c(1, "SELECT * FROM users WHERE name = ? LIMIT 1")
        _statement.j(1, name)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            return readFirstUser(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun countUsers(): Int {
        val _statement: p2.y_2 = p2.y_2.c(0, "SELECT COUNT(*) FROM users")
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            return if (_cursor.moveToFirst()) _cursor.getInt(0) else 0
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun observeUser(userId: Long): p2.a0_2 {
        // The statement is not executed or released here. It is handed to o3_2 together with the
        // table name "users".
        val _statement: p2.y_2 = p2.y_2.c(1, "SELECT * FROM users WHERE userId = ?")
        _statement.q(1, userId)
        val _db: p2.w_2 = database as AppDatabase_Impl
        val _arrayOfString = arrayOf("users")
        val _callable = o3_2(this, _statement, 1)
        return _db.d.b(_arrayOfString, _callable)
    }

    override fun setEpisodeWatched(episodeId: String) {
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _preparedStmt: com.google.crypto.tink.internal.h_2 = updateAdapter as fa.y_2
        val _stmt: v2.k_2 = _preparedStmt.a()
        _stmt.q(1, 1)
        _stmt.j(2, episodeId)
        try {
            _db.c()
            try {
                _stmt.c()
                _db.s()
            } finally {
                _db.m()
            }
        } finally {
            _preparedStmt.l(_stmt)
        }
    }

    override fun getWatchHistory(limit: Int, userId: Long, playlistId: Long): ArrayList<WatchHistoryEntity> {
        // Newest watchedAt first. limit is bound third although it is the first parameter.
        val _statement: p2.y_2 = p2.y_2.c(3, "SELECT * FROM watch_history WHERE userId = ? AND playlistId = ? ORDER BY watchedAt DESC LIMIT ?")
        _statement.q(1, userId)
        _statement.q(2, playlistId)
        _statement.q(3, limit.toLong())
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            val _cursorIndexOfId: Int = q9.c0_2.m("id", _cursor)
            val _cursorIndexOfUserId: Int = q9.c0_2.m("userId", _cursor)
            val _cursorIndexOfPlaylistId: Int = q9.c0_2.m("playlistId", _cursor)
            val _cursorIndexOfContentType: Int = q9.c0_2.m("contentType", _cursor)
            val _cursorIndexOfContentId: Int = q9.c0_2.m("contentId", _cursor)
            val _cursorIndexOfWatchedAt: Int = q9.c0_2.m("watchedAt", _cursor)
            val _cursorIndexOfDurationWatched: Int = q9.c0_2.m("durationWatched", _cursor)
            val _cursorIndexOfTotalDuration: Int = q9.c0_2.m("totalDuration", _cursor)
            val _cursorIndexOfIsFinished: Int = q9.c0_2.m("isFinished", _cursor)
            val _result: ArrayList<WatchHistoryEntity> = ArrayList<WatchHistoryEntity>(_cursor.count)
            while (_cursor.moveToNext()) {
                val _item = WatchHistoryEntity()
                _item.id = _cursor.getLong(_cursorIndexOfId)
                _item.userId = _cursor.getLong(_cursorIndexOfUserId)
                _item.playlistId = _cursor.getLong(_cursorIndexOfPlaylistId)
                if (_cursor.isNull(_cursorIndexOfContentType)) {
                    _item.contentType = null
                } else {
                    _item.contentType = _cursor.getString(_cursorIndexOfContentType)
                }
                if (_cursor.isNull(_cursorIndexOfContentId)) {
                    _item.contentId = null
                } else {
                    _item.contentId = _cursor.getString(_cursorIndexOfContentId)
                }
                var _tmpWatchedAt: Long? = null
                if (!_cursor.isNull(_cursorIndexOfWatchedAt)) {
                    _tmpWatchedAt = _cursor.getLong(_cursorIndexOfWatchedAt)
                }
                _item.watchedAt = gb.x0_2.y(_tmpWatchedAt)
                _item.durationWatched = _cursor.getLong(_cursorIndexOfDurationWatched)
                _item.totalDuration = _cursor.getLong(_cursorIndexOfTotalDuration)
                _item.isFinished = _cursor.getInt(_cursorIndexOfIsFinished) != 0
                _result.add(_item)
            }
            return _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun getEpisodesBySeries(userId: Long, playlistId: Long, serieId: String): ArrayList<EpisodeEntity> {
        val _statement: p2.y_2 = p2.y_2.c(3, "SELECT * FROM episodes WHERE userId = ? AND playlistId = ? AND serie_id = ? ORDER BY season ASC, episodeNum ASC")
        _statement.q(1, userId)
        _statement.q(2, playlistId)
        _statement.j(3, serieId)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            return readEpisodes(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun getEpisodesBySeason(season: Int, serieId: String): ArrayList<EpisodeEntity> {
        // There is no ORDER BY, so the episode order is not fixed by SQL, unlike
        // getEpisodesBySeries.
        val _statement: p2.y_2 = p2.y_2.c(2, "SELECT * FROM episodes WHERE serie_id = ? AND season = ?")
        _statement.j(1, serieId)
        _statement.q(2, season.toLong())
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            return readEpisodes(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun getEpisodesBySerie(serieId: String): ArrayList<EpisodeEntity> {
        // No user or playlist filter and no ORDER BY apply here.
        val _statement: p2.y_2 = p2.y_2.c(1, "SELECT * FROM episodes WHERE serie_id = ?")
        _statement.j(1, serieId)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            return readEpisodes(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun getEpisodeById(userId: Long, playlistId: Long, episodeId: String): EpisodeEntity? {
        val _statement: p2.y_2 = p2.y_2.c(3, "SELECT * FROM episodes WHERE userId = ? AND playlistId = ? AND id = ?")
        _statement.q(1, userId)
        _statement.q(2, playlistId)
        _statement.j(3, episodeId)
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            return readFirstEpisode(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    override fun getEpisodeByNumber(
        userId: Long,
        playlistId: Long,
        serieId: String,
        season: Int,
        episodeNumber: Int
    ): EpisodeEntity? {
        // LIMIT 1 returns a single episode even if duplicates share the same season and number.
        val _statement: p2.y_2 = p2.y_2.c(5, "SELECT * FROM episodes WHERE userId = ? AND playlistId = ? AND serie_id = ? AND season = ? AND episodeNum = ? LIMIT 1")
        _statement.q(1, userId)
        _statement.q(2, playlistId)
        _statement.j(3, serieId)
        _statement.q(4, season.toLong())
        _statement.q(5, episodeNumber.toLong())
        val _db: p2.w_2 = database as AppDatabase_Impl
        _db.b()
        val _cursor: Cursor = a.a_2.W(_db, _statement, false)
        try {
            return readFirstEpisode(_cursor)
        } finally {
            _cursor.close()
            _statement.release()
        }
    }

    // Column indexes of the episodes table, in the order read by readEpisode.
    private fun episodeColumns(_cursor: Cursor): IntArray = intArrayOf(
        q9.c0_2.m("id", _cursor),
        q9.c0_2.m("userId", _cursor),
        q9.c0_2.m("playlistId", _cursor),
        q9.c0_2.m("serie_id", _cursor),
        q9.c0_2.m("episodeNum", _cursor),
        q9.c0_2.m("title", _cursor),
        q9.c0_2.m("season", _cursor),
        q9.c0_2.m("containerExtension", _cursor),
        q9.c0_2.m("durationSecs", _cursor),
        q9.c0_2.m("duration", _cursor),
        q9.c0_2.m("videoCodec", _cursor),
        q9.c0_2.m("videoWidth", _cursor),
        q9.c0_2.m("videoHeight", _cursor),
        q9.c0_2.m("videoFrameRate", _cursor),
        q9.c0_2.m("audioCodec", _cursor),
        q9.c0_2.m("audioChannels", _cursor),
        q9.c0_2.m("audioLanguage", _cursor),
        q9.c0_2.m("audioBitrate", _cursor),
        q9.c0_2.m("bitrate", _cursor),
        q9.c0_2.m("added", _cursor),
        q9.c0_2.m("directSource", _cursor),
        q9.c0_2.m("episodeProgress", _cursor),
        q9.c0_2.m("episodeDuration", _cursor),
        q9.c0_2.m("isWatched", _cursor),
        q9.c0_2.m("thumbnailUrl", _cursor)
    )

    /**
     * Column positions are looked up once per cursor, before the loop, and reused for every row.
     */
    private fun readEpisodes(_cursor: Cursor): ArrayList<EpisodeEntity> {
        val _columns = episodeColumns(_cursor)
        val _result = ArrayList<EpisodeEntity>(_cursor.count)
        while (_cursor.moveToNext()) {
            _result.add(readEpisode(_cursor, _columns))
        }
        return _result
    }

    /**
     * Returns null on an empty cursor. Only the first row is read, even if more match.
     */
    private fun readFirstEpisode(_cursor: Cursor): EpisodeEntity? {
        val _columns = episodeColumns(_cursor)
        return if (_cursor.moveToFirst()) readEpisode(_cursor, _columns) else null
    }

    /**
     * The slot order of _columns must match episodeColumns. Adding a column means extending both
     * in step.
     */
    private fun readEpisode(_cursor: Cursor, _columns: IntArray): EpisodeEntity {
        val _item = EpisodeEntity()
        _item.id = _cursor.getString(_columns[0])
        // userId and playlistId keep NULL as null. The other numeric columns are read directly.
        if (_cursor.isNull(_columns[1])) {
            _item.userId = null
        } else {
            _item.userId = _cursor.getLong(_columns[1])
        }
        if (_cursor.isNull(_columns[2])) {
            _item.playlistId = null
        } else {
            _item.playlistId = _cursor.getLong(_columns[2])
        }
        _item.setSerieId(_cursor.getString(_columns[3]))
        _item.episodeNum = _cursor.getInt(_columns[4])
        _item.setTitle(_cursor.getString(_columns[5]))
        _item.season = _cursor.getInt(_columns[6])
        _item.setContainerExtension(_cursor.getString(_columns[7]))
        _item.durationSecs = _cursor.getInt(_columns[8])
        _item.setDuration(_cursor.getString(_columns[9]))
        _item.setVideoCodec(_cursor.getString(_columns[10]))
        _item.videoWidth = _cursor.getInt(_columns[11])
        _item.videoHeight = _cursor.getInt(_columns[12])
        _item.setVideoFrameRate(_cursor.getString(_columns[13]))
        _item.setAudioCodec(_cursor.getString(_columns[14]))
        _item.audioChannels = _cursor.getInt(_columns[15])
        _item.setAudioLanguage(_cursor.getString(_columns[16]))
        _item.audioBitrate = _cursor.getInt(_columns[17])
        _item.bitrate = _cursor.getInt(_columns[18])
        _item.setAdded(_cursor.getString(_columns[19]))
        _item.setDirectSource(_cursor.getString(_columns[20]))
        _item.episodeProgress = _cursor.getLong(_columns[21])
        _item.episodeDuration = _cursor.getLong(_columns[22])
        _item.isWatched = _cursor.getInt(_columns[23]) != 0
        _item.setThumbnailUrl(_cursor.getString(_columns[24]))
        return _item
    }

    private fun readChannels(_cursor: Cursor): ArrayList<ChaineTVEntity> {
        val idIdx = q9.c0_2.m("id", _cursor)
        val userIdIdx = q9.c0_2.m("userId", _cursor)
        val playlistIdIdx = q9.c0_2.m("playlistId", _cursor)
        val groupIdIdx = q9.c0_2.m("groupId", _cursor)
        val nomIdx = q9.c0_2.m("nom", _cursor)
        val urlStreamIdx = q9.c0_2.m("urlStream", _cursor)
        val logoUrlIdx = q9.c0_2.m("logoUrl", _cursor)
        val tvgIdIdx = q9.c0_2.m("tvgId", _cursor)
        val dateAjoutIdx = q9.c0_2.m("dateAjout", _cursor)
        val tvArchiveIdx = q9.c0_2.m("tv_archive", _cursor)
        val tvArchiveDurationIdx = q9.c0_2.m("tvArchiveDuration", _cursor)
        val categoryIdIdx = q9.c0_2.m("category_id", _cursor)
        val displayOrderIdx = q9.c0_2.m("displayOrder", _cursor)
        val originalOrderIdx = q9.c0_2.m("originalOrder", _cursor)
        val customNameIdx = q9.c0_2.m("customName", _cursor)
        val isHiddenIdx = q9.c0_2.m("isHidden", _cursor)
        val idGroupeIdx = q9.c0_2.m("idGroupe", _cursor)
        val groupeIdx = q9.c0_2.m("groupe", _cursor)
        val isFavoriteIdx = q9.c0_2.m("isFavorite", _cursor)
        val groupOrderIdx = q9.c0_2.m("group_order", _cursor)
        val res = ArrayList<ChaineTVEntity>(_cursor.count)
        while (_cursor.moveToNext()) {
            val _item = ChaineTVEntity()
            _item.id = _cursor.getInt(idIdx)
            _item.userId = _cursor.getLong(userIdIdx)
            _item.playlistId = _cursor.getLong(playlistIdIdx)
            // groupId, tvArchiveDuration, displayOrder and originalOrder keep NULL as null. The
            // remaining numeric columns are read directly.
            if (_cursor.isNull(groupIdIdx)) {
                _item.groupId = null
            } else {
                _item.groupId = _cursor.getLong(groupIdIdx)
            }
            _item.nom = _cursor.getString(nomIdx)
            _item.urlStream = _cursor.getString(urlStreamIdx)
            _item.logoUrl = _cursor.getString(logoUrlIdx)
            _item.tvgId = _cursor.getString(tvgIdIdx)
            _item.dateAjout = _cursor.getInt(dateAjoutIdx)
            _item.tvArchive = _cursor.getInt(tvArchiveIdx)
            _item.tvArchiveDuration = if (_cursor.isNull(tvArchiveDurationIdx)) null else _cursor.getInt(tvArchiveDurationIdx)
            _item.setCategoryId(_cursor.getString(categoryIdIdx))
            if (_cursor.isNull(displayOrderIdx)) {
                _item.displayOrder = null
            } else {
                _item.displayOrder = _cursor.getInt(displayOrderIdx)
            }
            if (_cursor.isNull(originalOrderIdx)) {
                _item.originalOrder = null
            } else {
                _item.originalOrder = _cursor.getInt(originalOrderIdx)
            }
            _item.setCustomName(_cursor.getString(customNameIdx))
            _item.isHidden = _cursor.getInt(isHiddenIdx) != 0
            _item.idGroupe = _cursor.getInt(idGroupeIdx)
            _item.groupe = _cursor.getString(groupeIdx)
            _item.isFavorite = _cursor.getInt(isFavoriteIdx) != 0
            _item.groupOrder = _cursor.getInt(groupOrderIdx)
            res.add(_item)
        }
        return res
    }

    /**
     * Reads only the first row and returns null when there is none. Callers rely on a key match or
     * LIMIT 1.
     */
    private fun readFirstUser(_cursor: Cursor): UserEntity? {
        val userIdIdx = q9.c0_2.m("userId", _cursor)
        val nameIdx = q9.c0_2.m("name", _cursor)
        val avatarIdx = q9.c0_2.m("avatar", _cursor)
        val createdIdx = q9.c0_2.m("created_at", _cursor)
        val lastActiveIdx = q9.c0_2.m("last_active_at", _cursor)
        var res: UserEntity? = null
        if (_cursor.moveToFirst()) {
            val _item = UserEntity()
            _item.userId = _cursor.getLong(userIdIdx)
            _item.name = _cursor.getString(nameIdx)
            _item.avatar = _cursor.getString(avatarIdx)
            _item.createdAt = gb.x0_2.y(if (_cursor.isNull(createdIdx)) null else _cursor.getLong(createdIdx))
            _item.lastActiveAt = gb.x0_2.y(if (!_cursor.isNull(lastActiveIdx)) _cursor.getLong(lastActiveIdx) else null)
            res = _item
        }
        return res
    }

    fun addHeader(name: String, value: String) {
        val headers = updateAdapter as bd.r_2
        // Name and value are both checked before c is reached, so a rejected header leaves the
        // header set unchanged.
        d3.a_2.e(name)
        d3.a_2.f(value, name)
        headers.c(name, value)
    }

    fun build(): bd.b0_2 {
        // build fails with IllegalStateException until setUrl or setJavaUrl has stored a parsed
        // URL.
        val url = database as bd.u_2?
        if (url == null) {
            throw IllegalStateException("url == null")
        }
        val method = insertAdapter as String
        val headers = (updateAdapter as bd.r_2).d()
        val body = deleteAdapter as bd.c0_2?
        val emptyBytes: ByteArray = cd.c_2.a
        @Suppress("UNCHECKED_CAST")
        val tags = statementPool as Map<Class<*>, Any>
        // The tags are copied, so later changes to the builder's map do not reach a request
        // already built. An empty map becomes emptyMap() instead of a copy.
        val map: Map<Class<*>, Any>
        if (tags.isEmpty()) {
            map = emptyMap()
        } else {
            map = Collections.unmodifiableMap(LinkedHashMap(tags))
        }
        return bd.b0_2(url, method, headers, body, map)
    }

    fun setHeader(name: String, value: String) {
        val headers = updateAdapter as bd.r_2
        d3.a_2.e(name)
        d3.a_2.f(value, name)
        // This differs from addHeader only by the e(name) call before c, the same call
        // removeHeader makes.
        headers.e(name)
        headers.c(name, value)
    }

    fun setMethod(method: String, body: bd.c0_2?) {
        // An empty method name is rejected before any body check.
        if (method.length <= 0) {
            throw IllegalArgumentException("method.isEmpty() == true")
        }
        if (body == null) {
            // These methods must come with a body. For example, setMethod("POST", null) throws
            // "method POST must have a request body."
            if (method == "POST" || method == "PUT" || method == "PATCH" || method == "PROPPATCH"
                || method == "REPORT") {
                val message = androidx.media3.transformer.i_2.m("method ", method, " must have a request body.")
                throw IllegalArgumentException(message.toString())
            }
        } else if (!q9.c0_2.q(method)) {
            // With a body present, q9.c0_2.q(method) must be true. Otherwise the pair is rejected
            // and neither slot changes.
            val message = androidx.media3.transformer.i_2.m("method ", method, " must not have a request body.")
            throw IllegalArgumentException(message.toString())
        }
        // Method and body are stored only after both checks pass, so a rejected call leaves the
        // previous values in place.
        insertAdapter = method
        deleteAdapter = body
    }

    /**
     * Each call resolves all five providers again and returns a new u6.a_2, so nothing is cached
     * here. The third slot must be a pb.r_2, while the other four must be oc.a_2.
     */
    override fun get(): Any {
        val executor = (database as oc.a_2).get() as Executor
        val backendRegistry = (insertAdapter as oc.a_2).get() as q6.e_2
        val workScheduler = (updateAdapter as pb.r_2).get() as v6.c_2
        val eventStore = (deleteAdapter as oc.a_2).get() as w6.d_2
        val guard = (statementPool as oc.a_2).get() as x6.c_2
        return u6.a_2(executor, backendRegistry, workScheduler, eventStore, guard)
    }

    fun removeHeader(name: String) {
        (updateAdapter as bd.r_2).e(name)
    }

    fun send(event: m6.a_2) {
        val callback = com.google.firebase.perf.transport.a_2(20)
        val transportContext = database as p6.j
        // A null transportName throws before any context or event is built, so nothing is
        // scheduled.
        val transportName = insertAdapter as String?
        if (transportName == null) {
            throw NullPointerException("Null transportName")
        }
        val transformer = deleteAdapter as m6.d_2
        val encoding = updateAdapter as m6.b_2
        val runtime = statementPool as p6.q_2
        // The priority is always DEFAULT here, whatever the priority of the stored transport
        // context.
        val priority = m6.c_2.DEFAULT
        val contextBuilder: vs = p6.j.a()
        contextBuilder.d0(transportContext.a)
        contextBuilder.d = priority
        contextBuilder.c = transportContext.b
        val scheduledContext: p6.j = contextBuilder.H()
        val eventBuilder = k2(0)
        eventBuilder.f = HashMap()
        eventBuilder.d = runtime.a.e()
        eventBuilder.e = runtime.b.e()
        eventBuilder.a = transportName
        // The transformer output is cast to ByteArray, so a transformer returning anything else
        // fails here, before the task is created.
        eventBuilder.c = p6.l_2(encoding, transformer.apply_2(event.a) as ByteArray)
        eventBuilder.b = null
        val internalEvent: p6.i_2 = eventBuilder.e()
        val scheduler = runtime.c as u6.a_2
        val task = nc_2(scheduler, scheduledContext, callback, internalEvent)
        // send hands the task to scheduler.b and does not wait for it.
        scheduler.b.execute(task)
    }

    fun setUrl(url: String) {
        var target = url
        if (target.startsWith("ws:", ignoreCase = true)) {
            val rest = target.substring(3)
            target = "http:" + rest
        } else if (target.startsWith("wss:", ignoreCase = true)) {
            val rest = target.substring(4)
            target = "https:" + rest
        }
        val builder = bd.t_2()
        builder.d(null, target)
        val parsed = builder.a()
        database = parsed
    }

    /**
     * Unlike setUrl, there is no ws:/wss: rewriting here. The URL text is parsed as is.
     */
    fun setJavaUrl(url: URL) {
        val text = url.toString()
        val builder = bd.t_2()
        builder.d(null, text)
        val parsed = builder.a()
        database = parsed
    }

    override val value: ViewModel
        get() {
            // The ViewModel is created on the first read and cached in statementPool, so the three
            // producers run only once per instance.
            var viewModel = statementPool as ViewModel?
            if (viewModel == null) {
                // Producers are invoked in a fixed order (factory, then store, then extras), so
                // any side effects they have happen in that order.
                val factory = (updateAdapter as Function0<*>).invoke() as ViewModelProvider.Factory
                val store = (insertAdapter as Function0<*>).invoke() as ViewModelStore
                viewModel = vs(store, factory, (deleteAdapter as Function0<*>).invoke() as c2.c_2)
                    .L((database as KClass<*>).java)
                statementPool = viewModel
            }
            return viewModel
        }

    /**
     * This is true whenever statementPool is non-null. The constructors other than c0_2(i) and the
     * view-model one also set statementPool, so for them it does not track whether value was read.
     */
    override fun isInitialized(): Boolean {
        return statementPool != null
    }
}
