/*
 * Handles the result the profile editor gets back from the playlist-loading screen it launched,
 * turning it into a session update, a toast and the editor's own result before the editor closes.
 * The callback reads the result code and the extras new_playlist_id and new_playlist_name. It then
 * branches on the activity's originalUserId. When that holds a real id (anything but -1), one of
 * three outcomes follows and the id is reset. Otherwise the result code is only passed on.
 */
package app.callback

import android.app.Activity
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.myapp.wave.R
import com.albevo.wave_iptv.AddEditProfileActivity
import viewmodel.ProfileTask
import app.data.SessionManager2

/**
 * One object serves many callback interfaces. Here: the profile editor's activity result, which
 * ignores kind and always casts target to AddEditProfileActivity (the other interfaces wait in
 * TaggedCallback.2.kt).
 */
class TaggedCallback(
    val target: Any?,
    val kind: Int
) : ActivityResultCallback<ActivityResult> {

    override fun onActivityResult(obj: ActivityResult) {
        val result = obj

        // target must be an AddEditProfileActivity; any other object, or null, makes this cast
        // throw before anything is logged or shown.
        val activity = target as AddEditProfileActivity

        Log.d("AddEditProfileAct", activity.getString(R.string.log_retour_de_m3uloadingactivity_avec_code) + " " + result.resultCode)

        // -1 means "no playlist"; it stays -1 unless the result is OK with data, and getLongExtra
        // also yields -1 when new_playlist_id is absent.
        var newPlaylistId: Long = -1
        var newPlaylistName: String? = null
        val resultData = result.data

        if (result.resultCode == Activity.RESULT_OK && resultData != null) {
            newPlaylistId = resultData.getLongExtra("new_playlist_id", -1)
            newPlaylistName = resultData.getStringExtra("new_playlist_name")
            Log.d("AddEditProfileAct", "Résultat OK initial: playlistId=$newPlaylistId, playlistName=$newPlaylistName")
        }

        // -1 marks that no profile is waiting on this result, so the else branch only mirrors the
        // code back.
        if (activity.originalUserId != -1L) {
            // Example: RESULT_OK with new_playlist_id=7 saves the session for originalUserId with
            // playlist 7 and closes with RESULT_OK.
            if (result.resultCode == Activity.RESULT_OK && resultData != null && newPlaylistId != -1L) {
                SessionManager2.getInstance(activity)
                    .saveSession(activity.originalUserId, newPlaylistId)

                val userName = if (activity.nameInput.text != null) activity.nameInput.text.toString() else ""
                // A null or empty playlist name falls back to the shorter message that names only
                // the user.
                val toastMsg = if (newPlaylistName != null && !newPlaylistName.isEmpty()) {
                    activity.getString(
                        R.string.toast_profile_and_playlist_created_success,
                        userName,
                        newPlaylistName
                    )
                } else {
                    activity.getString(R.string.toast_profile_created_success, userName)
                }
                Toast.makeText(activity, toastMsg, Toast.LENGTH_LONG).show()
                Log.i("AddEditProfileAct", "Ajout Profil+Playlist terminé. Session MAJ. Fermeture AddEditProfileActivity.")

                activity.clearNameFocus()
                // setResult must come before finish so the caller of this editor receives
                // RESULT_OK.
                activity.setResult(Activity.RESULT_OK)
                activity.finish()

            } else if (result.resultCode == Activity.RESULT_OK && resultData != null && newPlaylistId == -1L) {
                // Playlist non enregistrée ou enregistrement playlist échoué
                Toast.makeText(activity, activity.getString(R.string.toast_profile_created_playlist_failed), Toast.LENGTH_LONG).show()

                // Reached when the result is OK with data but no id came back. The task gets the
                // view model, the pending user id and 1, and is handed to the view model's
                // executor before the editor closes.
                val executor = activity.viewModel.executor

                val task = ProfileTask(activity.viewModel, activity.originalUserId, 1)

                executor.execute(task)

                activity.clearNameFocus()
                activity.setResult(Activity.RESULT_CANCELED)
                activity.finish()
            } else {
                // Reached for any code other than RESULT_OK, or when data is null, such as a user
                // backing out with RESULT_CANCELED.
                Toast.makeText(activity, activity.getString(R.string.toast_playlist_add_cancelled), Toast.LENGTH_LONG).show()
                val executor = activity.viewModel.executor

                val task = ProfileTask(activity.viewModel, activity.originalUserId, 1)

                executor.execute(task)


                activity.clearNameFocus()
                activity.setResult(Activity.RESULT_CANCELED)
                activity.finish()
            }
            // Runs after every one of the three branches, so a later result is not attributed to
            // the same profile.
            activity.originalUserId = -1 // Réinitialiser l'ID original

        } else {
            // Any code other than RESULT_OK is reported to the caller as RESULT_CANCELED.
            if (result.resultCode == Activity.RESULT_OK) {
                activity.setResult(Activity.RESULT_OK)
            } else {
                activity.setResult(Activity.RESULT_CANCELED)
            }
            activity.clearNameFocus()
            activity.finish()
        }
    }
}
