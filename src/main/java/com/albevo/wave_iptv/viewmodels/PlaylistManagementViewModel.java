/*
 * Loads and maintains the playlists shown to the user, keyed by playlist ID in playlistCache and
 * published as a list through playlistsLiveData. Work runs on a three-thread pool reached through
 * submitTask, which recreates the pool if it has been shut down or rejects a task, unless
 * isCleared is set. After construction, lock guards every swap of the executor field. Construction
 * queues a PlaylistLoadTask for the session's user and playlist. activatePlaylist and
 * updateCachedPlaylist rebuild cache entries as new PlaylistItem objects and post the result, and
 * activatePlaylist queues a reload when the cache cannot serve it.
 */
package com.albevo.wave_iptv.viewmodels;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.ContentHashDao;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import viewmodel.PlaylistItem;
import viewmodel.PlaylistLoadTask;

import app.data.SessionManager2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class PlaylistManagementViewModel extends AndroidViewModel {
    public final PlaylistDao playlistDao;
    public final UserDao userDao;
    public final ContentHashDao contentHashDao;

    public final MutableLiveData playlistsLiveData = new MutableLiveData();
    /**
     * Entries are replaced with new PlaylistItem objects rather than changed in place, except for
     * the shared PlaylistEntity's active flag.
     */
    public final ConcurrentHashMap<Long, PlaylistItem> playlistCache = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, String> contentCache = new ConcurrentHashMap<>();
    public ExecutorService executor;
    public final Object lock = new Object();
    /**
     * volatile so that the unlocked check in submitTask sees the write made by onCleared.
     */
    public volatile boolean isCleared = false;
    public final ConcurrentHashMap.KeySetView<Long, Boolean> pendingKeys = ConcurrentHashMap.newKeySet();
    public final SessionManager2 sessionManager;
    public final MutableLiveData errorEvent = new MutableLiveData();

    public PlaylistManagementViewModel(@NonNull Application application) {
        super(application);
        AppDatabase db = AppDatabase.getInstance(application);
        this.playlistDao = db.getPlaylistDao();
        this.userDao = db.getUserDao();
        this.contentHashDao = db.getContentHashDao();
        this.executor = Executors.newFixedThreadPool(3);
        this.sessionManager = SessionManager2.getInstance(application);
        reloadPlaylists();
    }

    // Safe executor submission with lifecycle checking
    public final void submitTask(Runnable task) {
        // Tasks arriving after onCleared are dropped here without taking the lock; otherwise the
        // lock is held only while the executor field is read or replaced, and execute runs outside
        // it.
        if (isCleared) {
            return;
        }

        // Get or create executor under lock
        ExecutorService currentExecutor;
        synchronized (lock) {
            // isCleared is checked again under the lock because onCleared may have run since the
            // first check; in that case a shut-down pool is not replaced.
            if (!isCleared && (executor == null || executor.isShutdown() || executor.isTerminated())) {
                executor = Executors.newFixedThreadPool(3);
            }
            currentExecutor = executor;
        }

        // Submit outside the lock
        try {
            currentExecutor.execute(task);
        } catch (RejectedExecutionException e) {
            Log.w("PlaylistMgmtVM", "Executor rejected task, recreating pool", e);

            // A rejection after onCleared is swallowed here, so tasks submitted during teardown
            // are dropped; otherwise the task is retried once on a fresh pool.
            synchronized (lock) {
                if (!isCleared) {
                    executor = Executors.newFixedThreadPool(3);
                    executor.execute(task);
                }
            }
        }
    }

    public final String getResourceString(int resId) {
        return getApplication().getString(resId);
    }

    public final void reloadPlaylists() {
        SessionManager2 sessionManager2 = sessionManager;
        long userId = sessionManager2.getUserId();
        long playlistId = sessionManager2.getPlaylistId();
        // The IDs are read from the session when the load is submitted, so a later session change
        // needs another reload.
        submitTask(new PlaylistLoadTask(this, userId, playlistId, 0));
    }

    public final void activatePlaylist(long activeKey, long userId) {
        // An empty cache leaves nothing to toggle, so a full reload is queued instead.
        if (this.playlistCache.isEmpty()) {
            Log.d("PlaylistMgmtVM", "Playlist cache empty while activating playlist for user " + userId + ", forcing reload");
            reloadPlaylists();
            return;
        }

        List<PlaylistItem> updatedList = new ArrayList<>();
        boolean activePlaylistFound = false;

        for (Map.Entry<Long, PlaylistItem> entry : this.playlistCache.entrySet()) {
            PlaylistItem oldItem = entry.getValue();

            // The Long key is unboxed against the long activeKey, so the two are compared by
            // value.
            boolean shouldBeSelected = entry.getKey() == activeKey;

            // Only entries whose selection changes get a new PlaylistItem; switching from 5 to 7
            // replaces items 5 and 7 and reuses the rest.
            if (oldItem.isSelected != shouldBeSelected) {
                PlaylistEntity playlist = oldItem.playlist;
                playlist.setActive(shouldBeSelected);

                PlaylistItem newItem = new PlaylistItem(playlist, oldItem.user, shouldBeSelected, oldItem.loadingText, oldItem.notAvailableText);
                newItem.isIdType = oldItem.isIdType;
                newItem.expirationText = oldItem.expirationText;

                this.playlistCache.put(entry.getKey(), newItem);
                updatedList.add(newItem);
            } else {
                updatedList.add(oldItem);
            }

            if (shouldBeSelected) {
                activePlaylistFound = true;
            }
        }

        // If activeKey is absent, nothing is posted and a reload is queued, but entries deselected
        // above stay updated in the cache.
        if (!activePlaylistFound) {
            Log.w("PlaylistMgmtVM", "Active playlist " + activeKey + " not found in cache for user " + userId + ", forcing reload");
            reloadPlaylists();
            return;
        }

        // The list follows ConcurrentHashMap iteration order, not any sort order.
        this.playlistsLiveData.postValue(updatedList);
    }

    /**
     * Unknown IDs are ignored; otherwise newUrl is stored in expirationText with isIdType cleared,
     * and the whole cache is reposted as a new list.
     */
    public final void updateCachedPlaylist(String newUrl, boolean isSelected, long playlistId) {
        PlaylistItem current = this.playlistCache.get(playlistId);

        if (current != null) {
            PlaylistItem updated = new PlaylistItem(current.playlist, current.user, isSelected, current.loadingText, current.notAvailableText);
            updated.isIdType = false;
            updated.expirationText = newUrl;

            this.playlistCache.put(playlistId, updated);

            this.playlistsLiveData.postValue(new ArrayList<>(this.playlistCache.values()));
        }
    }

    @Override
    protected final void onCleared() {
        // Set before taking the lock, so concurrent submitTask calls stop creating new pools.
        isCleared = true;
        synchronized (lock) {
            // shutdownNow interrupts running tasks and discards queued ones.
            executor.shutdownNow();
        }
    }
}
