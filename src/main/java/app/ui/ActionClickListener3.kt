/*
 * Handles a click according to the integer action code given at construction, casting host and
 * payload to the types that code expects. The largest branch switches the player to a related film
 * or episode. It rewrites the player's intent extras, then posts the restart on the activity's
 * handler. Another branch applies an audio offset to the player and stores it per item in
 * SharedPreferences. The remaining branches dismiss a dialog and then finish, persist a flag, or
 * drop a saved search keyword.
 */
package app.ui

import com.albevo.wave_iptv.SettingsActivity

import android.app.Dialog
import android.content.Context
import android.view.View
import com.myapp.wave.R
import com.albevo.wave_iptv.SplashActivity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import com.albevo.wave_iptv.EpisodeEntity
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.VideoPlayerActivity
import android.app.Activity
import com.albevo.wave_iptv.SerieDetailsActivity
import com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity
import adapter.SearchKeywordsHolder
import app.iptv.util.ObjectHolder

/**
 * Click listener whose behaviour is chosen by [action]; [host] and [payload] are the objects that action works on.
 */
class ActionClickListener3(val host: Any, val payload: Any, val action: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        // There is no else branch, so an action code not listed here makes the click do nothing.
        when (action) {
            2 -> {
                val adapter = host as RelatedContentAdapter
                // Without an attached player activity the click is ignored.
                if (adapter.playerActivity != null) {
                    val activity = adapter.playerActivity
                    // A film only matches when the activity currently holds a film, and an episode
                    // only when it holds an episode, so a film and an episode never count as the
                    // same content.
                    val isSameContent: Boolean = if (payload is FilmEntity && activity.film != null) {
                        payload.id == activity.film!!.id
                    } else if (payload is EpisodeEntity) {
                        activity.episode != null && payload.id == activity.episode!!.id
                    } else {
                        false
                    }
                    if (isSameContent) {
                        Toast.makeText(activity, activity.getString(R.string.toast_contenu_deja_en_cours), Toast.LENGTH_SHORT).show()
                        activity.hideRelatedContentPanel()
                    } else {
                        // The panel is hidden and progress saved before the player is stopped, so
                        // the saved progress belongs to the item being left.
                        activity.hideRelatedContentPanel()
                        activity.savePlaybackProgress()
                        activity.player?.stop()
                        val handler: Handler = activity.handler
                        if (payload is FilmEntity) {
                            val film = payload
                            // Episode keys are cleared so the intent carries only the film's keys.
                            activity.intent.removeExtra("episodeId")
                            activity.intent.removeExtra("serieId")
                            activity.intent.removeExtra("episodeTitle")
                            activity.intent.removeExtra("container_extension")
                            activity.intent.putExtra("filmId", film.id)
                            activity.intent.putExtra("filmName", film.nom)
                            // Reuses the existing data bundle when there is one, so its other
                            // entries are kept.
                            val b = activity.intent.getBundleExtra("data") ?: Bundle()
                            b.putString("filmName", film.nom)
                            activity.intent.putExtra("data", b)
                            // Resume is turned off and the start forced to zero, so the new item
                            // plays from the beginning.
                            activity.intent.putExtra("should_resume", false)
                            activity.intent.putExtra("start_position", 0L)
                            handler.post { activity.startPlayback(film.id) }
                        } else if (payload is EpisodeEntity) {
                            val episode = payload
                            activity.intent.removeExtra("filmId")
                            activity.intent.removeExtra("filmName")
                            activity.intent.removeExtra("data")
                            activity.intent.putExtra("episodeId", episode.id)
                            // The series id stays -1 when the string is empty or not numeric; for
                            // example "12" gives 12 and "abc" gives -1.
                            var serieNumeric = -1
                            try {
                                val sid = episode.serieId
                                if (!sid.isEmpty()) {
                                    serieNumeric = sid.toInt()
                                }
                            } catch (_: NumberFormatException) {
                            }
                            activity.intent.putExtra("serieId", serieNumeric)
                            activity.intent.putExtra("episodeTitle", episode.title)
                            activity.intent.putExtra("container_extension", episode.containerExtension)
                            activity.intent.putExtra("should_resume", false)
                            activity.intent.putExtra("start_position", 0L)
                            // Unlike the film case, the restart is handed to a PlayerActionTask
                            // with code 2 instead of a direct startPlayback call.
                            handler.post(PlayerActionTask(activity, 2))
                        } else {
                            androidx.media3.transformer.i_2.s(activity, R.string.toast_type_contenu_non_reconnu, activity, 0)
                        }
                    }
                }
            }
            7 -> {
                val activity: Activity = host as SerieDetailsActivity
                (payload as androidx.appcompat.app.AlertDialog).dismiss()
                // finishAffinity closes this activity and the activities below it in the task that
                // share its affinity.
                activity.finishAffinity()
            }
            9 -> {
                val activity = host as SplashActivity
                // The flag is written before startup continues, and apply stores it
                // asynchronously.
                activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("tv_recommendation_shown", true).apply()
                (payload as Dialog).dismiss()
                activity.continueStartup(false)
            }

            10 -> {
                val activity = host as VideoPlayerActivity
                // The offset value is read from lastPosition.
                val audioOffset = activity.lastPosition
                if (!activity.passthroughAudioActive) {
                    val player: Player? = activity.player
                    if (player != null && activity.audioOffsetProcessor != null) {
                        try {
                            // The position is clamped to zero because the player can report a
                            // negative position.
                            val now = Math.max(0L, player.currentPosition)
                            val wasPlaying = player.isPlaying
                            activity.audioOffsetProcessor?.setAudioOffset(audioOffset)
                            // Briefly change the speed and restore it so the new offset takes effect
                            val currentParams = player.playbackParameters
                            player.playbackParameters = PlaybackParameters(if (currentParams.speed == 1.0f) 1.01f else 1.0f, currentParams.pitch)
                            player.playbackParameters = currentParams
                            // Steps back 500 ms, clamped at zero. At 300 ms the restart point is 0
                            // and the 300 ms gap exceeds 10, so it seeks. At 5 ms the gap is 5, so
                            // no seek happens.
                            val restartPos = Math.max(0L, now - 500L)
                            if (Math.abs(now - restartPos) > 10) {
                                player.seekTo(restartPos)
                                // The original position is passed to SeekRestoreTask, which runs
                                // 50 ms after the seek.
                                activity.handler.postDelayed(SeekRestoreTask(activity, now, 1), 50L)
                            }
                            // Restores the earlier play/pause state, so applying an offset does
                            // not start or pause playback.
                            player.playWhenReady = wasPlaying
                            // For series the episode id is used. Otherwise the film id is used
                            // when it is positive, so film 42 gives the key "offset_42".
                            var itemId = if (activity.isSeries) activity.currentEpisodeId else null
                            if (itemId == null) {
                                itemId = if (activity.filmId > 0) activity.filmId.toString() else null
                            }
                            // When neither id is available, the offset still applies but is not
                            // saved.
                            if (!itemId.isNullOrEmpty()) {
                                val editor: SharedPreferences.Editor = activity.getSharedPreferences("AudioOffsetPrefs", Context.MODE_PRIVATE).edit()
                                editor.putLong("offset_" + itemId, audioOffset)
                                editor.apply()
                            }
                            // A zero offset shows the reset message, and any other value fills the
                            // format string.
                            val message = if (audioOffset == 0L) activity.getString(R.string.toast_decalage_audio_reinitialise) else activity.getString(R.string.toast_decalage_audio_format, audioOffset)
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                        } catch (_: Exception) {
                            androidx.media3.transformer.i_2.s(activity, R.string.toast_erreur_lors_de_lapplication_du_decalage_audio, activity, 0)
                        }
                    }
                } else {
                    androidx.media3.transformer.i_2.s(activity, R.string.audio_passthrough_offset_unavailable, activity, 0)
                }
                (payload as androidx.appcompat.app.AlertDialog).dismiss()
            }
            12 -> {
                val holder = host as SearchKeywordsHolder
                val res = ObjectHolder.getInstance(holder.context)
                // LinkedHashSet keeps the saved order and drops duplicates before the keyword is
                // removed.
                val keywords = LinkedHashSet<String>(res.savedKeywords())
                keywords.remove(payload as String)
                res.saveKeywords(java.util.ArrayList(keywords))
                // The LiveData is given the trimmed list so that observers see the same list that
                // was just saved.
                val liveData = res.secondary as androidx.lifecycle.MutableLiveData<List<String>>
                liveData.setValue(java.util.ArrayList(keywords))
                holder.dialog.dismiss()
            }
            17 -> {
                val activity = host as PremiumTrialPresentationActivity
                (payload as androidx.appcompat.app.AlertDialog).dismiss()
                // The dialog is dismissed first, then only this activity is finished.
                activity.finish()
            }

            8 -> {
                val activity: Activity = host as SettingsActivity
                (payload as androidx.appcompat.app.AlertDialog).dismiss()
                // Same as the series-details branch: dismiss the dialog, then finish the affinity
                // stack.
                activity.finishAffinity()
            }
        }
    }
}
