/*
 * Holds the editable fields of an existing playlist as LiveData: name, URL, server URL,
 * credentials, EPG and user agent. It also keeps loading, dirty, can-save and saving flags,
 * per-field errors, and one-shot events for save, delete, validation, navigation and closing.
 * currentPlaylist keeps the loaded PlaylistEntity as a plain field next to that state. The
 * constructor gets the playlist DAO, the session manager and a single-thread executor, which
 * onCleared shuts down.
 */
package com.albevo.wave_iptv.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import app.data.SessionManager2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EditPlaylistViewModel extends AndroidViewModel {
    public final MutableLiveData playlistState = new MutableLiveData();
    public final MutableLiveData nameInput = new MutableLiveData("");
    /**
     * Starts as the string id, which stays the selected field until another value is set.
     */
    public final MutableLiveData selectedField = new MutableLiveData("id");
    public final MutableLiveData urlInput = new MutableLiveData("");
    public final MutableLiveData serverUrlInput = new MutableLiveData("");
    public final MutableLiveData usernameInput = new MutableLiveData("");
    public final MutableLiveData passwordInput = new MutableLiveData("");
    public final MutableLiveData epgInput = new MutableLiveData("");
    public final MutableLiveData userAgentInput = new MutableLiveData("");
    public final MutableLiveData isLoading = new MutableLiveData(false);
    public final MutableLiveData isDirty = new MutableLiveData(false);
    /**
     * isDirty starts false and canSave starts true; they are separate LiveData, so neither updates
     * the other.
     */
    public final MutableLiveData canSave = new MutableLiveData(true);

    public final MutableLiveData saveStatus = new MutableLiveData();
    public final MutableLiveData deleteStatus = new MutableLiveData();
    public final MutableLiveData validationStatus = new MutableLiveData();

    public final MutableLiveData navigationEvent = new MutableLiveData();
    public final MutableLiveData errorMessage = new MutableLiveData();
    public final MutableLiveData nameError = new MutableLiveData();
    public final MutableLiveData urlError = new MutableLiveData();
    public final MutableLiveData isSaving = new MutableLiveData(false);
    public final MutableLiveData closeEvent = new MutableLiveData();

    public final PlaylistDao playlistDao;
    public final SessionManager2 sessionManager;
    public final ExecutorService executor;

    /**
     * A plain field, so assigning it notifies no observer.
     */
    public PlaylistEntity currentPlaylist;

    public EditPlaylistViewModel(@NonNull Application app) {
        super(app);
        new MutableLiveData();
        new MutableLiveData();
        new MutableLiveData();
        AppDatabase db = AppDatabase.getInstance(app);
        playlistDao = db.getPlaylistDao();
        sessionManager = SessionManager2.getInstance(app);
        // One worker thread runs tasks in submission order.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    protected final void onCleared() {
        // Queued tasks may still finish; new submissions are rejected.
        executor.shutdown();
    }
}
