package com.albevo.wave_iptv.viewmodels

import android.app.Application
import android.util.Log
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.d0
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.R
import com.albevo.wave_iptv.dao.PlaylistDao
import com.albevo.wave_iptv.dao.UserDao
import com.albevo.wave_iptv.models.Playlist
import com.albevo.wave_iptv.models.User
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import app.data.SessionManager2

open class ProfileSelectionViewModel(application: Application) : AndroidViewModel(application) {
    val mutableMessage = MutableLiveData<String?>()
    val busy = MutableLiveData<Boolean>(false)
    val selectedProfile = MutableLiveData<Long?>()
    @Suppress("unused")
    val selectedPlaylist = MutableLiveData<Long?>()
    private val _profilesTrigger = d0<Unit>(1)
    private val _playlistsTrigger = d0<Unit>(1)
    @Suppress("unused")
    private val _loading = MutableLiveData<Boolean>(false)
    @Suppress("unused")
    private val _refreshTrigger = d0<Unit>(1)
    private val userDao: UserDao
    private val playlistDao: PlaylistDao
    private val sessionManager: SessionManager2

    private fun getString2(@StringRes resId: Int): String {
        return getApplication<Application>().getString(resId)
    }
    /**
     * This block must stay above profilesMediator, which reads sessionManager; initializers run in
     * declaration order.
     */
    init {
        val db = AppDatabase.getInstance(application)
        userDao = db.getUserDao()
        playlistDao = db.getPlaylistDao()
        sessionManager = SessionManager2.getInstance(application)
    }

    /**
     * One thread runs database work off the main thread, one task at a time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * When the user id changes, observation moves to that user's LiveData and the previous source
     * is dropped.
     */
    val profilesMediator = sessionManager.userLiveData.switchMap { userId ->
        userDao.observeUser(userId)
    }
    /**
     * Unlike switchMap, getById runs again for each new playlist id and its result is emitted as
     * is.
     */
    private val playlistsMediator = sessionManager.playlistLiveData.map { playlistId ->
        playlistDao.getById(playlistId)
    }

    init {
        executor.execute { seedDefaultProfiles() }
    }

    // Crée deux profils et une playlist par défaut lorsque la base est vide
    private fun seedDefaultProfiles() {
        // Seeds only when no user exists, so later instances never add duplicate profiles.
        if (userDao.getCount() == 0) {
            val user1 = User(name = getString2(R.string.new_user_default1))
            val user2 = User(name = getString2(R.string.new_user_default2))
            val ids = userDao.insertAll(listOf(user1, user2))
            // The playlist is created only when both inserts returned ids; only the first profile
            // receives a default playlist.
            if (ids.size == 2) {
                val userId1 = ids[0]
                val playlist1 = Playlist(
                    userId = userId1,
                    title = getString2(R.string.new_playlist_default),
                    url = null,
                    filePath = null,
                    lastUpdate = 0L
                )
                val playlistId1 = playlistDao.insert(playlist1)
                user1.defaultPlaylistId = playlistId1
                userDao.update(user1)
            }
        }
    }
    companion object {
        private val activeSessions = Collections.newSetFromMap(ConcurrentHashMap<Any, Boolean>())
    }

    final override fun onCleared() {
        // A seed already running finishes, but no new task is accepted.
        executor.shutdown()
    }

    fun updateSession(userProfileId: Long, playlistId: Long) {
        sessionManager.saveSession(userProfileId, playlistId)
        Log.d("ProfileSelectionVM", "Session mise à jour - Utilisateur: $userProfileId, Playlist: $playlistId")
    }
}
