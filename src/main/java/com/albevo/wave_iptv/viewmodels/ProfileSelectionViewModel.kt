/*
 * Holds the LiveData of the profile selection screen and the database and session access behind
 * it. Construction opens the DAOs and SessionManager2, then queues default-data seeding on a
 * single-thread executor that onCleared shuts down. profilesMediator follows the session's user id
 * to that user's observed row, and updateSession stores a chosen profile and playlist through the
 * session manager.
 */
package com.albevo.wave_iptv.viewmodels

import android.app.Application
import android.util.Log
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.albevo.wave_iptv.AppDatabase
import com.myapp.wave.R
import com.albevo.wave_iptv.dao.PlaylistDao
import com.albevo.wave_iptv.dao.UserDao
import com.albevo.wave_iptv.entity.PlaylistEntity
import com.albevo.wave_iptv.entity.UserEntity
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import app.data.SessionManager2

open class ProfileSelectionViewModel(application: Application) : AndroidViewModel(application) {
    @JvmField val mutableMessage = MutableLiveData<String?>()
    @JvmField val profiles = MutableLiveData<List<UserEntity>>()
    @JvmField val sessionUpdated = MutableLiveData<Boolean>()
    @JvmField val activePlaylists = MutableLiveData<List<PlaylistEntity>>()
    val busy = MutableLiveData<Boolean>(false)
    @JvmField val selectedProfile = MutableLiveData<Long?>()
    @Suppress("unused")
    @JvmField val selectedPlaylist = MutableLiveData<Long?>()
    private val _profilesTrigger = MutableLiveData<Unit>()
    private val _playlistsTrigger = MutableLiveData<Unit>()
    @Suppress("unused")
    private val _loading = MutableLiveData<Boolean>(false)
    @Suppress("unused")
    private val _refreshTrigger = MutableLiveData<Unit>()
    @JvmField val userDao: UserDao
    @JvmField val playlistDao: PlaylistDao
    @JvmField val sessionManager: SessionManager2

    fun getString2(@StringRes resId: Int): String {
        return getApplication<Application>().getString(resId)
    }
    /**
     * This block must stay above the mediators because Kotlin runs initializers in declaration
     * order, and the mediators read sessionManager and the DAOs. The !! throws if the database
     * instance is null.
     */
    init {
        val db = AppDatabase.getInstance(application)!!
        userDao = db.getUserDao()
        playlistDao = db.getPlaylistDao()
        sessionManager = SessionManager2.getInstance(application)
    }

    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * switchMap drops the previous user's source each time the session user changes.
     */
    val profilesMediator = sessionManager.userLiveData.switchMap { userId ->
        userDao.observeUser(userId)
    }
    /**
     * map, unlike switchMap, yields the observed LiveData itself as the value, not its rows.
     */
    private val playlistsMediator = sessionManager.playlistLiveData.map { playlistId ->
        playlistDao.observePlaylist(playlistId)
    }

    init {
        // The DAO calls run on the executor's background thread, never on the caller's.
        executor.execute { seedDefaultProfiles() }
    }

    // Crée deux profils et une playlist par défaut lorsque la base est vide
    private fun seedDefaultProfiles() {
        // Seeding happens only when the user table is empty, so later launches leave existing data
        // alone.
        if (userDao.countUsers() == 0) {
            val user1 = UserEntity().apply { name = getString2(R.string.new_user_default1) }
            val user2 = UserEntity().apply { name = getString2(R.string.new_user_default2) }
            val ids = listOf(userDao.insertUser(user1), userDao.insertUser(user2))
            if (ids.size == 2) {
                val userId1 = ids[0]
                // Only the first user gets a playlist; its update date at the epoch (Date(0L)) is
                // older than any real update.
                val playlist1 = PlaylistEntity().apply {
                    userOwnerId = userId1
                    name = getString2(R.string.new_playlist_default)
                    serverUrl = null
                    epgUrl = null
                    lastUpdateDate = java.util.Date(0L)
                }
                val playlistId1 = playlistDao.insertPlaylist(playlist1)
                // Giving user1 the inserted id makes updateUser target the row just inserted.
                user1.userId = userId1
                playlistDao.setActivePlaylist(userId1, playlistId1)
                userDao.updateUser(user1)
            }
        }
    }
    companion object {
        /**
         * One set is shared by every instance; the ConcurrentHashMap backing makes it usable from
         * several threads.
         */
        @JvmField val activeSessions = Collections.newSetFromMap(ConcurrentHashMap<Any, Boolean>())
    }

    final override fun onCleared() {
        // shutdown lets an already queued seeding finish but accepts no new tasks.
        executor.shutdown()
    }

    fun updateSession(userProfileId: Long, playlistId: Long) {
        sessionManager.saveSession(userProfileId, playlistId)
        Log.d("ProfileSelectionVM", "Session mise à jour - Utilisateur: $userProfileId, Playlist: $playlistId")
    }
}
