package app.ui

import android.util.Log
import android.widget.ImageView
import com.myapp.wave.R
import com.albevo.wave_iptv.MyApplication
import com.albevo.wave_iptv.entity.UserEntity
import com.albevo.wave_iptv.viewmodels.ProfileSelectionViewModel

/**
 * Runs one UI action chosen by taskId. The target must have the type that branch casts to, or the
 * cast throws ClassCastException. Any id not listed falls through to the last branch.
 */
class UiTaskRunnable(val target: Any, val taskId: Int) : Runnable {
    override fun run() {
        when(taskId) {
            4 -> MyApplication.runDeferredInit(target as MyApplication)
            8 -> return
            18 -> {
                val viewModel = target as ProfileSelectionViewModel
                val profiles = viewModel.profiles
                val hiddenProfiles = ProfileSelectionViewModel.activeSessions
                val userDao = viewModel.userDao
                // If anything here throws, the catch publishes the visible profiles in DAO order,
                // with no profile moved to the front.
                try {
                    // The last-used profile comes first, followed by the other visible profiles in
                    // DAO order. Hidden ids are removed in both the normal path and the catch.
                    val focusedProfileId = viewModel.sessionManager.getActiveUserId()
                    val allProfiles = userDao.getAllUsers() as List<UserEntity>
                    val visible = allProfiles.filterNot { hiddenProfiles.contains(it.userId) }
                    val orderedProfiles = mutableListOf<UserEntity>()
                    // -1L means no profile is stored. A stored id that is hidden or missing also
                    // falls back to plain order.
                    val focusedProfile = if (focusedProfileId != -1L) visible.find { it.userId == focusedProfileId } else null

                    if (focusedProfile != null) {
                        orderedProfiles.add(focusedProfile)
                        visible.forEach { if (it.userId != focusedProfileId) orderedProfiles.add(it) }
                    } else {
                        orderedProfiles.addAll(visible)
                    }
                    profiles.postValue(orderedProfiles)
                } catch (ex: Exception) { Log.e("ProfileSelectionVM", "Erreur lors du chargement/r\u00e9organisation des profils", ex); profiles.postValue((userDao.getAllUsers() as List<UserEntity>).filterNot { hiddenProfiles.contains(it.userId) }) }
            }
            25 -> (target as ImageView).animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
        }
    }
}
