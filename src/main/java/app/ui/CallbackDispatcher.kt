package app.ui

import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException


import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.data.CloudUser
import app.iptv.util.ConfigHolder
import com.albevo.wave_iptv.PlaylistManagementActivity
import com.albevo.wave_iptv.ProfileSelectionActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.firebase.functions.HttpsCallableResult
import com.myapp.wave.R
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Deferred

/**
 * One instance serves several callback interfaces; kind picks the branch in a() and
 * onActivityResult, and target must have the type that branch casts to, or a ClassCastException is
 * thrown.
 */
class CallbackDispatcher(
    val target: Any?,
    val kind: Int
) : ActivityResultCallback<Any?> {

    override fun onActivityResult(resultValue: Any?) {
        when (kind) {
            1 -> {
                val activityResult = resultValue as ActivityResult
                val self = target as PlaylistManagementActivity
                Log.d("PlaylistMgmtAct", "Retour d'activité avec resultCode: ${activityResult.resultCode}")
                val requestCode = activityResult.resultCode
                // -1 is Activity.RESULT_OK; both outcomes refresh and reload the list, and only
                // the posted task kind differs, 4 on success and 0 otherwise.
                if (requestCode == -1) {
                    val data = activityResult.data
                    // The new playlist extras are only logged; the refresh below does not depend
                    // on them.
                    if (data != null && data.hasExtra("new_playlist_id")) {
                        val playlistId = data.getLongExtra("new_playlist_id", -1L)
                        val name = data.getStringExtra("new_playlist_name")
                        Log.d("PlaylistMgmtAct", "Nouvelle playlist ajoutée: ID=$playlistId, Name=$name")
                    }
                    Log.d("PlaylistMgmtAct", "Retour d'une activité Playlist (Ajout/Modif) avec succès. Rafraîchissement de la liste.")
                    self.adapter.notifyDataSetChanged()
                    self.contentView.post(FocusRunnable(self, 4))
                    self.loadPlaylists(false)
                } else {
                    Log.d("PlaylistMgmtAct", "Retour d'une activité Playlist (Ajout/Modif) sans succès ou annulé.")
                    self.adapter.notifyDataSetChanged()
                    self.contentView.post(FocusRunnable(self, 0))
                    self.loadPlaylists(false)
                }
            }
            3 -> {
                val activityResult = resultValue as ActivityResult
                val activity = target as ProfileSelectionActivity
                val viewModel = activity.viewModel
                // The view-model task runs for every result; only RESULT_OK is passed back to this
                // activity's caller.
                val task = UiTaskRunnable(viewModel, 18)
                viewModel.executor.execute(task)
                if (activityResult.resultCode == -1) {
                    activity.setResult(-1)
                }
            }
            else -> {
                val activityResult = resultValue as ActivityResult
                val fragment = target as ConnectionMenuSlideFragment
                val model = fragment.cloudSyncViewModel
                // With no view model the result is dropped; 0 is Activity.RESULT_CANCELED and gets
                // its own message.
                if (model != null) {
                    if (activityResult.resultCode == 0) {
                        model.clearError(fragment.getString(R.string.cloud_sync_sign_in_cancelled))
                    } else {
                        val data = activityResult.data
                        if (data == null) {
                            model.clearError(fragment.getString(R.string.cloud_sync_sign_in_error_generic))
                        } else {
                            try {
                                // getResult throws ApiException when sign-in failed, and that is
                                // reported as the generic error.
                                model.signInWithGoogle(
                                    GoogleSignIn.getSignedInAccountFromIntent(data)
                                        .getResult(ApiException::class.java) as GoogleSignInAccount
                                )
                            } catch (e: ApiException) {
                                fragment.cloudSyncViewModel!!.clearError(fragment.getString(R.string.cloud_sync_sign_in_error_generic))
                            }
                        }
                    }
                }
            }
        }
    }


}
