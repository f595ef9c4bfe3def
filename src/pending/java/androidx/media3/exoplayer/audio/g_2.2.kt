
// in: class body of g_2
    constructor(target: View, enabled: Boolean) : this(5, target, enabled)


// in: class body of g_2
            0 -> AudioRendererEventListener.EventDispatcher.a(c as AudioRendererEventListener.EventDispatcher, b)
            1 -> DownloadHelper.d(c as DownloadHelper, b)
            2 -> PreCacheHelper.c(c as PreCacheHelper, b)
            3 -> FirestoreClient.l(c as FirestoreClient, b)
            4 -> {
                val manager = c as ChannelFavManager
                // Nothing runs once the activity is finishing or destroyed, so no toast or refresh
                // touches a dead activity.
                if (manager.activity.isFinishing || manager.activity.isDestroyed) return
                if (b) {
                    androidx.media3.transformer.i_2.t(manager.activity, R.string.toast_tous_les_favoris_ont, manager.activity, 0)
                    manager.refreshFavorites(-1)
                } else {
                    androidx.media3.transformer.i_2.t(manager.activity, R.string.toast_erreur_lors_de_la_alt, manager.activity, 0)
                }
            }
            5 -> {
                val indicator = c as View
                if (!b) {
                    indicator.visibility = View.GONE
                }
            }
            6 -> {
                val activity = c as PlaylistManagementActivity
                val adapter = activity.adapter ?: return
                var handled = false
                // With more than one item, the set-active button of the first holder gets focus.
                // Otherwise the add-playlist footer button is tried.
                if (adapter.itemCount > 1) {
                    val vh = activity.recyclerView.H(0)
                    if (vh != null) {
                        val btnSet = vh.itemView.findViewById<View>(R.id.btnSetActive)
                        if (btnSet != null && btnSet.isFocusable) {
                            handled = true
                            btnSet.requestFocus()
                        }
                    }
                } else {
                    val vh = activity.recyclerView.H(0)
                    if (vh != null) {
                        val btnAdd = vh.itemView.findViewById<View>(R.id.btnAddPlaylistFooter)
                        if (btnAdd != null && btnAdd.isFocusable) {
                            handled = true
                            btnAdd.requestFocus()
                        }
                    }
                }
                // When no button took focus, b decides the fallback: false posts a FocusRunnable,
                // and true focuses the list itself.
                if (!handled) {
                    if (!b) {
                        activity.recyclerView.post(FocusRunnable(activity, 1))
                    } else {
                        activity.recyclerView.requestFocus()
                    }
                }
            }
            7 -> (c as ProgramGuideFragment).refreshGuide(b)

