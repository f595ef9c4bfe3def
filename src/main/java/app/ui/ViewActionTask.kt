/*
 * Runs one of many unrelated screen or background actions, picked by kind, with target and
 * argument cast to whatever types that branch expects, so a wrong pairing fails with
 * ClassCastException only when run() executes. Most branches touch views directly, which Android
 * allows only on the main thread. Branches 8, 17 and 18 do blocking work first: 8 passes its UI
 * steps to runOnUiThread, 18 posts them to the activity's handler, and 17 releases a waiting
 * thread through a CountDownLatch. A kind with no branch here does nothing.
 */
package app.ui

import android.util.Log
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.albevo.wave_iptv.PlaylistSettingsFragment
import datetime.DateFormatter
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import android.os.AsyncTask
import android.widget.ProgressBar
import com.albevo.wave_iptv.M3ULoadingActivity
import app.onboarding.M3uImportRequest
import app.iptv.util.IptvUtils
import com.albevo.wave_iptv.PreferencesFragment
import android.view.View
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.VideoPlayerActivity
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.SerieDetailsActivity

import android.content.Context
import androidx.room.Room
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.UpdateService
import java.util.concurrent.CountDownLatch




import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.myapp.wave.R
import com.albevo.wave_iptv.PlaylistManagementActivity
import com.albevo.wave_iptv.ProfileSelectionActivity
import com.albevo.wave_iptv.SplashActivity
import com.albevo.wave_iptv.entity.UserEntity
import com.albevo.wave_iptv.viewmodels.ProfileSelectionViewModel

import validation.IdValidator
import viewmodel.PlaylistItem



/**
 * Runs one of several UI or background actions, chosen by [kind], on [target] with [argument].
 */
