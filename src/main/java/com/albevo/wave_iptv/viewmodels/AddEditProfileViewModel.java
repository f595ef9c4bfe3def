/*
 * Holds the state for a profile create or edit screen as LiveData: the profile being edited, its
 * name, the chosen avatar, saving and error values, and event channels for save, delete,
 * validation and avatar outcomes. The constructor takes the user and playlist DAOs from the shared
 * AppDatabase, the SessionManager2 singleton and a single-thread executor, and it publishes the
 * fixed list of avatar drawables. onCleared shuts the executor down so it accepts no new work once
 * the ViewModel is discarded.
 */
package com.albevo.wave_iptv.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.myapp.wave.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.dao.UserDao;

import app.data.SessionManager2;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddEditProfileViewModel extends AndroidViewModel {

    // UI State
    public final MutableLiveData currentProfile = new MutableLiveData(null);
    /**
     * Starts as an empty string rather than null, so an observer of the name gets text as soon as
     * it subscribes.
     */
    public final MutableLiveData profileName = new MutableLiveData("");
    public final MutableLiveData errorMessage = new MutableLiveData();
    /**
     * Starts false so observers have a defined state before any save runs.
     */
    public final MutableLiveData isSaving = new MutableLiveData(false);
    public final MutableLiveData avatarOptions = new MutableLiveData();
    /** The avatar drawable chosen for the profile, or the one it already has when editing. */
    public final MutableLiveData<Integer> avatarResId = new MutableLiveData<>();

    // Events
    public final MutableLiveData saveStatus = new MutableLiveData();
    public final MutableLiveData deleteStatus = new MutableLiveData();
    public final MutableLiveData validationStatus = new MutableLiveData();
    public final MutableLiveData avatarStatus = new MutableLiveData();

    // Dependencies
    public final UserDao userDao;
    public final PlaylistDao playlistDao;
    public final ExecutorService executor;
    public final SessionManager2 sessionManager;

    public AddEditProfileViewModel(@NonNull Application application) {
        super(application);
        new MutableLiveData();
        AppDatabase db = AppDatabase.getInstance(application);
        userDao = db.getUserDao();
        playlistDao = db.getPlaylistDao();
        // One worker thread runs submitted tasks one after another, in submission order.
        executor = Executors.newSingleThreadExecutor();
        sessionManager = SessionManager2.getInstance(application);
        // setValue requires the main thread, so this ViewModel must be created there;
        // Arrays.asList yields a fixed-size list of the 21 drawable IDs in the order written.
        avatarOptions.setValue(Arrays.asList(
                R.drawable.profil6, R.drawable.profil8, R.drawable.profil9, R.drawable.profil10, R.drawable.profil11,
                R.drawable.profil12, R.drawable.profil13, R.drawable.profil14, R.drawable.profil15, R.drawable.profil16,
                R.drawable.profil17, R.drawable.profil18, R.drawable.profil20, R.drawable.profil21, R.drawable.profil22,
                R.drawable.profil23, R.drawable.profil1, R.drawable.profil2, R.drawable.profil3, R.drawable.profil4,
                R.drawable.profil5
        ));
    }

    @Override
    protected final void onCleared() {
        // Tasks already queued may still finish, but later submissions are rejected.
        executor.shutdown();
    }

}
