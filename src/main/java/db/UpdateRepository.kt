/*
 * Keeps one app-wide content-update state as a StateFlow that the screens collect. Status
 * callbacks mark an update as running with its progress and text, and the completion callback ends
 * it with its message and outcome. The single instance is built with the application context, and
 * its init registers the broadcast receiver, so creating the instance is what starts following the
 * service. Binding with serviceConnection also adds the repository to the service's callbacks, so
 * updates can arrive both ways into the same state.
 */
package db

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import app.UpdateBinder
import broadcast.BroadcastHelper
import com.albevo.wave_iptv.update.repository.UpdateBroadcastReceiver
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide holder of the content-update state that the screens read (the live guide's host
 * keeps the database in use while an update runs). It follows UpdateService's UPDATE_STATUS and
 * UPDATE_COMPLETE broadcasts, and its callbacks while the service is bound.
 */
class UpdateRepository private constructor(val context: Context) : UpdateListener {
    val updateManager = UpdateManager()

    class UpdateManager {
        val updateState = MutableStateFlow(UpdateStatus(false))
    }

    /**
     * isUpdating false with the other defaults is the idle state the flow starts from.
     */
    data class UpdateStatus(val isUpdating: Boolean, val status: String = "", val progress: Int = 0, val success: Boolean = true)

    /**
     * The same flow object as updateManager's, so a write through either reaches every collector.
     */
    val updateState = updateManager.updateState

    var isBound = false

    val serviceConnection = object : ServiceConnection {
        // A binder of another type is skipped by the safe cast, yet isBound still becomes true
        // below.
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            (binder as? UpdateBinder)?.service?.callbacks?.add(this@UpdateRepository)
            isBound = true
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            isBound = false
        }
    }

    init {
        val filter = IntentFilter("com.albevo.wave_iptv.UPDATE_STATUS")
        filter.addAction("com.albevo.wave_iptv.UPDATE_COMPLETE")
        BroadcastHelper.getInstance(context).registerReceiver(UpdateBroadcastReceiver(this), filter)
    }

    override fun onUpdateStatus(progress: Int, status: String) = onStatusUpdate(progress, status)

    fun onStatusUpdate(progress: Int, status: String) {
        updateState.value = UpdateStatus(true, status, progress)
    }

    override fun onUpdateComplete(message: String, success: Boolean) {
        // A failure keeps the last progress, so an update at 40 stays at 40, while success shows
        // 100.
        updateState.value = UpdateStatus(false, message, if (success) 100 else updateState.value.progress, success)
    }

    companion object {
        @Volatile
        private var instance: UpdateRepository? = null

        /**
         * The volatile read skips the lock once the instance exists; the second check inside the
         * lock stops two threads from each making an instance, each of which would register its
         * own receiver.
         */
        fun getInstance(context: Context): UpdateRepository =
            instance ?: synchronized(this) {
                instance ?: UpdateRepository(context.applicationContext).also { instance = it }
            }
    }
}
