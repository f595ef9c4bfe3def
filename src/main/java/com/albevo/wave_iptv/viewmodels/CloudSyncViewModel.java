/*
 * Tracks cloud sign-in with Firebase Auth and exposes it through signInState, alongside syncStatus
 * and restoreStatus, which are seeded with pairing-state objects. The constructor registers a
 * CloudAuthListener on FirebaseAuth and onCleared removes it, so the listener lives as long as the
 * ViewModel. signInWithGoogle turns a Google account's ID token into a Firebase credential and
 * posts a state before the asynchronous sign-in. It then hands success and failure to
 * PairingCallback instances.
 */
package com.albevo.wave_iptv.viewmodels;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.albevo.wave_iptv.MyApplication;

import viewmodel.CloudAuthListener;
import viewmodel.ConfirmPairingState;
import viewmodel.GeneratePairingState;
import viewmodel.PairingCallback;
import viewmodel.SyncUiState;

import app.cloudsync.CloudSyncRepository;
import app.data.CloudUser;

public class CloudSyncViewModel extends ViewModel {
    public final CloudSyncRepository cloudRepository;
    public final FirebaseAuth firebaseAuth;
    public final CloudUser preferences;
    public final CloudAuthListener authStateListener;

    public final MutableLiveData signInState;
    public final MutableLiveData syncStatus;
    public final MutableLiveData restoreStatus;

    public CloudSyncViewModel() {
        this.cloudRepository = CloudSyncRepository.getInstance();

        this.firebaseAuth = FirebaseAuth.getInstance();
        this.preferences = CloudUser.getInstance(MyApplication.appContext());
        // The initial state comes from the Firebase user signed in at construction, before the
        // listener is attached.
        this.signInState = new MutableLiveData(resolveState(firebaseAuth.getCurrentUser()));
        this.authStateListener = new CloudAuthListener(this);
        this.syncStatus = new MutableLiveData(new GeneratePairingState(1, null, null));
        this.restoreStatus = new MutableLiveData(new ConfirmPairingState(1, null, null));
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    public final void onCleared() {
        // Removes the same listener instance the constructor added, so FirebaseAuth holds no
        // reference to this ViewModel after clearing.
        firebaseAuth.removeAuthStateListener(authStateListener);
    }

    /**
     * Checks for a signed-in Firebase user first, then for a stored user ID in CloudUser; a null
     * preferences object counts as not linked.
     */
    public final SyncUiState resolveState(FirebaseUser user) {
        boolean loggedIn = user != null;
        if (loggedIn) {
            return new SyncUiState();
        }
        boolean offlineLinked = preferences != null && !TextUtils.isEmpty(preferences.getUserId());
        if (offlineLinked) {
            return new SyncUiState();
        }
        return new SyncUiState();
    }

    // --- Login ---
    public final void signInWithGoogle(GoogleSignInAccount account) {
        // A null account or a missing ID token posts a state and returns without calling Firebase.
        if (account == null) {
            signInState.postValue(new SyncUiState());
            return;
        }

        String idToken = account.getIdToken();
        if (idToken == null || idToken.isEmpty()) {
            signInState.postValue(new SyncUiState());
            return;
        }

        // Posted before signInWithCredential starts, so observers get an update while the request
        // is pending.
        signInState.postValue(new SyncUiState());

        // The second argument is the access token; passing null means only the ID token is used.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        firebaseAuth.signInWithCredential(credential)
                .addOnSuccessListener(new PairingCallback(this, 2))
                .addOnFailureListener(new PairingCallback(this, 3));
    }

    // --- Helper zum Löschen ---
    public final void clearError(String requestId) {
        // postValue lets this be called from a background thread.
        signInState.postValue(new SyncUiState());
    }
}
