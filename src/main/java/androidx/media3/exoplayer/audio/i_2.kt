@file:Suppress("UNCHECKED_CAST")

package androidx.media3.exoplayer.audio

import android.content.SharedPreferences
import android.media.AudioTrack
import android.os.Handler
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
        // Each argument is cast to the type its branch expects, so passing arguments in a
        // different order fails with a ClassCastException at run time.
        when (type) {
            19 -> this.applyTrackSelection()
            20 -> {
                val ratingBar = second as RatingBar
                val ratingText = third as TextView
                val rating = first as String?
                val ratingContainer = fourth as LinearLayout
                if (rating != null && !rating.isEmpty()) {
                    try {
                        val value = java.lang.Float.parseFloat(rating)
                        // The value is out of 10 and the bar shows half of it: "7.4" gives 3.7
                        // stars and "7.4/10". Unparseable or empty text hides the whole container.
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
                val str8 = second as String?
                val str9 = third as String?
                val textView = fourth as TextView?
                val activity = first as VideoPlayerActivity
                val handler2 = activity.mainHandler
                try {
                    val serie = AppDatabase.getInstance(activity.applicationContext)!!.getSerieDao().findByStringId(str8)
                    val name = serie?.description
                    // The series synopsis; falls back to the passed title when the series is missing
                    // or has none, and also on database errors; the result is posted to the main handler.
                    val str10 = if (serie != null && name != null && !name.isEmpty()) serie.description else str9
                    handler2.post(TextUpdater(str10, textView, 3))
                } catch (e7: Exception) {
                    handler2.post(TextUpdater(str9, textView, 4))
                }
            }
        }
    }


    private fun applyTrackSelection() {
        val activity = first as VideoPlayerActivity
        try {
            for (group in activity.player.currentTracks.groups) {
                // Track type 3 is the text track type in media3, so only text tracks are
                // considered.
                if (group.type != 3) {
                    continue
                }
                for (i in 0 until group.length) {
                    val trackFormat = group.getTrackFormat(i)
                    val language = second as String?
                    val languageMatches = language == null || Objects.equals(trackFormat.language, language)
                    val label = third as String?
                    val labelMatches = label == null || Objects.equals(trackFormat.label, label)
                    val mimeType = fourth as String?
                    val mimeTypeMatches = mimeType == null || Objects.equals(trackFormat.sampleMimeType, mimeType)
                    if (languageMatches && labelMatches && mimeTypeMatches) {
                        val override = TrackSelectionOverride(group.mediaTrackGroup, ImmutableList.of(i))
                        // Existing text overrides are cleared first so only this one applies, and
                        // text tracks are re-enabled in case they were off. A null language is
                        // stored as an empty preferred language.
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
