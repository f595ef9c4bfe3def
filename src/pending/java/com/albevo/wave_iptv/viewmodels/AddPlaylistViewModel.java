package com.albevo.wave_iptv.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.d0;
import androidx.lifecycle.e0_2;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.dao.UserDao;

import app.data.SessionManager2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds form fields, save state and events for adding a playlist.
 */
public class AddPlaylistViewModel extends AndroidViewModel {
    // Playlist data
    public final e0_2 playlistName = new e0_2("");
    public final e0_2 playlistUrl = new e0_2("");
    public final e0_2 epgUrl = new e0_2("");
    public final e0_2 username = new e0_2("");
    public final e0_2 password = new e0_2("");
    /**
     * The source type starts as "M3U_URL" until the user picks another.
     */
    public final e0_2 sourceType = new e0_2("M3U_URL");

    // UI state
    public final e0_2 isSaving = new e0_2(false);
    /**
     * -1 means no playlist id is pending.
     */
    public long pendingPlaylistId = -1L;

    // Events
    public final d0 saveStatus = new d0(1);
    public final d0 saveStatusForImport = new d0(1);
    public final d0 validationStatus = new d0(1);
    public final d0 errorStatus = new d0(1);
    public final d0 importStatus = new d0(1);

    // Dependencies
    public final UserDao userDao;
    public final PlaylistDao playlistDao;
    public final SessionManager2 sessionManager;
    public final ExecutorService executor;

    public AddPlaylistViewModel(@NonNull Application application) {
        super(application);
        new d0(1);
        new e0_2();
        new d0(1);
        new d0(1);

        // Initialize dependencies
        AppDatabase db = AppDatabase.getInstance(application);
        userDao = db.getUserDao();
        playlistDao = db.getPlaylistDao();
        sessionManager = SessionManager2.getInstance(application);
        // A single thread keeps database writes in submission order.
        executor = Executors.newSingleThreadExecutor();

    }

    @Override
    public final void b() {
        // Queued work still finishes; new submissions are refused.
        executor.shutdown();
    }
}
