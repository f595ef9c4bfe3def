/*
 * Runs the onboarding's small deferred steps as Runnables. The kind number picks the step, and
 * each step casts target, argument and extra to the types it needs. Some kinds chain: a backup
 * restore (11) posts its result to the UI thread as kind 14, and an import end (17) reads the
 * stored playlist and then posts finishImport to the UI thread. finishImport goes back to the
 * connection menu, opens the rename dialog, or on a first setup shows a profile dialog that
 * carries the import's flags on. Kind 23 lets a caller block on a latch until a playlist count is
 * known.
 */
package app.onboarding

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.myapp.wave.R
import app.ui.ListSelectionAdapter
import app.iptv.util.IptvUtils
import com.albevo.wave_iptv.onboarding.slides.WelcomeSlideFragment
import com.albevo.wave_iptv.onboarding.AppIntroActivity
import com.albevo.wave_iptv.SplashActivity
import android.widget.Toast
import android.content.Intent
import android.net.Uri
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.entity.PlaylistEntity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The onboarding's small steps, picked by kind (the numbers its callers pass): 11 restores a backup
 * and 14 ends it, 12 reports a short link that could not be resolved, 13 and 15 end a cloud import,
 * 16 closes the content summary, 17 ends an import with the naming and first-profile dialogs, 23
 * counts playlists, 24 shows the per-type progress of the loading modal, 26 focuses Next.
 */
class OnboardingTaskRunner(@JvmField val target: Any?, @JvmField val argument: Any?, @JvmField val kind: Int) : Runnable {
    /**
     * Only kind 23 reads this, as its CountDownLatch; the other kinds leave it null.
     */
    @JvmField var extra: Any? = null

    /**
     * The four-argument form sets extra after the primary constructor has run.
     */
    constructor(target: Any?, argument: Any?, extra: Any?, kind: Int) : this(target, argument, kind) {
        this.extra = extra
    }

