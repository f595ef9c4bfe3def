package com.albevo.wave_iptv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.viewmodels.PlaylistManagementViewModel;
import com.myapp.wave.R;

import adapters.PlaylistAdapter;
import androidx.media3.exoplayer.audio.c_2;
import app.data.SessionManager2;
import app.ui.CallbackDispatcher;
import app.ui.PlaylistObserver;

/**
 * The playlists of the active profile, the active one first: set active, edit, delete, add.
 * Add and edit return through the launchers, and the list then reloads.
 */
public class PlaylistManagementActivity extends BaseActivity {
    public static final int REQUEST_CODE = 0;

    public PlaylistManagementViewModel viewModel;
    public SessionManager2 preferences;
    public UserDao userDao;
    public PlaylistAdapter adapter;
    public RecyclerView recyclerView;
    public TextView titleView;
    public View contentView;
    public ActivityResultLauncher<Intent> editPlaylistLauncher;
    public ActivityResultLauncher<Intent> addPlaylistLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_management);
        viewModel = new ViewModelProvider(this).get(PlaylistManagementViewModel.class);
        preferences = SessionManager2.getInstance(this);
        userDao = AppDatabase.getInstance(this).getUserDao();

        contentView = findViewById(android.R.id.content);
        titleView = findViewById(R.id.tvPlaylistManagementTitle);
        recyclerView = findViewById(R.id.rvPlaylists);
        adapter = new PlaylistAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        editPlaylistLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResultCallback) new CallbackDispatcher(this, 1));
        addPlaylistLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResultCallback) new CallbackDispatcher(this, 1));

        viewModel.playlistsLiveData.observe(this, new PlaylistObserver(this, 0));
        viewModel.errorEvent.observe(this, new PlaylistObserver(this, 1));

        // The title names the profile; the lookup runs off the main thread.
        viewModel.submitTask(new c_2(this, preferences.getUserId(), 5));
    }

    /** Opens the add screen for the active profile. */
    public void addPlaylist() {
        addPlaylistLauncher.launch(new Intent(this, AddPlaylistActivity.class));
    }

    /** Reloads the list from the database; with focusList the list takes the focus again. */
    public void loadPlaylists(boolean focusList) {
        viewModel.reloadPlaylists();
        if (focusList) {
            recyclerView.requestFocus();
        }
    }
}
