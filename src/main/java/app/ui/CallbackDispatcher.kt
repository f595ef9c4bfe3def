package app.ui


import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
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
        }
    }


}