// in: class body of g_2
            9 -> {
                val context = c as Context
                try {
                    val workManager = WorkManagerHelper.getInstance(context)
                    // Both the single-playlist work and every multi-playlist job are cancelled
                    // first. Only playlists enabled now are re-enqueued, and disabled ones stay
                    // cancelled.
                    workManager.cancelUniqueWork("auto_update_work") 
                    workManager.cancelAllWorkByTag("auto_update_multi") 
                    val db = AppDatabase.getInstance(context)
                    if (db == null) {
                        Log.w("UpdateService", "scheduleMultiAutoUpdates: DB indisponible")
                        return
                    }
                    val currentUserId = SessionManager2.getInstance(context).getActiveUserId()
                    val allPlaylists = db.getPlaylistDao().getPlaylistsByUser(currentUserId)
                    // Without a DB or playlists, the method returns after the cancellation,
                    // leaving nothing scheduled.
                    if (allPlaylists.isEmpty()) {
                        Log.w("UpdateService", "scheduleMultiAutoUpdates: aucune playlist pour l'utilisateur $currentUserId")
                        return
                    }
                    val prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE)
                    val now = Calendar.getInstance()
                    var anyScheduled = false
                    for (playlist in allPlaylists) {
                        val pid = playlist.playlistId
                        val isEnabled = prefs.getBoolean("auto_update_multi_enabled_$pid", false)
                        if (!isEnabled) continue
                        val hour = prefs.getInt("auto_update_multi_hour_$pid", 4)
                        val minute = prefs.getInt("auto_update_multi_minute_$pid", 0)
                        // Stored values are clamped, so hour 27 becomes 23 and minute -5 becomes
                        // 0.
                        val safeHour = Math.min(23, Math.max(0, hour))
                        val safeMinute = Math.min(59, Math.max(0, minute))
                        val target = Calendar.getInstance().apply {
                            set(Calendar.HOUR_OF_DAY, safeHour)
                            set(Calendar.MINUTE, safeMinute)
                            set(Calendar.SECOND, 0)
                            set(Calendar.MILLISECOND, 0)
                            // The target is today at hh:mm, moved to tomorrow if already passed or
                            // if b forces it. For example, at 10:30 a 04:00 target becomes
                            // tomorrow, so delay is 17.5 h = 63,000,000 ms.
                            if (timeInMillis <= now.timeInMillis || b) {
                                add(Calendar.DAY_OF_YEAR, 1)
                            }
                        }
                        val delay = target.timeInMillis - now.timeInMillis
                        val contentUriTriggers = LinkedHashSet<Nothing>().toSet()
                        val constraints = Constraints(NetworkType.CONNECTED, false, false, false, false, -1L, -1L, contentUriTriggers)
                        val values = HashMap<String, Any>()
                        values["playlist_id"] = pid
                        values["user_id"] = playlist.userOwnerId
                        val inputData = WorkData(values)
                        WorkData.toByteArray(inputData)
                        // The 24-hour period together with the initial delay keeps the runs at the
                        // chosen time each day. The work input carries playlist_id and user_id.
                        val requestBuilder = PeriodicWorkRequestBuilder(UpdateWorker::class.java, 24L, TimeUnit.HOURS)
                            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                            .setBackoffCriteria(TimeUnit.SECONDS)
                            .setConstraints(constraints)
                            .addTag("auto_update_multi")
                            .addTag("playlist_$pid")
                        requestBuilder.workSpec.input = inputData
                        val request = requestBuilder.build()
                        // The unique name is per playlist id, so each playlist has at most one
                        // named periodic job.
                        workManager.enqueueUniquePeriodicWork("auto_update_work_playlist_$pid", 1, request)
                        android.util.Log.d("UpdateService", "✅ Auto-update multi programmée pour playlist ${playlist.name} ($pid) à ${java.text.SimpleDateFormat("HH:mm dd/MM").format(target.time)}")
                        anyScheduled = true
                    }
                    if (!anyScheduled) {
                        android.util.Log.w("UpdateService", "scheduleMultiAutoUpdates: aucune playlist cochée - annulation")
                        workManager.cancelAllWorkByTag("auto_update_multi")
                    }
                } catch (e: Exception) {
                    android.util.Log.e("UpdateService", "Erreur lors de la programmation multi-playlists", e)
                }
            }
            else -> {
                val activity = c as VideoPlayerActivity_TV
                activity.dismissFramerateDialog()
                activity.playerSettings.setAutoFramerateEnabled(b)
                // framerate_warning_shown is recorded whichever choice was made. Auto-framerate is
                // applied only when enabled.
                androidx.media3.transformer.i_2.r(activity.playerSettings.prefs, "framerate_warning_shown", true)
                if (b) activity.applyAutoFramerate()
                Log.i("VideoPlayerActivity_TV", "Auto-framerate ${if (b) "activé" else "désactivé"}")
            }
        }
    }
}


// imports moved from the main part
import android.content.Context
import android.util.Log
import android.view.View
import app.data.SessionManager2
import app.ui.ChannelFavManager
import app.ui.FocusRunnable
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.source.preload.PreCacheHelper
import com.google.firebase.firestore.core.FirestoreClient
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.PlaylistManagementActivity
import com.albevo.wave_iptv.ProgramGuideFragment
import com.albevo.wave_iptv.workers.UpdateWorker
import work.Constraints
import work.NetworkType
import work.PeriodicWorkRequestBuilder
import work.WorkData
import workmanager.WorkManagerHelper
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import com.albevo.wave_iptv.VideoPlayerActivity_TV
