/*
 * Saves the auto-update settings when OK is pressed in one of the playlist settings dialogs, then
 * asks for the update to be scheduled. Each constructor goes with one kind: the map and Context
 * are for kind 0, the TimePicker and SharedPreferences for any other kind. onClick casts source
 * and store back according to kind, so the kind must match the constructor used.
 */
package ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TimePicker;

import com.albevo.wave_iptv.PlaylistSettingsFragment;
import com.albevo.wave_iptv.UpdateService;

import java.util.Map;

/**
 * OK of the playlist settings' auto-update dialogs. Kind 0: the multi-playlist dialog stores each
 * playlist's choice and time (auto_update_multi_enabled_/hour_/minute_<id>) and schedules them.
 * Kind 1: the time picker stores the active playlist's daily time and schedules it.
 */
public final class MultiUpdateOkListener implements DialogInterface.OnClickListener {
    public final PlaylistSettingsFragment fragment;
    /**
     * source and store hold the constructor's arguments untyped; their real types depend on kind.
     */
    public final Object source;
    public final Object store;
    public final int kind;

    public MultiUpdateOkListener(PlaylistSettingsFragment fragment, Map<Long, PlaylistState> states, Context context, int kind) {
        this.fragment = fragment;
        this.source = states;
        this.store = context;
        this.kind = kind;
    }

    public MultiUpdateOkListener(PlaylistSettingsFragment fragment, TimePicker picker, SharedPreferences prefs, int kind) {
        this.fragment = fragment;
        this.source = picker;
        this.store = prefs;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            Context context = (Context) store;
            // Kind 0 writes to the IPTVPrefs file with keys per playlist id; for example, playlist
            // 3 gets auto_update_multi_hour_3.
            SharedPreferences.Editor editor = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit();
            for (Map.Entry<Long, PlaylistState> entry : ((Map<Long, PlaylistState>) source).entrySet()) {
                PlaylistState state = entry.getValue();
                editor.putBoolean("auto_update_multi_enabled_" + entry.getKey(), state.enabled);
                editor.putInt("auto_update_multi_hour_" + entry.getKey(), state.hour);
                editor.putInt("auto_update_multi_minute_" + entry.getKey(), state.minute);
                // The fragment's in-memory map takes the same state objects, so it matches what
                // was stored.
                fragment.playlistSettingsMap.put(entry.getKey(), state);
            }
            // commit completes the write before scheduleAutoUpdate is called.
            editor.commit();
            UpdateService.Companion.scheduleAutoUpdate(context, false);
            return;
        }
        // Any other kind writes the hour and minute into the preferences it was given, updates the
        // shown time and marks the update as scheduled before scheduling it with true.
        TimePicker picker = (TimePicker) source;
        ((SharedPreferences) store).edit().putInt("auto_update_hour", picker.getHour())
                .putInt("auto_update_minute", picker.getMinute()).commit();
        fragment.updateTimeLabel(picker.getHour(), picker.getMinute());
        fragment.autoUpdateScheduled = true;
        fragment.scheduleAutoUpdate(true);
    }
}
