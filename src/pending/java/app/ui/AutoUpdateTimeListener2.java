/*
 * Takes the time chosen for the automatic playlist update and shows it in the fragment's text. It
 * then saves the hour and minute in SharedPreferences. Only when "auto_update" is on does it ask
 * the fragment to reschedule. The preferences are written before scheduleAutoUpdate is called, so
 * a schedule that reads them sees the new time.
 */
package app.ui;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.widget.TimePicker;

import com.myapp.wave.R;
import com.albevo.wave_iptv.PlaylistGeneralFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class AutoUpdateTimeListener2 implements TimePickerDialog.OnTimeSetListener {
    public final SharedPreferences preferences;
    public final PlaylistGeneralFragment fragment;

    public AutoUpdateTimeListener2(PlaylistGeneralFragment playlistGeneralFragment, SharedPreferences sharedPreferences) {
        this.fragment = playlistGeneralFragment;
        this.preferences = sharedPreferences;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hour, int minute) {
        PlaylistGeneralFragment playlistGeneralFragment = this.fragment;
        // The picker reports hour as 0-23 and minute as 0-59. They are formatted with the
        // fragment's string resource.
        playlistGeneralFragment.autoUpdateTimeText.setText(String.format(playlistGeneralFragment.getString(R.string.text_02d02d), Integer.valueOf(hour), Integer.valueOf(minute)));
        new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        // Fields 11, 12, 13 and 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so the
        // calendar points to today at the chosen time with zero seconds.
        calendar.set(11, hour);
        calendar.set(12, minute);
        calendar.set(13, 0);
        calendar.set(14, 0);
        // A time already passed today is moved to tomorrow.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            // Field 6 is DAY_OF_YEAR. For example, picking 09:30 at 14:00 gives tomorrow at 09:30,
            // and Calendar rolls over month and year ends.
            calendar.add(6, 1);
        }
        SharedPreferences sharedPreferences = this.preferences;
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("auto_update_hour", hour);
        edit.putInt("auto_update_minute", minute);
        edit.apply();
        // With auto update off, only the time is stored.
        if (sharedPreferences.getBoolean("auto_update", false)) {
            playlistGeneralFragment.scheduleAutoUpdate();
        }
    }
}
