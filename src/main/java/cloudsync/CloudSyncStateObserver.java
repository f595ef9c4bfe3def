/*
 * LiveData observer for the cloud sync fragment, with two modes. Mode 0 takes a SyncUiState and
 * swaps the sign-in views for the content views. Every other mode draws a GeneratePairingState: it
 * sets progress visibility, status text and the code views, and on success it restarts the
 * countdown and starts the export, whose outcome reaches CloudSyncCallbacks. The fragment's
 * countDownTimer is shared state, and it is cancelled before a new timer replaces it and when an
 * error arrives.
 */
package cloudsync;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.widget.t_2;
import androidx.lifecycle.Observer;
import androidx.media3.transformer.i_2;
import app.cloudsync.PairingRateLimit;

import c4.EncryptedPrefsLoader;

import com.google.android.gms.tasks.Tasks;
import com.myapp.wave.R;
import com.albevo.wave_iptv.ui.fragments.CloudSyncFragment;

import viewmodel.GeneratePairingState;
import viewmodel.SyncUiState;

import app.cloudsync.PairingCode;
import app.playlistsync.CloudSyncCoordinator;
import app.playlistsync.CloudPlaylistSync;
import naming.NameSlugger;

import java.util.concurrent.ExecutorService;

public final class CloudSyncStateObserver implements Observer {
    public final int mode;
    public final CloudSyncFragment fragment;