class ViewActionTask(
    private val target: Any,
    private val argument: Any,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Kind 0 shows the loading modal and wires the stop button. It then starts a
                // PlaylistManager import, with the argument as the M3uImportRequest.
                val activity = target as M3ULoadingActivity
                val loadingModal = activity.findViewById<View>(R.id.loadingModal)
                val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
                val loadingMessage = activity.findViewById<TextView>(R.id.loadingMessage)
                // Stored on the activity before the block below reads it back. If the layout lacks
                // this id, findViewById gives null and no stop button is shown or wired.
                activity.stopLoadingButton = activity.findViewById<Button>(R.id.btnStopLoading)

                loadingModal?.visibility = View.VISIBLE

                activity.stopLoadingButton?.let { btn ->
                    btn.visibility = View.VISIBLE
                    // Posted so the focus request runs after the visibility change has been
                    // handled, not during it.
                    btn.post { btn.requestFocus() }
                    btn.setOnClickListener {
                        // The shared cancelFlag is set first; it is the same object passed into
                        // PlaylistManager below. The AsyncTask is interrupted only while RUNNING,
                        // so a PENDING or FINISHED task is left as it is.
                        activity.cancelFlag.set(true)
                        activity.loadTask?.let { task ->
                            if (task.status == AsyncTask.Status.RUNNING) task.cancel(true)
                        }
                        Toast.makeText(activity, "Annulation en cours...", Toast.LENGTH_SHORT).show()
                        // Disabling the button stops a second tap from repeating the cancel and
                        // the toast.
                        btn.isEnabled = false
                        btn.text = "Annulation..."
                    }
                }

                // progressBar and loadingMessage come from findViewById and may be null.
                // cancelFlag is the same one the stop button sets.
                val task = PlaylistManager(
                    activity, activity.database, activity.progressListener,
                    progressBar, loadingMessage, activity, activity.cancelFlag
                )
                // Assigned before execute so the stop button's listener, which reads
                // activity.loadTask, can cancel this run.
                activity.loadTask = task
                // An AsyncTask can execute only once, so every pass through this branch builds a
                // fresh PlaylistManager.
                task.execute(argument as M3uImportRequest)
            }
            // Kind 2 shows the authentication error dialog with the argument as its message. Both
            // buttons only dismiss the dialog.
            2 -> {
                val pm = target as PlaylistManager
                val activity = pm.activity
                val builder = AlertDialog.Builder(activity)
                val dialogView = activity.layoutInflater.inflate(R.layout.dialog_authentication_error, null)
                builder.setView(dialogView)
                // The !! makes a layout that lacks any of these three ids fail here with
                // NullPointerException, before the dialog is created.
                val tvMessage = dialogView.findViewById<TextView>(R.id.tvAuthErrorMessage)!!
                val btnRetry = dialogView.findViewById<Button>(R.id.btnRetryAuth)!!
                val btnCancel = dialogView.findViewById<Button>(R.id.btnCancelAuth)!!

                tvMessage.setText(argument as String)
                val dialog = builder.create()

                // The transparent window background leaves only the inflated layout's own drawing
                // visible.
                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

                btnRetry.setOnClickListener {
                    dialog.dismiss()
                }
                btnCancel.setOnClickListener {
                    dialog.dismiss()
                }
                // Focus starts on Retry once the dialog is showing, not on whatever view would get
                // it by default.
                dialog.setOnShowListener {
                    btnRetry.requestFocus()
                }

                // Back or an outside touch cancels the dialog. The cancel listener is empty, so
                // cancelling ends the same way as either button.
                dialog.setCancelable(true)
                dialog.setOnCancelListener {
                }
                dialog.show()
            }
            // Kind 4 fills the title's format string with the name of the UserEntity given as
            // argument.
            4 -> {
                val activity = target as PlaylistManagementActivity
                activity.titleView.text = activity.getString(R.string.manage_playlists_for_user, (argument as UserEntity).name)
            }
            // Kind 5 deletes a playlist optimistically. It removes the playlist from the cache and
            // the LiveData at once, then deletes it in the database through submitTask.
            5 -> {
                val viewModel = (target as PlaylistManagementActivity).viewModel
                val playlist = (argument as PlaylistItem).playlist
                val playlistId = playlist.playlistId
                // While this id is on cooldown, the whole branch does nothing, so repeated
                // requests for the same playlist are dropped.
                if (!IdValidator.isOnCooldown(playlistId)) {
                    val cache = viewModel.playlistCache
                    // The last remaining playlist is never deleted. With one cached entry, size is
                    // 1, so an error event is posted and nothing changes. With two entries, the
                    // delete goes ahead.
                    if (cache.size <= 1) {
                        val errorMessage = viewModel.getResourceString(R.string.playlist_management_error_delete_last)
                        viewModel.errorEvent.setValue(errorMessage)
                    } else {
                        // Only ids above 0 are stamped. An id of 0 or below never enters cooldowns
                        // and is not blocked later.
                        if (playlistId > 0) {
                            // elapsedRealtime is monotonic, so changes to the wall clock do not
                            // shift the cooldown.
                            IdValidator.cooldowns.put(playlistId, SystemClock.elapsedRealtime())
                        }
                        // LiveData.setValue must be called on the main thread. The list is
                        // republished only if the id was actually cached, and a new ArrayList is
                        // built so observers get a new instance.
                        if (cache.remove(playlistId) != null) {
                            viewModel.playlistsLiveData.setValue(ArrayList(cache.values))
                        }
                        // reloadPlaylists sits in finally, so the list is reloaded even when
                        // deletePlaylist throws.
                        viewModel.submitTask(Runnable {
                            try {
                                viewModel.playlistDao.deletePlaylist(playlist.playlistId)
                            } finally {
                                viewModel.reloadPlaylists()
                            }
                        })
                    }
                }
            }
            // Kind 6 moves focus to the argument view only while the fragment is added and not
            // detached. Otherwise the request is skipped without notice.
            6 -> {
                val fragment = target as PlaylistSettingsFragment
                if (fragment.isAdded && !fragment.isDetached) {
                    (argument as View).requestFocus()
                }
            }
            // Kind 7 shows the scheduled-update dialog, with the argument text appended after a
            // space. autoUpdateScheduled is cleared only when the dialog is actually shown; if the
            // fragment is gone, the flag keeps its value.
            7 -> {
                val fragment = target as PlaylistSettingsFragment
                if (fragment.activity != null && fragment.isAdded && !fragment.isDetached) {
                    val dialog = AlertDialog.Builder(fragment.requireContext(), R.style.AlertDialogTheme)
                        .setTitle(fragment.getString(R.string.dialog_mise_a_jour_programmee))
                        .setMessage(fragment.getString(R.string.dialog_mise_a_jour_programmee_pour) + " " + (argument as String))
                        .setPositiveButton(fragment.getString(R.string.btn_ok), null as DialogInterface.OnClickListener?)
                        .create()
                    // Applied to the created dialog before show().
                    DateFormatter.styleDialog(dialog, null)
                    dialog.show()
                    fragment.autoUpdateScheduled = false
                }
            }
            // Kind 8 restores a backup from the Uri given as argument. On success it shows a
            // toast, restarts at SplashActivity and finishes this activity. On failure it logs the
            // error and shows an error toast.
            8 -> {
                val uri = argument as Uri
                val fragment = target as PreferencesFragment
                try {
                    // requireContext throws IllegalStateException if the fragment is not attached.
                    // That exception lands in the catch below like a restore failure.
                    IptvUtils.restoreBackup(fragment.requireContext().applicationContext, uri)
                    // isAdded is checked before posting and again inside the posted block, because
                    // the fragment can detach in between. Without the check, requireActivity and
                    // requireContext would throw.
                    if (!fragment.isAdded) return
                    fragment.requireActivity().runOnUiThread(Runnable {
                        if (!fragment.isAdded) return@Runnable
                        Toast.makeText(fragment.requireContext(), fragment.getString(R.string.manual_backup_success), Toast.LENGTH_LONG).show()
                        val intent = Intent(fragment.requireContext(), SplashActivity::class.java).apply {
                            // NEW_TASK lets the activity start from this context. CLEAR_TOP
                            // removes any activities above an existing SplashActivity in the task.
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        fragment.startActivity(intent)
                        fragment.requireActivity().finish()
                    })
                } catch (e: Exception) {
                    Log.e("PreferencesFragment", "Manual restore failed", e)
                    // If the fragment has already gone, the failure is only logged and no toast is
                    // shown.
                    if (!fragment.isAdded) return
                    fragment.requireActivity().runOnUiThread(Runnable {
                        if (!fragment.isAdded) return@Runnable
                        Toast.makeText(fragment.requireContext(), fragment.getString(R.string.manual_backup_error), Toast.LENGTH_LONG).show()
                    })
                }
            }
            // Kind 9 scrolls to the last used profile. A lastUserId of -1 means none is stored, so
            // position 0 is used, and an id missing from the list also leaves 0. Example: ids [5,
            // 9, 12] with last id 9 give position 1.
            9 -> {
                val activity = target as ProfileSelectionActivity
                val lastUserId = activity.sessionManager.lastUserId()
                var lastPosition = 0
                if (lastUserId != -1L) {
                    val list = argument as List<UserEntity>
                    for (i in list.indices) {
                        if (list[i].userId == lastUserId) {
                            lastPosition = i
                            break
                        }
                    }
                }
                activity.profileList.smoothScrollToPosition(lastPosition)
                // After a fixed 200 ms wait, not tied to the scroll finishing, the adapter's
                // current profiles are read instead of the argument. The bounds check covers a
                // list that shrank in the meantime. The user found at that position is saved as
                // the last user, so when no match was found, the user at position 0 is saved.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (activity.profileAdapter.profiles.isNotEmpty() && lastPosition < activity.profileAdapter.profiles.size) {
                        val user = activity.profileAdapter.profiles[lastPosition]
                        activity.sessionManager.setLastUserId(user.userId)
                        activity.updateVisibility()
                        activity.requestMainFocus()
                    }
                }, 200)
            }
            // Kind 10 starts a profile switch. The optimistic list hides the chosen user from
            // profiles at once, and ProfileSwitchTask on the executor receives the unmodified
            // copy.
            10 -> {
                val viewModel = (target as ProfileSelectionActivity).viewModel
                val user = argument as UserEntity
                val userId = user.userId
                // The switch goes ahead only when add returns true. A second request for an id
                // that is already held does nothing.
                if (ProfileSelectionViewModel.activeSessions.add(userId)) {
                    val liveData = viewModel.profiles
                    // A null LiveData value counts as an empty list. The loop then finds nothing,
                    // and an empty list is published.
                    val currentList = (liveData.value as List<UserEntity>?) ?: ArrayList()
                    val mutableCopyForRollback = ArrayList(currentList)
                    val optimisticList = ArrayList(currentList)
                    for (i in optimisticList.indices) {
                        if (optimisticList[i].userId == userId) {
                            // Only the first entry with this userId is removed. The loop stops so
                            // that removeAt does not shift indices under it.
                            optimisticList.removeAt(i)
                            break
                        }
                    }
                    liveData.setValue(optimisticList as List<UserEntity>)
                    viewModel.executor.execute(ProfileSwitchTask(viewModel, userId, user, mutableCopyForRollback))
                }
            }
            // Kind 16 passes the argument string to showMessage, with null as the first parameter.
            16 -> {
                val activity = target as SplashActivity
                activity.showMessage(null, argument as String)
            }
            // Kind 17 builds a new Room database named iptv_database, swaps it in for the
            // service's current one and records that initialization is done.
            17 -> {
                val updateService = target as UpdateService
                val latch = argument as CountDownLatch
                try {
                    val builder = Room.databaseBuilder(updateService.applicationContext, AppDatabase::class.java, "iptv_database")
                    val newDatabase = builder.build()
                    // The previous instance is closed only after the new one is built. Failures on
                    // the previous instance are ignored, so the new instance is still assigned.
                    if (updateService.database != null) {
                        try {
                            updateService.database!!.close()
                        } catch (e: Exception) { }
                    }
                    updateService.database = newDatabase
                    val editor = updateService.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit()
                    // The initialized flag is written only if the build above succeeded; any
                    // exception skips it and is logged.
                    editor.putBoolean("database_initialized", true)
                    UpdateService.commitPreferences(editor)
                } catch (e: Exception) {
                    Log.e("UpdateService", "Database initialization failed", e)
                } finally {
                    // countDown sits in finally, so a thread waiting on the latch is always
                    // released, whether initialization succeeded or failed. Only the
                    // database_initialized preference shows which of the two happened.
                    latch.countDown()
                }
            }
            // Kind 13 finds the episode whose id equals the argument and refreshes that row only.
            // A null id, a null episode list or no match logs a warning and changes nothing.
            13 -> {
                val activity = target as SerieDetailsActivity
                val recyclerView = activity.findViewById<RecyclerView>(R.id.rvEpisodes)
                // The is-check also fails when the adapter is null.
                if (recyclerView != null && recyclerView.adapter is EpisodeAdapter) {
                    val adapter = recyclerView.adapter as EpisodeAdapter
                    val episodeId = argument as String?
                    var positionToUpdate = -1
                    if (adapter.episodes != null && episodeId != null) {
                        for (i in adapter.episodes.indices) {
                            if (adapter.episodes[i].id == episodeId) {
                                positionToUpdate = i
                                break
                            }
                        }
                    }
                    if (positionToUpdate != -1) {
                        // The PROGRESS_ONLY payload reaches the adapter's payload-aware bind, so
                        // the row can be partly rebound instead of fully.
                        adapter.notifyItemChanged(positionToUpdate, "PROGRESS_ONLY")
                        Log.d("SerieDetailsActivity", "onActivityResult (Handler) - notifyItemChanged appelé pour EpID=$episodeId à pos=$positionToUpdate")
                    } else {
                        Log.w("SerieDetailsActivity", "onActivityResult (Handler): Position non trouvée pour épisode $episodeId")
                    }
                } else {
                    Log.w("SerieDetailsActivity", "onActivityResult (Handler): RecyclerView ou Adapter non trouvé/prêt pour notifier.")
                }
            }
            // Kind 14 puts the argument button into a disabled error state. It clears both
            // listeners, so no stale click or long click can act.
            14 -> {
                val activity = target as SerieDetailsActivity
                Log.e("SerieDetailsActivity", "setupStartResumeButton (runOnUiThread Fallback) - Erreur, bouton désactivé.")
                val errorText = activity.getString(R.string.text_erreur)
                val btn = argument as Button
                btn.text = errorText
                btn.isEnabled = false
                btn.setOnClickListener(null as android.view.View.OnClickListener?)
                btn.setOnLongClickListener(null as android.view.View.OnLongClickListener?)
            }
            // Kind 18 looks up the episode's series on the calling thread and posts the display
            // step to the activity's handler. The view shows the series' releaseDate. Any
            // exception, including the !! on getInstance, hides the view instead.
            18 -> {
                val tv = argument as TextView
                val activity = target as VideoPlayerActivity
                val mainHandler = activity.handler
                try {
                    val episode = activity.episode
                    val serieEntity = AppDatabase.getInstance(activity.applicationContext)!!.getSerieDao().findByStringId(episode.serieId)
                    val seriesName = serieEntity?.releaseDate
                    mainHandler.post(Runnable {
                        // The success path skips the update once the activity is destroyed or
                        // finishing. The error path below posts without this check.
                        if (!activity.isDestroyed && !activity.isFinishing) {
                            tv.text = seriesName ?: ""
                            // Hidden when the series has no release date or it is empty.
                            tv.visibility = if (seriesName.isNullOrEmpty()) View.GONE else View.VISIBLE
                        }
                    })
                } catch (e: Exception) {
                    mainHandler.post(Runnable {
                        tv.visibility = View.GONE
                    })
                }
            }
            // Kind 19 starts playback with the id of the FilmEntity given as argument.
            19 -> {
                val activity = target as VideoPlayerActivity
                activity.startPlayback((argument as FilmEntity).id)
            }
            // Kind 21 passes the argument list and the current film to the adapter, with null as
            // the third parameter. A null adapter is only logged.
            21 -> {
                val activity = target as VideoPlayerActivity
                val adapter = activity.episodeAdapter
                if (adapter != null) {
                    val currentItem = activity.film
                    adapter.updateData(argument as List<FilmEntity>, currentItem, null)
                } else {
                    Log.e("VideoPlayerActivity", "[RelatedContent] relatedContentAdapter est null lors de la mise à jour des films !")
                }
            }
            // Kind 22 focuses the player's play control. It tries exo_play_pause first, then
            // exo_play, then exo_pause, and the first id found wins. If that view is not visible,
            // the other ids are not tried; focus goes to exo_progress, and failing that to the
            // argument view, if any.
            22 -> {
                val activity = target as VideoPlayerActivity
                var target: View? = activity.playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause)
                if (target == null) target = activity.playerView.findViewById(androidx.media3.ui.R.id.exo_play)
                if (target == null) target = activity.playerView.findViewById(androidx.media3.ui.R.id.exo_pause)
                if (target != null && target.visibility == View.VISIBLE) {
                    Log.d("VideoPlayerActivity", "Focus défini sur le bouton play/pause")
                    target.requestFocus()
                } else {
                    val progressBar = activity.playerView.findViewById<View?>(androidx.media3.ui.R.id.exo_progress)
                    if (progressBar != null) {
                        progressBar.requestFocus()
                    } else {
                        val fallbackView = argument as View?
                        fallbackView?.requestFocus()
                    }
                }
            }
            // Kind 23 releases the given ExoPlayer. It unregisters the player from stateTracker
            // first, then stops, clears and releases it. Errors are logged and do not stop the
            // cleanup.
            23 -> {
                val playerToRelease = argument as ExoPlayer
                val activity = target as VideoPlayerActivity
                try {
                    activity.stateTracker.unregister(playerToRelease)
                    playerToRelease.setPlayWhenReady(false)
                    playerToRelease.stop()
                    playerToRelease.clearMediaItems()
                    playerToRelease.release()
                } catch (e: Exception) {
                    Log.w("VideoPlayerActivity", "Erreur lors de la libération du player", e)
                } finally {
                    // activity.player is cleared only if it is still this same instance, so a
                    // newer player assigned in the meantime is kept.
                    if (activity.player == playerToRelease) {
                        activity.player = null
                    }
                }
            }
        }
    }
}
