package com.albevo.wave_iptv;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.viewmodels.ProfileSelectionViewModel;
import com.myapp.wave.R;

import adapters.ProfileAdapter;
import app.data.SessionManager2;
import app.ui.CallbackDispatcher;
import app.ui.PaddingLayoutListener;
import app.ui.ProfileSelectionObserver;
import app.ui.UiTaskRunnable;
import viewmodel.ProfileSelectionMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile choice: a row of profiles with an add item, the playlist of the active profile, and the
 * dialogs its helpers open (playlist choice, delete confirmation). Opening a profile starts the
 * main screen, or returns RESULT_OK when another screen asked for a profile.
 */
public class ProfileSelectionActivity extends BaseActivity {
    public ProfileSelectionViewModel viewModel;
    public SessionManager2 sessionManager;
    public ProfileAdapter profileAdapter;
    public RecyclerView profileList;
    public TextView playlistSelector;
    public List<PlaylistEntity> playlists = new ArrayList<>();
    public ActivityResultLauncher<Intent> profileLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_selection);
        viewModel = new ViewModelProvider(this).get(ProfileSelectionViewModel.class);
        sessionManager = SessionManager2.getInstance(this);

        profileList = findViewById(R.id.rvProfiles);
        playlistSelector = findViewById(R.id.tvPlaylistSelector);
        profileAdapter = new ProfileAdapter(new ArrayList<>(), this);
        profileList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        profileList.setAdapter(profileAdapter);
        profileList.addOnLayoutChangeListener(new PaddingLayoutListener(this, 0));

        // Add and edit return here; the list is reloaded whatever the result.
        profileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResultCallback) new CallbackDispatcher(this, 3));

        viewModel.profiles.observe(this, new ProfileSelectionObserver(this, 1));
        viewModel.sessionUpdated.observe(this, new ProfileSelectionObserver(this, 2));
        viewModel.activePlaylists.observe(this, new ProfileSelectionObserver(this, 3));
        viewModel.mutableMessage.observe(this, new ProfileSelectionObserver(this, 4));
        Transformations.map(sessionManager.sessionExpired, new ProfileSelectionMapper(viewModel, 1)).observe(this, new ProfileSelectionObserver(this, 5));
        Transformations.switchMap(sessionManager.userLiveData, new ProfileSelectionMapper(viewModel, 0)).observe(this, new ProfileSelectionObserver(this, 6));
        sessionManager.userLiveData.observe(this, new ProfileSelectionObserver(this, 7));

        viewModel.executor.execute(new UiTaskRunnable(viewModel, 18));
    }

    /** Shows the playlist line only when the active profile has playlists. */
    public void updateVisibility() {
        playlistSelector.setVisibility(playlists.isEmpty() ? TextView.GONE : TextView.VISIBLE);
    }

    /** Focus goes to the first profile of the row. */
    public void requestMainFocus() {
        profileList.post(new app.ui.RecyclerFocusRunnable(profileList, 6));
    }

    /** The screen the startup preference names, as the splash opens it. */
    public void openMainScreen() {
        String startup = getSharedPreferences("IPTVPrefs", MODE_PRIVATE).getString("startup_screen", "last");
        Intent intent = new Intent();
        if ("epg".equalsIgnoreCase(startup)) {
            intent.setClassName(this, SplashActivity.GUIDE).putExtra("navigateTo", "epg");
        } else {
            intent.setClassName(this, SplashActivity.FILMS);
            if ("series".equalsIgnoreCase(startup)) {
                intent.putExtra("initialContentType", "series");
            }
        }
        startActivity(intent);
        finish();
    }
}
