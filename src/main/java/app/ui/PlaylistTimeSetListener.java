/*
 * Stores the picked hour and minute into a shared state object and shows them as zero-padded HH:MM
 * text. For example, 9 and 5 display as 09:05.
 */
package app.ui;

import android.app.TimePickerDialog;
import android.widget.TextView;
import android.widget.TimePicker;

import com.albevo.wave_iptv.PlaylistSettingsFragment;

import java.util.Locale;

import ui.PlaylistState;

public final class PlaylistTimeSetListener implements android.app.TimePickerDialog.OnTimeSetListener {
    public final com.albevo.wave_iptv.PlaylistSettingsFragment fragment;
    public final PlaylistState time;
    public final TextView display;

    public PlaylistTimeSetListener(PlaylistSettingsFragment fragment, PlaylistState time, TextView display) {
        this.fragment = fragment;
        this.time = time;
        this.display = display;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        time.hour = hourOfDay;
        time.minute = minute;
        // Uses the default locale, so the digits follow that locale's numbering.
        String formattedTime = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute);
        display.setText(formattedTime);

    }
}
