/*
 * Keeps the view model's sign-in state in step with Firebase. On each auth-state change it passes
 * the current user, which is null when signed out, through resolveState and posts the result to
 * signInState.
 */
package viewmodel;

import com.google.firebase.auth.FirebaseAuth;
import com.albevo.wave_iptv.viewmodels.CloudSyncViewModel;

public final class CloudAuthListener implements FirebaseAuth.AuthStateListener {
    public final CloudSyncViewModel viewModel;

    public CloudAuthListener(CloudSyncViewModel cloudSyncViewModel) {
        this.viewModel = cloudSyncViewModel;
    }

    @Override
    public final void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        CloudSyncViewModel cloudSyncViewModel = this.viewModel;
        cloudSyncViewModel.signInState.postValue(cloudSyncViewModel.resolveState(firebaseAuth.getCurrentUser()));
    }
}
