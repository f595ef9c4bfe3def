package app.ui




import com.myapp.wave.R
import com.albevo.wave_iptv.SplashActivity
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.VideoPlayerActivity
import android.os.Handler
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.albevo.wave_iptv.SerieDetailsActivity



/**
 * Runs one of several UI or background actions, chosen by [kind], on [target] with [argument].
 */
class ViewActionTask(
    private val target: Any,
    private val argument: Any,
    private val kind: Int
) : Runnable {
    /**
     * Each kind expects its own target and argument types, and every branch casts both, so a
     * mismatched pairing throws ClassCastException at the cast.
     */
    override fun run() {
        when (kind) {
            13 -> {
                val activity = target as SerieDetailsActivity
                val recyclerView = activity.findViewById<RecyclerView>(R.id.rvEpisodes)
                // The adapter type is checked because the list may not be set up yet when this
                // runs.
                if (recyclerView != null && recyclerView.adapter is EpisodeAdapter) {
                    val adapter = recyclerView.adapter as EpisodeAdapter
                    val episodeId = argument as String?
                    var positionToUpdate = -1
                    // A null episode list or null id leaves the position at -1, which only logs a
                    // warning.
                    if (adapter.episodes != null && episodeId != null) {
                        for (i in adapter.episodes.indices) {
                            if (adapter.episodes[i].id == episodeId) {
                                positionToUpdate = i
                                break
                            }
                        }
                    }
                    if (positionToUpdate != -1) {
                        // The payload reaches onBindViewHolder, allowing a partial rebind of that
                        // one item.
                        adapter.notifyItemChanged(positionToUpdate, "PROGRESS_ONLY")
                        Log.d("SerieDetailsActivity", "onActivityResult (Handler) - notifyItemChanged appelé pour EpID=$episodeId à pos=$positionToUpdate")
                    } else {
                        Log.w("SerieDetailsActivity", "onActivityResult (Handler): Position non trouvée pour épisode $episodeId")
                    }
                } else {
                    Log.w("SerieDetailsActivity", "onActivityResult (Handler): RecyclerView ou Adapter non trouvé/prêt pour notifier.")
                }
            }
            14 -> {
                val activity = target as SerieDetailsActivity
                Log.e("SerieDetailsActivity", "setupStartResumeButton (runOnUiThread Fallback) - Erreur, bouton désactivé.")
                val errorText = activity.getString(R.string.text_erreur)
                val btn = argument as Button
                btn.text = errorText
                btn.isEnabled = false
                // Both listeners are removed along with disabling, leaving the button inert.
                btn.setOnClickListener(null as android.view.View.OnClickListener?)
                btn.setOnLongClickListener(null as android.view.View.OnLongClickListener?)
            }
            16 -> {
                val activity = target as SplashActivity
                activity.showMessage(null, argument as String)
            }
            18 -> {
                val tv = argument as TextView
                val activity = target as VideoPlayerActivity
                val mainHandler = activity.handler
                try {
                    val episode = activity.episode
                    // The lookup runs on the calling thread; only view updates are posted to the
                    // main handler.
                    val serieEntity = AppDatabase.getInstance(activity.applicationContext)!!.getSerieDao().findByStringId(episode.serieId)
                    val seriesName = serieEntity?.releaseDate
                    mainHandler.post(Runnable {
                        // The label is left alone once the activity is finishing or destroyed.
                        if (!activity.isDestroyed && !activity.isFinishing) {
                            tv.text = seriesName ?: ""
                            // Hidden when the series has no release date or it is empty.
                            tv.visibility = if (seriesName.isNullOrEmpty()) View.GONE else View.VISIBLE
                        }
                    })
                } catch (e: Exception) {
                    // On any failure the label is hidden; this post does not check whether the
                    // activity is still alive.
                    mainHandler.post(Runnable {
                        tv.visibility = View.GONE
                    })
                }
            }
            19 -> {
                val activity = target as VideoPlayerActivity
                activity.startPlayback((argument as FilmEntity).id)
            }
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
            22 -> {
                val activity = target as VideoPlayerActivity
                // The combined play/pause id is tried first, then play, then pause; only the first
                // one found is checked for visibility.
                var target: View? = activity.playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause)
                if (target == null) target = activity.playerView.findViewById(androidx.media3.ui.R.id.exo_play)
                if (target == null) target = activity.playerView.findViewById(androidx.media3.ui.R.id.exo_pause)
                if (target != null && target.visibility == View.VISIBLE) {
                    Log.d("VideoPlayerActivity", "Focus défini sur le bouton play/pause")
                    target.requestFocus()
                } else {
                    // Without a visible button, focus falls to the progress bar, then to the
                    // argument view, which may be null.
                    val progressBar = activity.playerView.findViewById<View?>(androidx.media3.ui.R.id.exo_progress)
                    if (progressBar != null) {
                        progressBar.requestFocus()
                    } else {
                        val fallbackView = argument as View?
                        fallbackView?.requestFocus()
                    }
                }
            }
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
                    // The activity's reference is cleared only while it still points at this
                    // player, so a newer player already assigned is kept.
                    if (activity.player == playerToRelease) {
                        activity.player = null
                    }
                }
            }
        }
    }
}
