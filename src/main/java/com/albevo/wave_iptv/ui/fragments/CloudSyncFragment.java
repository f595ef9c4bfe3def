/*
 * Hosts the cloud sync screen. It registers an activity-result callback at construction, binds
 * every view into public fields and connects them to a CloudSyncViewModel. Observer and
 * click-listener objects receive this fragment, which is why the fields are public. The sign-in
 * section is hidden on every view creation, so the sync content shows straight away.
 */
package com.albevo.wave_iptv.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;

import com.myapp.wave.R;
import com.albevo.wave_iptv.viewmodels.CloudSyncViewModel;

import app.iptv.util.DeviceIdentityProvider;
import app.iptv.util.ObjectHolder;
import app.playlistsync.CloudPlaylistSync;

import cloudsync.CloudSyncCallbacks;
import cloudsync.CloudSyncClickListener;
import cloudsync.CloudSyncCountdownTimer;
import cloudsync.CloudSyncStateObserver;

public class CloudSyncFragment extends Fragment {

    public CloudSyncViewModel viewModel;

    // Auth views
    public View authContainer;
    public View contentContainer;
    public TextView authErrorText;
    public ProgressBar authProgress;
    public Button googleSignInButton;

    // Sync options
    public CheckBox playlistsCheckBox;
    public CheckBox favoritesCheckBox;
    public CheckBox progressCheckBox;
    public CheckBox historyCheckBox;
    public CheckBox preferencesCheckBox;

    // Sync token views
    public Button generateCodeButton;
    public TextView generatedCodeText;
    public TextView codeCountdownText;
    public TextView statusMessageText;
    public TextView rateLimitText;
    public View codeContainer;
    public ProgressBar syncProgress;

    /**
     * Nothing in this class assigns a timer; onDestroyView cancels and clears whatever instance is
     * present.
     */
    public CloudSyncCountdownTimer countDownTimer;
    public ObjectHolder syncRepository;
    public CloudPlaylistSync appCache;

    public CloudSyncFragment() {
        // Activity-result registration has to happen before the fragment is created, which is why
        // it sits in the constructor. Results go to a CloudSyncCallbacks holding this fragment.
        registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new CloudSyncCallbacks(this)
        );
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cloud_sync, container, false);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Cancelling here stops the countdown from running past the view it belongs to. Nulling
        // the field means a recreated view starts with no timer.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = requireContext();

        // Both helpers get the application context, which outlives the activity hosting this
        // fragment.
        syncRepository = DeviceIdentityProvider.getInstance(context.getApplicationContext()).resolveDeviceId();

        appCache = new CloudPlaylistSync(context.getApplicationContext());

        // Bind views
        authContainer = view.findViewById(R.id.authContainer);
        contentContainer = view.findViewById(R.id.contentContainer);
        authErrorText = view.findViewById(R.id.tvAuthError);
        authProgress = view.findViewById(R.id.progressAuth);
        googleSignInButton = view.findViewById(R.id.btnGoogleSignIn);
        playlistsCheckBox = view.findViewById(R.id.cbPlaylists);
        favoritesCheckBox = view.findViewById(R.id.cbFavorites);
        progressCheckBox = view.findViewById(R.id.cbProgress);
        historyCheckBox = view.findViewById(R.id.cbHistory);
        preferencesCheckBox = view.findViewById(R.id.cbPreferences);
        generateCodeButton = view.findViewById(R.id.btnGenerateCode);
        generatedCodeText = view.findViewById(R.id.tvGeneratedCode);
        codeCountdownText = view.findViewById(R.id.tvCodeCountdown);
        rateLimitText = view.findViewById(R.id.tvRateLimit);
        statusMessageText = view.findViewById(R.id.tvStatusMessage);
        codeContainer = view.findViewById(R.id.codeContainer);
        syncProgress = view.findViewById(R.id.progressSync);

        // Scoped to this fragment, the ViewModel instance survives configuration changes while the
        // views are rebound.
        viewModel = new ViewModelProvider(this).get(CloudSyncViewModel.class);

        // The view lifecycle owner ends each subscription in onDestroyView, so the next
        // onViewCreated adds fresh observers without duplicates.
        viewModel.signInState.observe(getViewLifecycleOwner(),
                new CloudSyncStateObserver(this, 0));

        viewModel.syncStatus.observe(getViewLifecycleOwner(),
                new CloudSyncStateObserver(this, 1));

        // One listener class serves both buttons, told apart by the 0 or 1 it is built with.
        generateCodeButton.setOnClickListener(new CloudSyncClickListener(this, 0));
        googleSignInButton.setOnClickListener(new CloudSyncClickListener(this, 1));

        // Auth UI stays hidden; the sync content is shown directly
        authContainer.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);
        // The sign-in button keeps its listener but stays hidden, so it cannot be clicked here.
        googleSignInButton.setVisibility(View.GONE);
        authErrorText.setVisibility(View.GONE);
        authProgress.setVisibility(View.GONE);
    }

}
