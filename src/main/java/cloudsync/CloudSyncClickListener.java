/*
 * Handles clicks on the cloud sync screen. Mode 0 requests a pairing code, and any other mode only
 * posts a sign-in-unavailable message. For mode 0, it reads five checkboxes into SyncOptions and
 * stops with a type 4 state if the device holder is missing or no user is signed in. Otherwise it
 * posts type 2, builds a payload of the device and options, and calls the createSyncPairingCode
 * Firebase callable. The result goes through PairingResultContinuation to PairingCallback success
 * and failure listeners on the view model.
 */
package cloudsync;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.leanback.widget.t_2;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.auth.FirebaseUser;
import com.myapp.wave.R;
import com.albevo.wave_iptv.ui.fragments.CloudSyncFragment;
import com.albevo.wave_iptv.viewmodels.CloudSyncViewModel;

import app.cloudsync.CloudSyncRepository;
import app.cloudsync.PairingResultContinuation;
import app.cloudsync.SyncOptions;
import app.data.CloudUser;
import app.iptv.util.ObjectHolder;
import logging.DebugLog;
import viewmodel.GeneratePairingState;
import viewmodel.PairingCallback;

import java.util.HashMap;

public final class CloudSyncClickListener implements View.OnClickListener {
    /**
     * Chooses the click behavior. 0 generates a code, and every other value falls to the default
     * branch.
     */
    public final int mode;
    public final CloudSyncFragment fragment;

    public CloudSyncClickListener(CloudSyncFragment fragment, int i) {
        this.mode = i;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                CloudSyncFragment fragment = this.fragment;
                boolean syncPlaylists = fragment.playlistsCheckBox.isChecked();
                boolean syncFavorites = fragment.favoritesCheckBox.isChecked();
                boolean syncProgress = fragment.progressCheckBox.isChecked();
                boolean syncHistory = fragment.historyCheckBox.isChecked();
                boolean syncPreferences = fragment.preferencesCheckBox.isChecked();
                SyncOptions options = new SyncOptions(syncPlaylists, syncFavorites, syncProgress, syncHistory, syncPreferences);
                // Logs the device id from the holder, or the text "null" when the fragment has no
                // holder.
                DebugLog.log(new StringBuilder("Generate code click options=").append(options).append(" device="), fragment.syncRepository != null ? (String) fragment.syncRepository.primary : "null", "CloudSyncFragment");
                CloudSyncViewModel viewModel = fragment.viewModel;
                ObjectHolder albums = fragment.syncRepository;
                MutableLiveData syncStatus = viewModel.syncStatus;
                // Without the device holder there is no device id or info to send, so a type 4
                // state is posted and no request is made.
                if (albums == null) {
                    syncStatus.postValue(new GeneratePairingState(4, null, t_2.c()));
                    return;
                }
                FirebaseUser user = viewModel.firebaseAuth.getCurrentUser();
                CloudUser cloudUser = viewModel.preferences;
                // Either a current Firebase user or a stored CloudUser with a non-empty id counts
                // as signed in.
                boolean isAuthenticated = user != null || (cloudUser != null && !TextUtils.isEmpty(cloudUser.getUserId()));
                if (!isAuthenticated) {
                    syncStatus.postValue(new GeneratePairingState(4, null, new t_2(4)));
                    return;
                }
                String optionsStr = String.valueOf(options);
                String deviceId = (String) albums.primary;
                Log.d("CloudSyncViewModel", "generatePairingCode() options=" + optionsStr + " device=" + deviceId);
                // Type 2 is posted before the request starts. The state observer shows the
                // progress indicator only for type 2.
                syncStatus.postValue(new GeneratePairingState(2, null, null));
                CloudSyncRepository repository = viewModel.cloudRepository;
                repository.getClass();
                HashMap<String, Object> data = new HashMap<>();
                data.put("deviceId", deviceId);
                // The device info goes into a new HashMap, so the payload does not share a map
                // with the holder. The cast needs secondary to be a HashMap.
                data.put("deviceInfo", new HashMap<>((HashMap) albums.secondary));
                HashMap<String, Object> optionsMap = new HashMap<>();
                // These keys carry the same five checkbox values that went into SyncOptions, as
                // boxed Booleans.
                optionsMap.put("playlists", syncPlaylists);
                optionsMap.put("favorites", syncFavorites);
                optionsMap.put("progress", syncProgress);
                optionsMap.put("history", syncHistory);
                optionsMap.put("preferences", syncPreferences);
                data.put("options", optionsMap);
                // Called before logging and sending, so whatever it puts into the payload is part
                // of both.
                CloudSyncRepository.attachAuthContext(data);
                Log.d("CloudSyncRepository", "createPairingCode() payload=" + data);
                // The callable's result is turned by the continuation, and then exactly one of the
                // two PairingCallback modes (0 on success, 1 on failure) reaches the view model.
                repository.functions.getHttpsCallable("createSyncPairingCode").call(data).continueWith(new PairingResultContinuation(repository, 0)).addOnSuccessListener(new PairingCallback(viewModel, 0)).addOnFailureListener(new PairingCallback(viewModel, 1));
                return;
            default:
                CloudSyncFragment fragment2 = this.fragment;
                fragment2.viewModel.clearError(fragment2.getString(R.string.cloud_sync_sign_in_unavailable));
                return;
        }
    }
}
