/*
 * Holds the form state for adding a playlist as LiveData: name, playlist URL, EPG URL, credentials
 * and a source type that starts as M3U_URL. It also keeps a saving flag, a pending playlist ID,
 * and event channels for save, import-save, validation, error and import outcomes. Its DAOs,
 * session manager and single-thread executor are obtained in the constructor, and onCleared stops
 * the executor from taking further work.
 */
package com.albevo.wave_iptv.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.dao.UserDao;

import app.data.SessionManager2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddPlaylistViewModel extends AndroidViewModel {
    // Playlist data
    public final MutableLiveData playlistName = new MutableLiveData("");
    public final MutableLiveData playlistUrl = new MutableLiveData("");
    public final MutableLiveData epgUrl = new MutableLiveData("");
    public final MutableLiveData username = new MutableLiveData("");
    public final MutableLiveData password = new MutableLiveData("");
    /**
     * Starts as the string M3U_URL, which is what observers see until another value is set.
     */
    public final MutableLiveData sourceType = new MutableLiveData("M3U_URL");

    // UI state
    public final MutableLiveData isSaving = new MutableLiveData(false);
    /**
     * -1 means no playlist ID is pending; this is a plain field, so changing it notifies no
     * observer.
     */
    public long pendingPlaylistId = -1L;

    // Events
    public final MutableLiveData saveStatus = new MutableLiveData();
    public final MutableLiveData saveStatusForImport = new MutableLiveData();
    public final MutableLiveData validationStatus = new MutableLiveData();
    public final MutableLiveData errorStatus = new MutableLiveData();
    public final MutableLiveData importStatus = new MutableLiveData();

    // Dependencies
    public final UserDao userDao;
    public final PlaylistDao playlistDao;
    public final SessionManager2 sessionManager;
    public final ExecutorService executor;

    public AddPlaylistViewModel(@NonNull Application application) {
        super(application);
        new MutableLiveData();
        new MutableLiveData();
        new MutableLiveData();
        new MutableLiveData();

        // Initialize dependencies
        AppDatabase db = AppDatabase.getInstance(application);
        userDao = db.getUserDao();
        playlistDao = db.getPlaylistDao();
        sessionManager = SessionManager2.getInstance(application);
        // One worker thread, so queued tasks run one at a time in order.
        executor = Executors.newSingleThreadExecutor();

    }

    @Override
    protected final void onCleared() {
        // Queued work may still complete; later submissions are rejected.
        executor.shutdown();
    }
}
