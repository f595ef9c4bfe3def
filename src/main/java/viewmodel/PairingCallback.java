/*
 * Firebase task listener for several cloud-sync calls, with mode choosing the branch. onSuccess
 * checks modes 0 and 2, and onFailure checks 1 and 3; each method falls through to the
 * pairing-confirmation branch for any other mode. Success branches log and post to the view model:
 * a PairingCode goes to syncStatus with state 3, a sign-in result re-resolves the current Firebase
 * user into signInState, and a PairingSession goes to restoreStatus with state 3. Failure branches
 * log a warning and post state 4 with a null payload and a mapped error, except sign-in, which
 * posts a new SyncUiState.
 */
package viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.albevo.wave_iptv.viewmodels.CloudSyncViewModel;

import app.cloudsync.CloudSyncRepository;
import app.cloudsync.PairingCode;
import app.cloudsync.PairingSession;
import logging.DebugLog;

public final class PairingCallback implements OnSuccessListener, OnFailureListener {
    public final int mode;
    public final CloudSyncViewModel viewModel;

    public PairingCallback(CloudSyncViewModel cloudSyncViewModel, int i) {
        this.mode = i;
        this.viewModel = cloudSyncViewModel;
    }

    @Override
    public final void onFailure(Exception exc) {
        switch (this.mode) {
            case 1:
                CloudSyncViewModel cloudSyncViewModel = this.viewModel;
                Log.w("CloudSyncViewModel", "generatePairingCode() failed", exc);
                // The error value comes from CloudSyncRepository.mapError applied to the
                // exception.
                cloudSyncViewModel.syncStatus.postValue(new GeneratePairingState(4, null, CloudSyncRepository.mapError(exc)));
                return;
            case 3:
                CloudSyncViewModel cloudSyncViewModel2 = this.viewModel;
                Log.w("CloudSyncViewModel", "signInWithGoogleAccount() failed", exc);
                MutableLiveData signInState = cloudSyncViewModel2.signInState;
                String message = exc != null ? exc.getMessage() : null;
                // A sign-in failure replaces signInState with a newly constructed SyncUiState.
                signInState.postValue(new SyncUiState());
                return;
            default:
                CloudSyncViewModel cloudSyncViewModel3 = this.viewModel;
                Log.w("CloudSyncViewModel", "confirmPairingCode() failed", exc);
                // Confirmation failures go to restoreStatus, not syncStatus, so generation and
                // confirmation are observed separately.
                cloudSyncViewModel3.restoreStatus.postValue(new ConfirmPairingState(4, null, CloudSyncRepository.mapError(exc)));
                return;
        }
    }

    @Override
    public final void onSuccess(Object obj) {
        switch (this.mode) {
            case 0:
                PairingCode pairingCode = (PairingCode) obj;
                CloudSyncViewModel cloudSyncViewModel = this.viewModel;
                // Logs the code, or "null" when the task produced none; state 3 is posted even
                // when the code is null.
                DebugLog.appendAndLog(new StringBuilder("generatePairingCode() success code="), pairingCode != null ? pairingCode.code : "null", "CloudSyncViewModel");
                cloudSyncViewModel.syncStatus.postValue(new GeneratePairingState(3, pairingCode, null));
                return;
            case 2:
                AuthResult authResult = (AuthResult) obj;
                StringBuilder builder = new StringBuilder("signInWithGoogleAccount() success user=");
                CloudSyncViewModel cloudSyncViewModel2 = this.viewModel;
                FirebaseAuth firebaseAuth = cloudSyncViewModel2.firebaseAuth;
                // The AuthResult is not read. Both the log line and the posted state come from
                // firebaseAuth.getCurrentUser().
                DebugLog.appendAndLog(builder, firebaseAuth.getCurrentUser() != null ? firebaseAuth.getCurrentUser().getUid() : "null", "CloudSyncViewModel");
                cloudSyncViewModel2.signInState.postValue(cloudSyncViewModel2.resolveState(firebaseAuth.getCurrentUser()));
                return;
            default:
                PairingSession pairingSession = (PairingSession) obj;
                CloudSyncViewModel cloudSyncViewModel3 = this.viewModel;
                // Logs the session id, or "null", and posts state 3 with that possibly null
                // session.
                DebugLog.appendAndLog(new StringBuilder("confirmPairingCode() success sessionId="), pairingSession != null ? pairingSession.sessionId : "null", "CloudSyncViewModel");
                cloudSyncViewModel3.restoreStatus.postValue(new ConfirmPairingState(3, pairingSession, null));
                return;
        }
    }
}