    public CloudSyncStateObserver(CloudSyncFragment fragment, int i) {
        this.mode = i;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (this.mode) {
            case 0:
                SyncUiState state = (SyncUiState) obj;
                CloudSyncFragment fragment = this.fragment;
                // A null state is ignored. Any non-null state shows the content, whatever it
                // holds.
                if (state != null) {
                    fragment.authContainer.setVisibility(View.GONE);
                    fragment.contentContainer.setVisibility(View.VISIBLE);
                    fragment.authProgress.setVisibility(View.GONE);
                    fragment.authErrorText.setVisibility(View.GONE);
                    return;
                }
                return;
            default:
                GeneratePairingState state2 = (GeneratePairingState) obj;
                CloudSyncFragment fragment2 = this.fragment;
                if (state2 != null) {
                    View syncProgress = fragment2.syncProgress;
                    // 0 and 8 are View.VISIBLE and View.GONE, so only type 2 (posted when a code
                    // request starts) shows the progress indicator.
                    syncProgress.setVisibility(state2.type == 2 ? 0 : 8);
                    // The branch is chosen by the index that NameSlugger.indexOf returns for the
                    // type, not by the raw type.
                    switch (NameSlugger.indexOf(state2.type)) {
                        case 0:
                            Log.d("CloudSyncFragment", "Pairing state: IDLE");
                            fragment2.statusMessageText.setText(null);
                            fragment2.codeContainer.setVisibility(View.GONE);
                            return;
                        case 1:
                            Log.d("CloudSyncFragment", "Pairing state: LOADING");
                            fragment2.statusMessageText.setText(R.string.cloud_sync_loading);
                            return;
                        case 2:
                            PairingCode code = state2.pairingCode;
                            // A success without both a code and a session id changes nothing
                            // beyond the progress visibility set above.
                            if (code == null || TextUtils.isEmpty(code.code) || TextUtils.isEmpty(code.sessionId)) {
                                return;
                            }
                            Object obj2 = code.code;
                            i_2.v(new StringBuilder("Pairing state: SUCCESS code=").append((String) obj2).append(" ttl="), code.ttl, "CloudSyncFragment");
                            fragment2.codeContainer.setVisibility(View.VISIBLE);
                            fragment2.generatedCodeText.setText((String) obj2);
                            PairingRateLimit rateLimit = code.rateLimit;
                            if (rateLimit != null) {
                                fragment2.rateLimitText.setVisibility(View.VISIBLE);
                                fragment2.rateLimitText.setText(fragment2.getString(R.string.cloud_sync_rate_limit, Integer.valueOf(rateLimit.hourlyRemaining), Integer.valueOf(rateLimit.dailyRemaining)));
                            } else {
                                fragment2.rateLimitText.setVisibility(View.GONE);
                            }
                            // The old timer is cancelled first, so only one timer writes the
                            // countdown text at a time.
                            CountDownTimer countDownTimer = fragment2.countDownTimer;
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                                fragment2.countDownTimer = null;
                            }
                            long currentTimeMillis = System.currentTimeMillis();
                            // Clamps at zero. If expiresAt is 10,000 ms ahead of now, the timer
                            // runs for 10,000 ms. If it is 3,000 ms in the past, the timer gets 0
                            // and goes straight to the expired text.
                            long max = Math.max(0L, code.expiresAt - currentTimeMillis);
                            CloudSyncCountdownTimer countDownTimer2 = new CloudSyncCountdownTimer(fragment2, max);
                            fragment2.countDownTimer = countDownTimer2;
                            countDownTimer2.start();
                            // Set before the export starts. It is replaced by the loading text
                            // below, and stays if the export is skipped.
                            fragment2.statusMessageText.setText(R.string.cloud_sync_result_pending);
                            Object obj3 = code.sessionId;
                            // The export needs both the session id and the fragment's appCache. If
                            // either is missing, the code stays on screen with the pending
                            // message.
                            if (TextUtils.isEmpty((String) obj3) || fragment2.appCache == null) {
                                Log.w("CloudSyncFragment", "startExport() skipped, sessionId or coordinator missing");
                                return;
                            }
                            Log.d("CloudSyncFragment", "startExport() sessionId=" + ((String) obj3));
                            fragment2.syncProgress.setVisibility(View.VISIBLE);
                            fragment2.statusMessageText.setText(R.string.cloud_sync_loading);
                            CloudPlaylistSync coordinator = fragment2.appCache;
                            coordinator.getClass();
                            // EncryptedPrefsLoader (mode 7) runs on the coordinator's executor,
                            // and CloudSyncCoordinator then continues with the session id.
                            // Separate CloudSyncCallbacks instances handle success and failure.
                            Tasks.call(coordinator.executor, new EncryptedPrefsLoader(coordinator, 7)).continueWithTask(new CloudSyncCoordinator(coordinator, (String) obj3)).addOnSuccessListener(new CloudSyncCallbacks(fragment2)).addOnFailureListener(new CloudSyncCallbacks(fragment2));
                            return;
                        case 3:
                            t_2 error = state2.error;
                            Log.w("CloudSyncFragment", "Pairing state: ERROR error=" + error);
                            TextView statusMessageText = fragment2.statusMessageText;
                            // A null error gives -1, which falls through to the generic message.
                            int stateIndex = error == null ? -1 : NameSlugger.indexOf(error.a);
                            // Index 0 shows invalid code, 1 expired, 2 rate limited, 3 permission,
                            // 4 not premium and 5 network. Any other index shows the generic
                            // error.
                            statusMessageText.setText(stateIndex != 0 ? stateIndex != 1 ? stateIndex != 2 ? stateIndex != 3 ? stateIndex != 4 ? stateIndex != 5 ? fragment2.getString(R.string.cloud_sync_error_generic) : fragment2.getString(R.string.cloud_sync_error_network) : fragment2.getString(R.string.cloud_sync_error_not_premium) : fragment2.getString(R.string.cloud_sync_error_permission) : fragment2.getString(R.string.cloud_sync_error_rate_limited) : fragment2.getString(R.string.cloud_sync_error_expired) : fragment2.getString(R.string.cloud_sync_error_invalid_code));
                            fragment2.codeContainer.setVisibility(View.GONE);
                            // Stopping the timer keeps it from writing countdown or expired text
                            // after an error.
                            CountDownTimer countDownTimer3 = fragment2.countDownTimer;
                            if (countDownTimer3 != null) {
                                countDownTimer3.cancel();
                                fragment2.countDownTimer = null;
                            }
                            fragment2.syncProgress.setVisibility(View.GONE);
                            return;
                        default:
                            return;
                    }
                }
                return;
        }
    }
}
