/*
 * Saves one pick of the timezone picker, a follow flag and an offset in minutes: kind 1 writes the
 * guide pair to TimezoneConfig's preferences, any other kind writes the catch-up pair to IPTVPrefs
 * and then calls the fragment's refreshCatchupOffset.
 */
package app.ui;

import android.content.Context;

import app.iptv.util.TimezoneConfig;
import com.albevo.wave_iptv.PreferencesFragment;

/**
 * A pick of the timezone picker: kind 1 sets the guide's timezone (the TimezoneConfig listeners
 * refresh the label), kind 0 the catch-up offset.
 */
public final class TimezoneSelectedHandler {
    public final PreferencesFragment fragment;
    public final int kind;

    public TimezoneSelectedHandler(PreferencesFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    public void onTimezoneSelected(boolean follow, int offsetMinutes) {
        // A detached fragment has no context and requireContext would throw, so the pick is
        // dropped.
        if (!fragment.isAdded()) return;
        Context context = fragment.requireContext();
        if (kind == 1) {
            TimezoneConfig.getPrefs(context).edit().putBoolean("epg_timezone_follow_system", follow)
                    .putInt("epg_timezone_offset_minutes", offsetMinutes).apply();
        } else {
            context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit().putBoolean("catchup_follow_epg", follow)
                    .putInt("catchup_offset_minutes", offsetMinutes).apply();
            // apply() writes to disk later but updates the in-memory preferences at once, so a
            // refresh that reads them already sees the new values.
            fragment.refreshCatchupOffset();
        }
    }
}