    /**
     * The caller decides which thread runs this; a kind with no branch does nothing.
     */
    override fun run() {
        when (kind) {
            11 -> {
                // restoreBackup runs on whatever thread calls run(), and both outcomes are handed
                // back through runOnUiThread, so kinds 14 and 4 do their UI work on the main
                // thread.
                val uri = argument as Uri
                val activity = target as AppIntroActivity
                try {
                    val success = IptvUtils.restoreBackup(activity.applicationContext, uri)
                    activity.runOnUiThread(OnboardingTaskRunner(activity, success, 14))
                } catch (e: Exception) {
                    Log.e("AppIntroActivity", "Backup restore failed", e)
                    // A restore that throws ends in the same AppIntroTask kind 4 as a restore that
                    // answers false in kind 14.
                    activity.runOnUiThread(AppIntroTask(activity, 4))
                }
            }
            12 -> {
                val activity = target as AppIntroActivity
                Log.e("AppIntroActivity", "[PROCESS URL] Short URL resolution failed", argument as Throwable?)
                activity.analytics.logConnectionFailure("url", "short_url_resolution_failed", activity.getString(R.string.error_short_url_resolution_failed))
                activity.showValidationError(activity.getString(R.string.error_short_url_resolution_failed), true)
            }
            13 -> {
                val activity = target as AppIntroActivity
                Log.w("AppIntroActivity", "[CLOUD SYNC] import failed", argument as Exception?)
                activity.connectionMenuFragment?.setCloudSyncStatus(activity.getString(R.string.cloud_sync_error_generic), false)
                Toast.makeText(activity, R.string.cloud_sync_error_generic, Toast.LENGTH_SHORT).show()
            }
            14 -> {
                val activity = target as AppIntroActivity
                // restoreBackup answers false for a file that is not one of the app's backups.
                if (argument != true) {
                    // This kind was already posted to the UI thread by kind 11, so AppIntroTask
                    // runs directly here instead of being posted again.
                    AppIntroTask(activity, 4).run()
                    return
                }
                activity.hideLoadingModal()
                Toast.makeText(activity, R.string.restore_success_simple, Toast.LENGTH_LONG).show()
                // NEW_TASK with CLEAR_TASK, followed by finishAffinity, starts over from
                // SplashActivity with no onboarding screen left in the back stack.
                val intent = Intent(activity, SplashActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK) }
                activity.startActivity(intent); activity.finishAffinity()
            }
            15 -> {
                val request = argument as M3uImportRequest
                val activity = target as AppIntroActivity
                try {
                    activity.resetQrListener()
                    // The new task is stored on the activity before it starts and replaces any
                    // earlier reference there.
                    activity.loadTask = LoadM3UTask(activity)
                    val url = request.url
                    activity.showLoadingDialog()
                    activity.loadTask!!.execute(request)
                } catch (e: Exception) {
                    Log.e("AppIntroActivity", "[CLOUD SYNC] ERROR executing LoadM3UTask", e)
                    Toast.makeText(activity, R.string.cloud_sync_error_generic, Toast.LENGTH_SHORT).show()
                }
            }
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
            17 -> {
                val t = target as LoadM3UTask
                // The playlist is read on the thread running this Runnable; only finishImport
                // moves to the UI thread. A null result counts as a failure there, because only
                // true passes.
                val pl = t.playlistDao.getPlaylistById(t.playlistId)
                t.activity.runOnUiThread { finishImport(t, pl, argument as Boolean?) }
            }
            23 -> {
                val database: AppDatabase =
                    target as AppDatabase
                val hasProfiles: AtomicBoolean =
                    argument as AtomicBoolean
                val latch: CountDownLatch =
                    extra as CountDownLatch

                try {
                    // If the count throws, hasProfiles keeps the value it already had.
                    hasProfiles.set(database.getPlaylistDao().countPlaylists() > 0)
                } catch (e: Exception) {
                    Log.w("OnboardingPreferences", "Synchronous playlist count failed", e)
                } finally {
                    // The countDown sits in finally, so a thread waiting on the latch is released
                    // even when the count throws.
                    latch.countDown()
                }
            }
            24 -> {
                val overlay = target as FrameLayout
                // The ?. calls skip any of the three views that the overlay lacks.
                overlay.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                overlay.findViewById<TextView>(R.id.loadingMessage)?.visibility = View.GONE
                overlay.findViewById<View>(R.id.parallelProgressSection)?.visibility = View.VISIBLE
            }
            26 -> {
                val fragment = target as WelcomeSlideFragment
                // requireActivity throws on a detached fragment, so the activity is checked first;
                // a detached fragment does nothing.
                if (fragment.activity != null) {
                    fragment.requireActivity().findViewById<View>(com.github.appintro.R.id.next)?.requestFocus()
                }
            }
            else -> {}
        }
    }

    /**
     * After an import: a stopped or failed one goes back to the connection menu. On the first run the
     * default profile is named (name and avatar) before the playlist; otherwise only the playlist is named.
     */
    private fun finishImport(task: LoadM3UTask, playlist: PlaylistEntity?, result: Boolean?) {
        val activity = task.activity
        // Any one of the three conditions is enough; for example, a cancelled task whose result is
        // true still goes back to the menu.
        if (task.cancelled || result != true || playlist == null) {
            activity.resetQrListener()
            activity.showConnectionMenu()
            return
        }
        // The flags travel through the dialogs to scheduleNavigation and PlaylistAddCompletionTask:
        // the import's success, whether it was stopped, and whether it brought content.
        if (activity.isAdditionalPlaylist || activity.userId != -1L) {
            activity.showRenamePlaylistDialog(playlist, true, task.cancelled, task.hasContent)
            return
        }
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.fragment_add_edit_profile, null)
        val nameField = dialogView.findViewById<TextInputEditText>(R.id.etProfileName)!!
        val nameLayout = dialogView.findViewById<TextInputLayout>(R.id.tilProfileName)
        val avatars = dialogView.findViewById<RecyclerView>(R.id.rvAvatars)!!
        // The dialog is not cancelable, so Back and outside taps do not close it; only Save or
        // Cancel does.
        val dialog = AlertDialog.Builder(activity).setView(dialogView).setCancelable(false).create()
        // The first avatar is preset, so a save made without clicking any avatar still has one
        // set.
        activity.selectedAvatarResId = AVATARS[0]
        // With six columns, the 21 avatars fill three rows of six and a fourth row of three.
        avatars.layoutManager = GridLayoutManager(activity, 6)
        avatars.adapter = ListSelectionAdapter(ArrayList(AVATARS.toList()), AppIntroCallback(activity, 0))
        // Save gets the task's userId and the same three flags that Cancel passes to
        // DialogDismissTask.
        dialogView.findViewById<Button>(R.id.btnSaveProfile)!!.setOnClickListener(
            ProfileSaveClickListener(activity, nameField, nameLayout, task.userId, dialog, playlist, true, task.cancelled, task.hasContent))
        dialogView.findViewById<Button>(R.id.btnCancelProfile)!!.setOnClickListener {
            DialogDismissTask(activity, dialog, playlist, true, task.cancelled, task.hasContent).run()
        }
        // The open dialog is kept on the activity through firstSetupDialog.
        activity.firstSetupDialog = dialog
        dialog.show()
        // Focus goes to the name field after show(), so typing starts there.
        nameField.requestFocus()
    }

    /**
     * The array's order sets the grid order, and index 0 is the preset avatar.
     */
    companion object {
        /** The avatars offered for the first profile, as AddEditProfileViewModel lists them. */
        @JvmField
        val AVATARS = intArrayOf(R.drawable.profil6, R.drawable.profil8, R.drawable.profil9, R.drawable.profil10, R.drawable.profil11,
            R.drawable.profil12, R.drawable.profil13, R.drawable.profil14, R.drawable.profil15, R.drawable.profil16,
            R.drawable.profil17, R.drawable.profil18, R.drawable.profil20, R.drawable.profil21, R.drawable.profil22,
            R.drawable.profil23, R.drawable.profil1, R.drawable.profil2, R.drawable.profil3, R.drawable.profil4, R.drawable.profil5)
    }
}
