package app.ui

import androidx.appcompat.app.AlertDialog

import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.myapp.wave.R
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.SplashActivity
import com.albevo.wave_iptv.entity.GroupEntity
import com.albevo.wave_iptv.entity.PlaylistEntity
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import app.data.SessionManager2
import app.data.SessionState
import java.util.Arrays
import kotlin.jvm.internal.Ref

/**
 * Runnable whose run() switches on taskId; target, data and payload are cast to different types in
 * each branch, so a task must be built with the objects its taskId expects or run() throws
 * ClassCastException.
 */
class TaskRunner2(val target: Any?, val data: Any?, val payload: Any?, val taskId: Int) :
    Runnable {

    /**
     * Same fields in a different argument order, with payload typed as String.
     */
    constructor(taskId: Int, target: Any?, data: Any?, payload: String?) : this(target, data, payload, taskId)

    override fun run() {
        when (taskId) {
            // Task 0: a null schedule falls back to the fragment's current one, and when both are
            // null nothing is shown.
            2 -> {
                val fragment = target as FilmsActivity
                val group = data as GroupEntity
                // A custom group name, when set, replaces the original name.
                val groupName = group.customName ?: group.originalName
                val groupLogoUrl = payload as String?
                fragment.openGroup(group.id, groupName, groupLogoUrl)
            }
            11 -> {
                val activity = target as SplashActivity
                val session = data as SessionState?
                val targetActivity = payload as String?
                activity.proceedWithSession(session, targetActivity)
            }
            12 -> {
                val splashActivity = target as SplashActivity
                val error = data as Throwable?
                if (error != null) {
                    Log.e("SplashActivity", "Erreur d'initialisation de la session", error)
                    // Any initialisation error goes straight to recovery without checking the
                    // session flag.
                    splashActivity.recoverSession("init_exception")
                } else {
                    val sessionValid = payload as Boolean?
                    if (true == sessionValid) {
                        val session = splashActivity.sessionManager
                        if (session != null && session.hasValidSession()) {
                            Log.d("SplashActivity", "\u26a1 COLD BOOT: Navigation ultra-rapide")
                            if (splashActivity.sessionManager == null) {
                                splashActivity.sessionManager =
                                    SessionManager2.getInstance(splashActivity.applicationContext)
                            }

                            // Vérification rapide
                            val quickUserId = splashActivity.sessionManager!!.getUserId()
                            val quickPlaylistId = splashActivity.sessionManager!!.getPlaylistId()

                            // -1 is treated as "no stored id"; either id missing sends the session
                            // to recovery instead of navigation.
                            if (quickUserId == -1L || quickPlaylistId == -1L) {
                                // Fallback si session invalide
                                Log.w(
                                    "SplashActivity",
                                    "Session invalide d\u00e9tect\u00e9e \u00e0 chaud - tentative de r\u00e9cup\u00e9ration"
                                )
                                splashActivity.recoverSession("fast_check_missing_session")
                                return
                            }

                            splashActivity.prepareNavigation()

                            // Naviguer directement vers FilmsActivity
                            Log.d(
                                "SplashActivity",
                                "\u26a1 Session valide d\u00e9tect\u00e9e - Navigation imm\u00e9diate vers FilmsActivity"
                            )
                            // Navigation state 2 is set before goToMain runs.
                            if (splashActivity.navigationState != 2) {
                                splashActivity.navigationState = 2
                            }
                            splashActivity.goToMain(true)
                            return
                        }
                    }
                    Log.w(
                        "SplashActivity",
                        "Session initiale invalide ou incompl\u00e8te (sessionValid=$sessionValid)"
                    )
                    // Reached when the flag is not true or the session manager reports no valid
                    // session.
                    splashActivity.recoverSession("init_invalid")
                }
            }

        }
    }

    // =========================================================================
    //  INTERNAL HANDLING FUNCTIONS
    // =========================================================================

}
