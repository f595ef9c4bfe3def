package com.albevo.wave_iptv.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.d0;
import androidx.lifecycle.e0_2;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import app.data.SessionManager2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the editable fields, status flags and events for editing one playlist.
 */
public class EditPlaylistViewModel extends AndroidViewModel {
    public final e0_2 playlistState = new e0_2();
    public final e0_2 nameInput = new e0_2("");
    /**
     * The selected field starts as "id".
     */
    public final e0_2 selectedField = new e0_2("id");
    public final e0_2 urlInput = new e0_2("");
    public final e0_2 usernameInput = new e0_2("");
    public final e0_2 passwordInput = new e0_2("");
    public final e0_2 epgInput = new e0_2("");
    public final e0_2 userAgentInput = new e0_2("");
    public final e0_2 isLoading = new e0_2(false);
    public final e0_2 isDirty = new e0_2(false);
    /**
     * canSave starts true while isDirty starts false, so saving is allowed before any edit.
     */
    public final e0_2 canSave = new e0_2(true);

    public final d0 saveStatus = new d0(1);
    public final d0 deleteStatus = new d0(1);
    public final d0 validationStatus = new d0(1);

    public final d0 navigationEvent = new d0(1);
    public final d0 closeEvent = new d0(1);

    public final PlaylistDao playlistDao;
    public final SessionManager2 sessionManager;
    public final ExecutorService executor;

    /**
     * Plain field, not observable; changes to it notify no observer.
     */
    public PlaylistEntity currentPlaylist;

    public EditPlaylistViewModel(@NonNull Application app) {
        super(app);
        new d0(1);
        new d0(1);
        new d0(1);
        AppDatabase db = AppDatabase.getInstance(app);
        playlistDao = db.getPlaylistDao();
        sessionManager = SessionManager2.getInstance(app);
        // A single thread runs database work in submission order.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public final void b() {
        // Queued work still finishes; new submissions are refused.
        executor.shutdown();
    }
}
