/*
 * Serves as three callbacks for the cloud sync screen, all sharing the fragment's views and view
 * model. As an activity-result callback, it takes the Google sign-in result and passes either the
 * signed-in account or an error message to the view model. As task success and failure listeners,
 * it ends the export started after pairing: it hides the progress indicator and sets the status
 * text to pending or to a generic error.
 */
package cloudsync;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.myapp.wave.R;
import com.albevo.wave_iptv.ui.fragments.CloudSyncFragment;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.playlistsync.RemoteMappingHolder;
import android.view.View;

public final class CloudSyncCallbacks implements ActivityResultCallback, OnSuccessListener, OnFailureListener {
    public final CloudSyncFragment fragment;

    public CloudSyncCallbacks(CloudSyncFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(Object obj) {
        ActivityResult data = (ActivityResult) obj;
        CloudSyncFragment fragment = this.fragment;
        fragment.getClass();
        // A result code of 0 is Activity.RESULT_CANCELED, which is reported as a sign-in the user
        // cancelled rather than as an error.
        if (data.getResultCode() == 0) {
            fragment.viewModel.clearError(fragment.getString(R.string.cloud_sync_sign_in_cancelled));
            return;
        }
        Intent intent = data.getData();
        // A result that was not cancelled but carries no data intent cannot hold an account, so it
        // is shown as a generic error.
        if (intent == null) {
            fragment.viewModel.clearError(fragment.getString(R.string.cloud_sync_sign_in_error_generic));
            return;
        }
        try {
            // getResult rethrows the task's ApiException when sign-in failed, which lands in the
            // catch below.
            GoogleSignInAccount result = GoogleSignIn.getSignedInAccountFromIntent(intent).getResult(ApiException.class);
            fragment.viewModel.signInWithGoogle(result);
        } catch (ApiException e) {
            fragment.viewModel.clearError(fragment.getString(R.string.cloud_sync_sign_in_error_generic));
        }
    }

    @Override
    public void onFailure(Exception e) {
        CloudSyncFragment fragment = this.fragment;
        fragment.getClass();
        Log.w("CloudSyncFragment", "startExport() failed", e);
        // Hides the progress indicator that the state observer showed when the export began.
        fragment.syncProgress.setVisibility(View.GONE);
        fragment.statusMessageText.setText(R.string.cloud_sync_error_generic);
    }

    @Override
    public void onSuccess(Object obj) {
        RemoteMappingHolder result = (RemoteMappingHolder) obj;
        CloudSyncFragment fragment = this.fragment;
        fragment.getClass();
        Log.d("CloudSyncFragment", "startExport() success");
        fragment.syncProgress.setVisibility(View.GONE);
        // Success does not mean the sync is finished. The status goes back to the pending message.
        fragment.statusMessageText.setText(R.string.cloud_sync_result_pending);
    }
}
