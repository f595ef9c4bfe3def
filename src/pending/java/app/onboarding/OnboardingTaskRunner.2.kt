// Parked part of app.onboarding.OnboardingTaskRunner: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of OnboardingTaskRunner when its target compiles.
import android.net.Uri
import android.content.Intent
import android.widget.Toast
import com.albevo.wave_iptv.SplashActivity
import com.albevo.wave_iptv.onboarding.AppIntroActivity
import com.albevo.wave_iptv.onboarding.slides.WelcomeSlideFragment
import app.iptv.util.IptvUtils
import app.ui.ListSelectionAdapter

// in: override fun run() {
            11 -> {
                val uri = argument as Uri
                val activity = target as AppIntroActivity
                try {
                    // The restore runs on the calling thread. Only the result is handed to kind 14
                    // on the UI thread.
                    val success = IptvUtils.restoreBackup(activity.applicationContext, uri)
                    activity.runOnUiThread(OnboardingTaskRunner(activity, success, 14))
                } catch (e: Exception) {
                    Log.e("AppIntroActivity", "Backup restore failed", e)
                    // A failed restore is reported on the UI thread through AppIntroTask kind 4.
                    activity.runOnUiThread(AppIntroTask(activity, 4))
                }
            }

// in: override fun run() {
            12 -> {
                val activity = target as AppIntroActivity
                Log.e("AppIntroActivity", "[PROCESS URL] Short URL resolution failed", argument as Throwable?)
                activity.analytics.logConnectionFailure("url", "short_url_resolution_failed", activity.getString(R.string.error_short_url_resolution_failed))
                activity.showValidationError(activity.getString(R.string.error_short_url_resolution_failed), true)
            }

// in: override fun run() {
            13 -> {
                val activity = target as AppIntroActivity
                Log.w("AppIntroActivity", "[CLOUD SYNC] import failed", argument as Exception?)
                activity.connectionMenuFragment?.setCloudSyncStatus(activity.getString(R.string.cloud_sync_error_generic), false)
                Toast.makeText(activity, R.string.cloud_sync_error_generic, 0).show()
            }

// in: override fun run() {
            14 -> {
                val activity = target as AppIntroActivity
                // restoreBackup answers false for a file that is not one of the app's backups.
                if (argument != true) {
                    AppIntroTask(activity, 4).run()
                    return
                }
                activity.hideLoadingModal()
                Toast.makeText(activity, R.string.restore_success_simple, 1).show()
                // NEW_TASK plus CLEAR_TASK, together with finishAffinity, restarts the app from
                // the splash screen with an empty back stack.
                val intent = Intent(activity, SplashActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK) }
                activity.startActivity(intent); activity.finishAffinity()
            }

// in: override fun run() {
            15 -> {
                val request = argument as M3uImportRequest
                val activity = target as AppIntroActivity
                try {
                    // The earlier task is cancelled while loadTask still points to it. Once the
                    // field is overwritten, it can no longer be reached from here.
                    activity.resetQrListener()
                    activity.loadTask = LoadM3UTask(activity)
                    val url = request.url
                    activity.showLoadingDialog()
                    activity.loadTask!!.execute(request)
                } catch (e: Exception) {
                    // Any exception from creating or executing the task ends here, and the user
                    // sees only the generic sync error.
                    Log.e("AppIntroActivity", "[CLOUD SYNC] ERROR executing LoadM3UTask", e)
                    // The 0 and 1 passed to Toast.makeText in this class are LENGTH_SHORT and
                    // LENGTH_LONG.
                    Toast.makeText(activity, R.string.cloud_sync_error_generic, 0).show()
                }
            }

// in: override fun run() {
            16 -> {
                val activity = target as AppIntroActivity
                val dlg = argument as AlertDialog
                // If the user already closed the dialog, navigateToNextScreen is not called again, so
                // the flow never advances twice.
                if (dlg.isShowing) {
                    Log.d("AppIntroActivity", "Auto-closing dialog after 3 seconds")
                    dlg.dismiss()
                    activity.navigateToNextScreen()
                }
            }

// in: override fun run() {
            17 -> {
                val t = target as LoadM3UTask
                // The DAO lookup runs on the calling thread, and only the result is posted to the
                // UI thread.
                val pl = t.playlistDao.getPlaylistById(t.playlistId)
                t.activity.runOnUiThread { finishImport(t, pl, argument as Boolean?) }
            }

// in: override fun run() {
            26 -> {
                val fragment = target as WelcomeSlideFragment
                // requireActivity throws when the fragment is detached, so it is only called while
                // activity is non-null.
                if (fragment.activity != null) {
                    fragment.requireActivity().findViewById<View>(com.github.appintro.R.id.next)?.requestFocus()
                }
            }

// in: class body of OnboardingTaskRunner
    /**
     * After an import: a stopped or failed one goes back to the connection menu. On the first run the
     * default profile is named (name and avatar) before the playlist; otherwise only the playlist is named.
     */
    private fun finishImport(task: LoadM3UTask, playlist: PlaylistEntity?, result: Boolean?) {
        val activity = task.activity
        if (task.cancelled || result != true || playlist == null) {
            activity.resetQrListener()
            activity.showConnectionMenu()
            return
        }
        if (activity.isAdditionalPlaylist || activity.userId != -1L) {
            activity.showRenamePlaylistDialog(playlist, false, activity.isAdditionalPlaylist, activity.isAdditionalPlaylist)
            return
        }
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.fragment_add_edit_profile, null)
        val nameField = dialogView.findViewById<TextInputEditText>(R.id.etProfileName)
        val nameLayout = dialogView.findViewById<TextInputLayout>(R.id.tilProfileName)
        val avatars = dialogView.findViewById<RecyclerView>(R.id.rvAvatars)
        val dialog = AlertDialog.Builder(activity).setView(dialogView).setCancelable(false).create()
        activity.selectedAvatarResId = AVATARS[0]
        avatars.layoutManager = GridLayoutManager(activity, 6)
        avatars.adapter = ListSelectionAdapter(ArrayList(AVATARS.toList()), AppIntroCallback(activity, 0))
        dialogView.findViewById<Button>(R.id.btnSaveProfile).setOnClickListener(
            ProfileSaveClickListener(activity, nameField, nameLayout, task.userId, dialog, playlist, false, false, false))
        dialogView.findViewById<Button>(R.id.btnCancelProfile).setOnClickListener {
            DialogDismissTask(activity, dialog, playlist, false, false, false).run()
        }
        activity.firstSetupDialog = dialog
        dialog.show()
        nameField.requestFocus()
    }

