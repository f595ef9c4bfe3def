/*
 * Reacts to shared preference changes. When one of the three EPG timezone keys changes, it reloads
 * the offset into TimezoneConfig and then notifies that class's listeners. Null keys and all other
 * keys are ignored.
 */
package app.iptv.util;

import android.content.SharedPreferences;

public class EpgTimezonePrefListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key == null) return;
        switch (key) {
            case "epg_timezone_id", "epg_timezone_offset_minutes", "epg_timezone_follow_system" -> {
                TimezoneConfig.loadOffset(sharedPreferences);
                TimezoneConfig.notifyListeners();
            }
        }
    }
}
