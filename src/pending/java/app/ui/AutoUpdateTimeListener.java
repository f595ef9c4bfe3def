/*
 * Handles the time picked for the automatic playlist update. It shows the time in the fragment and
 * stores the hour and minute in the IPTVPrefs preferences. If the auto-update switch is on, it
 * reschedules the update with the new time.
 */
package app.ui;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.myapp.wave.R;
import com.albevo.wave_iptv.PlaylistGeneralFragment;

import java.util.Locale;

public final class AutoUpdateTimeListener implements TimePickerDialog.OnTimeSetListener {
    public final PlaylistGeneralFragment fragment;

    public AutoUpdateTimeListener(PlaylistGeneralFragment playlistGeneralFragment) {
        this.fragment = playlistGeneralFragment;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int i, int i2) {
        PlaylistGeneralFragment playlistGeneralFragment = this.fragment;
        // With the fragment's time view gone, nothing is displayed, saved or rescheduled.
        if (playlistGeneralFragment.autoUpdateTimeView == null) {
            return;
        }
        playlistGeneralFragment.autoUpdateTimeView.setText(String.format(Locale.getDefault(), playlistGeneralFragment.getString(R.string.text_02d02d), Integer.valueOf(i), Integer.valueOf(i2)));
        // Mode 0 is MODE_PRIVATE; apply writes asynchronously, storing the picker's hour (0 to 23)
        // and minute.
        SharedPreferences.Editor edit = playlistGeneralFragment.requireContext().getSharedPreferences("IPTVPrefs", 0).edit();
        edit.putInt("auto_update_hour", i);
        edit.putInt("auto_update_minute", i2);
        edit.apply();
        CompoundButton switchCompat = playlistGeneralFragment.autoUpdateSwitch;
        // With the switch off or missing, the time is only saved and no schedule is made here.
        if (switchCompat != null && switchCompat.isChecked()) {
            playlistGeneralFragment.scheduleAutoUpdate();
        }
    }
}
