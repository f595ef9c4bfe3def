/*
 * Updates the connection menu's cloud views from one of two streams, chosen by kind. Kind 0 only
 * swaps the sign-in views for the content views when a state arrives. Kind 1 drives the sync
 * spinner and status text from the pairing status, with 2 loading, 3 confirmed and 4 failed, and
 * ignores other values. On confirmation it chains a load on the sync's executor, then the session
 * import for the confirmed session id, then a completion callback to the activity for either
 * outcome. Each view is checked for null before it is touched.
 */
package onboarding.listeners;

import android.util.Log;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.leanback.widget.t_2;

import com.google.android.gms.tasks.Tasks;
import com.myapp.wave.R;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;

import app.onboarding.AppIntroCallback;
import app.playlistsync.CloudPlaylistSync;
import app.playlistsync.CloudSyncCoordinator;
import c4.EncryptedPrefsLoader;
import viewmodel.ConfirmPairingState;
import viewmodel.SyncUiState;

/**
 * The onboarding's cloud-code section. Kind 0 follows the sign-in state (any state shows the code
 * entry, as on the sending screen); kind 1 follows the code confirmation: loading, then on success
 * the pull of the paired device's playlists into the active user, on error its message.
 */
public final class CloudSyncObserver implements Observer {
    public final ConnectionMenuSlideFragment fragment;
    public final int kind;

    public CloudSyncObserver(ConnectionMenuSlideFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object value) {
        ConnectionMenuSlideFragment menu = fragment;
        if (kind == 0) {
            // The state's contents are not read; only a null value leaves the views unchanged.
            if ((SyncUiState) value != null) {
                if (menu.cloudAuthContainer != null) menu.cloudAuthContainer.setVisibility(View.GONE);
                if (menu.cloudContentContainer != null) menu.cloudContentContainer.setVisibility(View.VISIBLE);
                if (menu.cloudAuthProgress != null) menu.cloudAuthProgress.setVisibility(View.GONE);
                if (menu.cloudAuthError != null) menu.cloudAuthError.setVisibility(View.GONE);
            }
            return;
        }
        ConfirmPairingState state = (ConfirmPairingState) value;
        if (state == null) {
            return;
        }
        if (menu.cloudSyncProgress != null) {
            // The spinner shows only for status 2; every other status hides it here, though status
            // 3 shows it again below.
            menu.cloudSyncProgress.setVisibility(state.status == 2 ? View.VISIBLE : View.GONE);
        }
        switch (state.status) {
            case 2:
                if (menu.cloudSyncStatus != null) menu.cloudSyncStatus.setText(R.string.cloud_sync_loading);
                return;
            case 3: {
                AppIntroActivity activity = menu.onboardingActivity;
                // Without the host activity or a session there is nothing to import, and the
                // spinner stays hidden.
                if (activity == null || state.session == null) {
                    return;
                }
                Log.d("ConnectionMenuSlideFragment", "[CLOUD SYNC] pairing confirmed, importing session " + state.session.sessionId);
                if (menu.cloudSyncProgress != null) menu.cloudSyncProgress.setVisibility(View.VISIBLE);
                if (menu.cloudSyncStatus != null) menu.cloudSyncStatus.setText(R.string.cloud_sync_loading);
                CloudPlaylistSync sync = activity.contentHelper;
                // The import starts only after the first task succeeds; the same callback kind is
                // attached for success and for failure, so the activity hears of either outcome.
                Tasks.call(sync.executor, new EncryptedPrefsLoader(sync, 7))
                        .onSuccessTask(new CloudSyncCoordinator(sync, state.session.sessionId))
                        .addOnSuccessListener(new AppIntroCallback(activity, 0))
                        .addOnFailureListener(new AppIntroCallback(activity, 0));
                return;
            }
            case 4: {
                t_2 error = state.error;
                // A missing error counts as -1 and falls to the generic message; the numbers 1 to
                // 6 each pick a specific text, so 3 gives the rate-limit message and 7 the generic
                // one.
                int code = error == null ? -1 : error.a;
                int text = code == 1 ? R.string.cloud_sync_error_invalid_code : code == 2 ? R.string.cloud_sync_error_expired
                        : code == 3 ? R.string.cloud_sync_error_rate_limited : code == 4 ? R.string.cloud_sync_error_permission
                        : code == 5 ? R.string.cloud_sync_error_not_premium : code == 6 ? R.string.cloud_sync_error_network
                        : R.string.cloud_sync_error_generic;
                // Unlike the loading text, which is set on the view directly, the error text goes
                // through setCloudSyncStatus, with false.
                menu.setCloudSyncStatus(menu.getString(text), false);
                return;
            }
            default:
        }
    }
}
