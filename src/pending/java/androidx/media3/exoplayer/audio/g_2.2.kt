/*
 * Dispatches a boolean b to one of eleven callbacks chosen by a, with c cast to that branch's
 * receiver. Four kinds forward b to static helpers on library classes. The others update app
 * screens: a favorites result, an indicator hide, playlist focus restore, guide refresh, a serie
 * favorite toast, a multi-playlist update and, for any other a, the auto-framerate choice. The
 * when has an else, so every value of a runs some branch.
 */
package androidx.media3.exoplayer.audio

import android.content.Context
import android.view.View
import app.data.SessionManager2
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

class g_2(
    @JvmField val a: Int,
    @JvmField val c: Any,
    @JvmField val b: Boolean
) : Runnable {

    // Type 5: hides the given indicator view once b is false
    constructor(target: View, enabled: Boolean) : this(5, target, enabled)

    override fun run() {
        when (a) {
            0 -> AudioRendererEventListener.EventDispatcher.a(c as AudioRendererEventListener.EventDispatcher, b)
            1 -> DownloadHelper.d(c as DownloadHelper, b)
            2 -> PreCacheHelper.c(c as PreCacheHelper, b)
            3 -> FirestoreClient.l(c as FirestoreClient, b)
            4 -> {
                val manager = c as ChannelFavManager
                // Neither the toast nor the refresh happens once the activity is finishing or
                // destroyed. On success refreshFavorites gets -1.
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
                // A true b leaves the view as it is, and nothing here makes it visible again.
                if (!b) {
                    indicator.visibility = View.GONE
                }
            }
            6 -> {
                val activity = c as PlaylistManagementActivity
                val adapter = activity.adapter ?: return
                var handled = false
                // With more than one item, the first row's set-active button takes focus. With
                // zero or one item, the first row is searched for the add-playlist footer button
                // instead; either button must exist and be focusable.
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
                // This is the fallback when no button took focus: a false b posts FocusRunnable
                // kind 1 to the list, and a true b focuses the list itself.
                if (!handled) {
                    if (!b) {
                        activity.recyclerView.post(FocusRunnable(activity, 1))
                    } else {
                        activity.recyclerView.requestFocus()
                    }
                }
            }
            7 -> (c as ProgramGuideFragment).refreshGuide(b)
            8 -> {
                val activity = c as SerieDetailsActivity
                val msgId = if (b) R.string.text_ajoutee_aux_favoris else R.string.text_retiree_des_favoris
                // Here the title and the message are joined with no separator.
                Toast.makeText(activity, "${activity.serie.title}${activity.getString(msgId)}", Toast.LENGTH_SHORT).show()
            }
            9 -> com.albevo.wave_iptv.MultiPlaylistUpdateWorker.runMultiPlaylistUpdate(c as Context, b)
            else -> {
                // The dialog is dismissed and the choice is stored in player settings. The
                // framerate_warning_shown key is handed to i_2.r, and the framerate is applied
                // only when b enables it.
                val activity = c as VideoPlayerActivity_TV
                activity.dismissFramerateDialog()
                activity.playerSettings.setAutoFramerateEnabled(b)
                androidx.media3.transformer.i_2.r(activity.playerSettings.prefs, "framerate_warning_shown", true)
                if (b) activity.applyAutoFramerate()
                Log.i("VideoPlayerActivity_TV", "Auto-framerate ${if (b) "activé" else "désactivé"}")
            }
        }
    }
}
