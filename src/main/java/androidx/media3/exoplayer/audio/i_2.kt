/*
 * Runs one of several UI or background jobs chosen by an integer code, and hands each job up to
 * four untyped arguments that the chosen branch casts to the types it needs. Code 17 picks the
 * episode a series screen's start/resume button should open and posts the button change to the UI
 * thread. Code 19 applies a track-selection override to the player, and code 20 fills a rating bar
 * and label from a rating string. Code 21 looks up a series synopsis and posts it through the
 * activity's main handler. Callers must pass first to fourth in the order and types the branch
 * casts to, or run throws ClassCastException.
 */
@file:Suppress("UNCHECKED_CAST")

package androidx.media3.exoplayer.audio

import android.content.SharedPreferences
import android.media.AudioTrack
import android.os.Handler
import com.albevo.wave_iptv.SerieDetailsActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.media3.common.TrackSelectionOverride
import com.google.common.collect.ImmutableList
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView


import com.myapp.wave.R
import com.albevo.wave_iptv.AppDatabase
import com.albevo.wave_iptv.EpgFragment
import com.albevo.wave_iptv.EpisodeEntity
import com.albevo.wave_iptv.FilmEntity
import com.albevo.wave_iptv.FilmsActivity
import com.albevo.wave_iptv.SerieEntity
import com.albevo.wave_iptv.VideoPlayerActivity
import com.albevo.wave_iptv.entity.EpisodeProgressEntity




import java.util.Date
import java.util.Locale
import java.util.Objects

import kotlin.jvm.internal.Ref
import app.ui.TextUpdater













