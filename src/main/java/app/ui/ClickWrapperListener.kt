/*
 * Routes a view click to one of several actions chosen by an integer kind set at construction,
 * with target and extra carrying the objects that action needs. The secondary constructors set
 * kind 22 or 23 and decide which arguments become target and extra. onClick casts both to the
 * types its branch expects, so pairing a kind with other types throws ClassCastException on click,
 * and a kind without a branch does nothing. Kinds 22 to 25 toggle or pick stored preferences and
 * make the passed view match.
 */
package app.ui

import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.myapp.wave.R
import app.iptv.util.IptvUtils
import android.widget.TextView
import com.albevo.wave_iptv.PreferencesFragment
import java.util.Locale
import com.albevo.wave_iptv.EPGEntity
import com.albevo.wave_iptv.FilmDetailsActivity
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import com.albevo.wave_iptv.EpisodeEntity
import com.albevo.wave_iptv.SerieDetailsActivity

/** Click listener whose behaviour is selected by [kind]. */
class ClickWrapperListener : View.OnClickListener {
    /**
     * Selects the onClick branch; the branches here are 9, 11 and 22 to 25.
     */
    val kind: Int
    val target: Any?
    val extra: Any?

    constructor(target: Any?, extra: Any?, kind: Int) {
        this.kind = kind
        this.target = target
        this.extra = extra
    }


    // kind 22
    constructor(fragment: PreferencesFragment, preferences: SharedPreferences, icon: ImageView) {
        this.kind = 22
        // Only the preferences and the icon are kept, since branch 22 casts target and extra back
        // to SharedPreferences and ImageView.
        this.target = preferences
        this.extra = icon
    }

    // kind 23
    constructor(fragment: PreferencesFragment, backup: app.iptv.util.ConfigHolder, userAgentField: EditText) {
        this.kind = 23
        // Branch 23 needs the fragment and the field that receives the chosen preset.
        this.target = fragment
        this.extra = userAgentField
    }

    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View) {
        when (this.kind) {
            9 -> {
                // The episode is forwarded only when the adapter has a listener, and that listener
                // must be a SerieDetailsActivity.
                val ct = this.target as EpisodeAdapter
                val listener = ct.listener
                if (listener != null) {
                    (listener as SerieDetailsActivity).onEpisodeClick(this.extra as EpisodeEntity)
                }
            }
            11 -> {
                val ct = this.target as FilmDetailsActivity
                val extra = this.extra as AppCompatAlertDialog
                // finishAffinity finishes this activity and the ones below it in its task that
                // share its affinity.
                extra.dismiss()
                ct.finishAffinity()
            }

            22 -> {
                val ct = this.target as SharedPreferences
                this.extra as ImageView
                // Reads the old value, default true, and stores its negation, so the icon follows
                // the new value: a stored true hides it, while a missing or false value shows it.
                val aFilmsVusActive = ct.getBoolean("epg_favorites_menu_enabled", true)
                androidx.media3.transformer.i_2.r(ct, "epg_favorites_menu_enabled", !aFilmsVusActive)
                if (aFilmsVusActive) {
                    this.extra.visibility = View.GONE
                    return
                }
                this.extra.visibility = View.VISIBLE
            }
            23 -> {
                val ct = this.target as PreferencesFragment
                // Without premium, confirmAndRestore is called with the presets title and no
                // picker is shown.
                if (!ct.premium) {
                    ct.confirmAndRestore(ct.getString(R.string.prefs_presets))
                } else {
                    val items = arrayOf(
                        ct.getString(R.string.prefs_preset_default),
                        ct.getString(R.string.prefs_preset_exo),
                        ct.getString(R.string.prefs_preset_chrome),
                        ct.getString(R.string.prefs_preset_vlc)
                    )
                    // Must stay index-aligned with items, because the chosen index which selects
                    // values[which]: tapping the third label writes the third string.
                    val values = arrayOf(
                        "Wave-IPTV/1.0 ExoPlayer/Media3",
                        "ExoPlayer/Media3 (Android)",
                        "Mozilla/5.0 (Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome Mobile Safari/537.36",
                        "VLC/3.0.20 LibVLC/3.0.20"
                    )
                    AppCompatAlertDialog.Builder(ct.requireContext())
                        .setTitle(ct.getString(R.string.prefs_presets))
                        .setItems(items) { _, which -> (this.extra as EditText).setText(values[which]) }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                }
            }
            24 -> {
                val ct = this.target as PreferencesFragment
                this.extra as ImageView
                // Same toggle as kind 22, but on the IPTVPrefs file (mode 0 is MODE_PRIVATE) with
                // default false, so the first click turns the badge on and shows the icon.
                val aFilmsVusActive = ct.requireContext().applicationContext.getSharedPreferences(
                    "IPTVPrefs",
                    0
                ).getBoolean("watched_movies_badge_enabled", false)
                ct.requireContext().applicationContext.getSharedPreferences("IPTVPrefs", 0).edit()
                    .putBoolean("watched_movies_badge_enabled", !aFilmsVusActive).apply()
                if (aFilmsVusActive) {
                    this.extra.visibility = View.GONE
                    return
                }
                this.extra.visibility = View.VISIBLE
            }
            25 -> {
                var afficherGroupes = 0
                // Only these four thresholds are offered, and each label is a locale-formatted
                // percentage such as 95%.
                val digits = intArrayOf(90, 95, 98, 100)
                val labels = arrayOfNulls<String>(digits.size)
                val ct = this.target as PreferencesFragment
                this.extra as TextView
                val chiffre = IptvUtils.getWatchedThreshold(ct.requireContext())
                // Preselects the option equal to the stored threshold, e.g. 98 gives index 2; a
                // value not in the list leaves index 0, i.e. 90%.
                for (i in digits.indices) {
                    labels[i] = String.format(Locale.getDefault(), "%d%%", digits[i])
                    if (digits[i] == chiffre) {
                        afficherGroupes = i
                    }
                }
                val builder = AppCompatAlertDialog.Builder(ct.requireContext())
                builder.setTitle(R.string.prefs_watched_threshold_dialog)
                val valueView = this.extra
                // Saving digits[which] and showing labels[which] use the same index, so the stored
                // percentage and the shown text always agree.
                val choixCourant = android.content.DialogInterface.OnClickListener { dialog, which ->
                    ct.requireContext().getSharedPreferences("IPTVPrefs", 0).edit().putInt("watched_threshold_percent", digits[which]).apply()
                    valueView.text = labels[which]
                    dialog.dismiss()
                }
                builder.setSingleChoiceItems(labels, afficherGroupes, choixCourant)
                builder.setNegativeButton(android.R.string.cancel, null).show()
            }
        }
    }
}
