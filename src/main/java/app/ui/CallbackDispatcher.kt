package app.ui


import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.data.CloudUser
import app.iptv.util.ConfigHolder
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