/** Runs one of several background or UI tasks, chosen by [type], with up to four arguments. */
public class i_2(
    val type: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?
) : Runnable {
    override fun run() {
        // A code with no branch here matches nothing, so run returns without doing anything.
        when (type) {
            17 -> this.setupStartResumeButton()
            19 -> this.applyTrackSelection()
            20 -> {
                // Code 20 expects first as the rating string, second as the bar, third as the
                // label and fourth as the container that is shown or hidden.
                val ratingBar = second as RatingBar
                val ratingText = third as TextView
                val rating = first as String?
                val ratingContainer = fourth as LinearLayout
                // A null or empty rating hides the whole container rather than showing a zero
                // score.
                if (rating != null && !rating.isEmpty()) {
                    try {
                        // The string is read on a ten-point scale. A non-numeric value such as
                        // "N/A" throws NumberFormatException, and the catch hides the container.
                        val value = java.lang.Float.parseFloat(rating)
                        // Halving maps the ten-point score onto the bar: "7.4" gives 3.7 on the
                        // bar and "7.4/10" in the label, with the decimal separator following the
                        // default locale.
                        ratingBar.rating = value / 2.0f
                        ratingText.text = String.format(Locale.getDefault(), "%.1f/10", value)
                        ratingContainer.visibility = View.VISIBLE
                    } catch (e5: NumberFormatException) {
                        ratingContainer.visibility = View.GONE
                    }
                } else {
                    ratingContainer.visibility = View.GONE
                }
            }
            21 -> {
                // Code 21 expects first as the player activity, second as the series id, third as
                // the fallback title and fourth as the target view, which may be null.
                val str8 = second as String?
                val str9 = third as String?
                val textView = fourth as TextView?
                val activity = first as VideoPlayerActivity
                val handler2 = activity.mainHandler
                try {
                    // The !! makes a null database instance throw NullPointerException, which the
                    // catch below turns into the fallback post.
                    val serie = AppDatabase.getInstance(activity.applicationContext)!!.getSerieDao().findByStringId(str8)
                    val name = serie?.description
                    // The series synopsis; falls back to the passed title when the series is missing
                    // or has none, and also on database errors; the result is posted to the main handler.
                    val str10 = if (serie != null && name != null && !name.isEmpty()) serie.description else str9
                    handler2.post(TextUpdater(str10, textView, 3))
                } catch (e7: Exception) {
                    // Any database failure still posts the fallback text, with mode 4 instead of
                    // 3.
                    handler2.post(TextUpdater(str9, textView, 4))
                }
            }
        }
    }


    /**
     * Decides which episode the start/resume button opens. It prefers the unwatched episode with
     * the most recent partial progress, if that can be matched to an entity; otherwise it uses
     * whatever findNextUnwatchedEpisode returns. first is the series screen, second the progress
     * map, third the episode lists keyed by an Int, and fourth the button, which may be null. Only
     * the final button change goes through runOnUiThread.
     */
    private fun setupStartResumeButton() {
        val episodesProgressMap = second as HashMap<String?, EpisodeProgressEntity?>
        val resumeButton = fourth as Button?
        val activity = first as SerieDetailsActivity
        androidx.media3.transformer.i_2.v(
            StringBuilder("setupStartResumeButton (Executor) - Début recherche épisode pour bouton User=")
                .append(activity.userId).append(" Playlist="),
            activity.playlistId, "SerieDetailsActivity"
        )
        // Any exception during the search skips the normal button update and goes to the catch at
        // the end.
        try {
            Log.d(
                "SerieDetailsActivity",
                "setupStartResumeButton (Executor) - Recherche dans episodeProgressMap (taille: " + episodesProgressMap.size + ") de l'épisode à reprendre..."
            )
            var episodeEntity: EpisodeEntity? = null
            var progressToResume: EpisodeProgressEntity? = null
            var mostRecentResumeDate: Date? = null
            for (entry in episodesProgressMap.entries) {
                val progress = entry.value
                // A resume candidate must have positive progress, must not be marked watched, and
                // must have a positive duration and a known last-watched date. An entry failing
                // any of these is only logged.
                if (progress != null && progress.progress > 0L && !progress.isWatched && progress.duration > 0L && progress.lastWatchedDate != null) {
                    Log.v("SerieDetailsActivity", "  -> Candidat Reprise: EpID=" + progress.episodeId + " Prog=" + progress.progress + " Date=" + progress.lastWatchedDate)
                    // Only a strictly later date replaces the current pick. With candidates last
                    // watched at times 5 and 9, the one at 9 wins; with equal dates the first one
                    // seen is kept, and HashMap iteration order decides which that is.
                    if (mostRecentResumeDate != null && !progress.lastWatchedDate!!.after(mostRecentResumeDate)) {
                        continue
                    }
                    mostRecentResumeDate = progress.lastWatchedDate
                    Log.d("SerieDetailsActivity", "  -> Nouveau candidat le plus récent: EpID=" + progress.episodeId)
                    progressToResume = progress
                    continue
                }
                if (progress != null) {
                    Log.v("SerieDetailsActivity", "  -> Candidat IGNORÉ: EpID=" + progress.episodeId + " Prog=" + progress.progress + " Vu=" + progress.isWatched + " Dur=" + progress.duration + " Date=" + progress.lastWatchedDate)
                }
            }

            val episodesMap = third as HashMap<Int?, List<EpisodeEntity>?>
            var foundResumeProgress = false
            if (progressToResume != null) {
                val resumeEpisodeId = progressToResume.episodeId
                // The episode id is looked up across every list in the map, and the labeled break
                // leaves both loops at the first match.
                if (resumeEpisodeId != null && !episodesMap.isEmpty()) {
                    search@ for (epList in episodesMap.values) {
                        if (epList == null) continue
                        for (ep in epList) {
                            if (resumeEpisodeId == ep.id) {
                                episodeEntity = ep
                                break@search
                            }
                        }
                    }
                }
                if (episodeEntity != null) {
                    Log.d("SerieDetailsActivity", "setupStartResumeButton (Executor) - Épisode à REPRENDRE trouvé via Map: " + episodeEntity.id + " (S" + episodeEntity.season + "E" + episodeEntity.episodeNum + ")")
                    foundResumeProgress = true
                } else {
                    // A progress record whose episode is not in episodesMap leaves
                    // foundResumeProgress false, so the code below falls back to the next
                    // unwatched episode.
                    Log.w("SerieDetailsActivity", "setupStartResumeButton (Executor) - Progression trouvée pour EpID " + resumeEpisodeId + " mais EpisodeEntity non trouvée dans episodesMap !")
                }
            }
            if (!foundResumeProgress) {
                Log.d("SerieDetailsActivity", "setupStartResumeButton (Executor) - Aucun épisode à reprendre. Recherche du premier non vu...")
                episodeEntity = SerieDetailsActivity.findNextUnwatchedEpisode(episodesMap as HashMap<Int, List<EpisodeEntity>>, episodesProgressMap as HashMap<String, EpisodeProgressEntity>)
                if (episodeEntity != null) {
                    Log.d("SerieDetailsActivity", "setupStartResumeButton (Executor) - Épisode à COMMENCER trouvé: " + episodeEntity.id + " (S" + episodeEntity.season + "E" + episodeEntity.episodeNum + ")")
                } else {
                    Log.w("SerieDetailsActivity", "setupStartResumeButton (Executor) - Aucun épisode trouvé, même pas le premier non vu.")
                }
            }
            if (episodeEntity != null) {
                Log.d("SerieDetailsActivity", "setupStartResumeButton (Executor) - Préparation UI -> Épisode: " + episodeEntity.id + ", Reprendre: " + foundResumeProgress)
            } else {
                Log.d("SerieDetailsActivity", "setupStartResumeButton (Executor) - Préparation UI -> Aucun épisode")
            }

            // These are copied into vals so the UI-thread lambda captures fixed values of the
            // local vars.
            val target = episodeEntity
            val resume = foundResumeProgress
            activity.runOnUiThread {
                if (resumeButton != null) {
                    // The button names the episode it starts, or resumes, and opens it like a click in the list.
                    if (target == null) {
                        resumeButton.text = activity.getString(R.string.serie_no_episode)
                        resumeButton.isEnabled = false
                        resumeButton.setOnClickListener(null)
                    } else {
                        resumeButton.text = activity.getString(if (resume) R.string.serie_resume_episode else R.string.serie_start_episode, target.season, target.episodeNum)
                        resumeButton.isEnabled = true
                        resumeButton.setOnClickListener { activity.onEpisodeClick(target) }
                    }
                }
            }
        } catch (e3: Exception) {
            Log.e("SerieDetailsActivity", "setupStartResumeButton (Executor) - Erreur recherche épisode pour bouton", e3)
            if (resumeButton != null) {
                activity.runOnUiThread(app.ui.ViewActionTask(activity, resumeButton, 14))
            }
        }
    }

    /**
     * Selects the first track of type 3 whose format matches every non-null filter. first is the
     * player activity, second the language, third the label and fourth the sample MIME type.
     */
    private fun applyTrackSelection() {
        val activity = first as VideoPlayerActivity
        try {
            for (group in activity.player.currentTracks.groups) {
                // Groups of other types are skipped; type 3 is also the type whose overrides are
                // cleared below.
                if (group.type != 3) {
                    continue
                }
                for (i in 0 until group.length) {
                    val trackFormat = group.getTrackFormat(i)
                    // A null filter matches any track, so passing null for all three filters picks
                    // the first track of the first type 3 group.
                    val language = second as String?
                    val languageMatches = language == null || Objects.equals(trackFormat.language, language)
                    val label = third as String?
                    val labelMatches = label == null || Objects.equals(trackFormat.label, label)
                    val mimeType = fourth as String?
                    val mimeTypeMatches = mimeType == null || Objects.equals(trackFormat.sampleMimeType, mimeType)
                    if (languageMatches && labelMatches && mimeTypeMatches) {
                        val override = TrackSelectionOverride(group.mediaTrackGroup, ImmutableList.of(i))
                        // Clearing the existing type 3 overrides before adding the new one leaves
                        // only this track forced, and re-enabling the type undoes any earlier
                        // disabling. A null language sets an empty preferred language, and
                        // returning right after stops the scan at the first match.
                        val parameters = activity.player.trackSelectionParameters.buildUpon()
                            .clearOverridesOfType(3)
                            .setTrackTypeDisabled(3, false)
                            .setOverrideForType(override)
                            .setPreferredTextLanguage(language ?: "")
                            .build()
                        activity.player.trackSelectionParameters = parameters
                        return
                    }
                }
            }
        } catch (e: Exception) {
            // On failure the current track selection is left unchanged.
        }
    }

}
