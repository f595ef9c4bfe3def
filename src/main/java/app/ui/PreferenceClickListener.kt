/*
 * Runs the preference row action chosen by `kind`. Kinds 1 and 2 both open the language dialog.
 * Kind 0, kind 3 and every other kind are gated on `premium`: when it is false,
 * `confirmAndRestore` is called with the row's title. When `premium` is true, kind 0 launches the
 * restore picker with `MIME_TYPES`, and kind 3 and the fallback open a timezone picker. That
 * picker is seeded from TimezoneConfig and IptvUtils and answered by a TimezoneSelectedHandler of
 * kind 1 or 0.
 */
package app.ui

import android.view.View
import app.iptv.util.IptvUtils
import app.iptv.util.TimezoneConfig
import com.myapp.wave.R
import com.albevo.wave_iptv.PreferencesFragment
import java.time.Instant
import java.time.ZoneId

class PreferenceClickListener(val fragment: PreferencesFragment, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val self = fragment

        when (kind) {
            0 -> if (!self.premium) self.confirmAndRestore(self.getString(R.string.prefs_backup_title)) else self.restoreFileLauncher.launch(PreferencesFragment.MIME_TYPES)
            1 -> {
                self.showLanguageDialog()
            }
            2 -> {
                self.showLanguageDialog()
            }
            // `isAdded` is checked before the `requireContext` calls, which throw on a detached
            // fragment. A premium click while detached therefore does nothing.
            3 -> if (!self.premium) self.confirmAndRestore(self.getString(R.string.prefs_timezone)) else if (self.isAdded) {
                val offset = TimezoneConfig.getEffectiveOffset(self.requireContext())
                TimezoneConfig.getPrefs(self.requireContext())
                val followSystem = TimezoneConfig.followSystem
                val listener = TimezoneSelectedHandler(self, 1)
                // This is the device offset in minutes. For example, +02:00 gives 7200 / 60 = 120,
                // and integer division drops any leftover seconds.
                val systemOffset = ZoneId.systemDefault().rules.getOffset(Instant.now()).totalSeconds / 60
                val systemLabel = self.requireContext().getString(R.string.prefs_timezone_system_default_label, TimezoneConfig.formatOffsetLabel(systemOffset, self.requireContext()))
                IptvUtils.showTimezonePicker(self.requireContext(), offset, followSystem, systemOffset, systemLabel, listener)
            }
            else -> if (!self.premium) self.confirmAndRestore(self.getString(R.string.prefs_catchup_offset)) else if (self.isAdded) {
                val currentOffset = IptvUtils.getCatchupTimezoneManualOffset(self.requireContext())
                val followEpg = IptvUtils.isCatchupFollowEpg(self.requireContext())
                val effectiveOffset = TimezoneConfig.getEffectiveOffset(self.requireContext())
                // The follow-EPG label formats the same effective offset that is passed to the
                // picker as its reference offset.
                val followEpgLabel = self.requireContext().getString(R.string.prefs_catchup_offset_follow_epg, TimezoneConfig.formatOffsetLabel(TimezoneConfig.getEffectiveOffset(self.requireContext()), self.requireContext()))
                val listener = TimezoneSelectedHandler(self, 0)
                IptvUtils.showTimezonePicker(self.requireContext(), currentOffset, followEpg, effectiveOffset, followEpgLabel, listener)
            }
        }
    }
}
