/*
 * Opens a single-choice dialog for one preference. kind picks the key, the allowed values and how
 * each value becomes a label; the stored value is preselected, and a tap saves the value, updates
 * the row text and closes the dialog. Any kind other than 1 or 2 takes the time-format path.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.iptv.util.IptvUtils;
import com.albevo.wave_iptv.PreferencesFragment;
import com.myapp.wave.R;

import java.util.Arrays;

/**
 * A choice row of the preferences screen: kind 1 the default search filter, kind 2 the startup
 * screen, and the (fragment, prefs, view, mode) form the time format. The pick is saved and the
 * row's value view shows it.
 */
public final class ChoiceRowClickListener implements View.OnClickListener {
    /**
     * Stored values, in dialog order; index 0 of each array is also the default when nothing is
     * saved.
     */
    static final String[] SEARCH_FILTERS = {"all", "movies", "series", "channels", "programs"};
    static final String[] STARTUP_SCREENS = {"last", "films", "series", "epg"};
    static final String[] TIME_FORMATS = {"system", "24h", "12h"};

    public final PreferencesFragment fragment;
    public final SharedPreferences prefs;
    public final TextView valueView;
    public final int kind;

    public ChoiceRowClickListener(PreferencesFragment fragment, String current, SharedPreferences prefs, TextView valueView, int kind) {
        this.fragment = fragment;
        this.prefs = prefs;
        this.valueView = valueView;
        this.kind = kind;
    }

    public ChoiceRowClickListener(PreferencesFragment fragment, SharedPreferences prefs, TextView valueView, String mode) {
        this(fragment, mode, prefs, valueView, 0);
    }

    @Override
    public void onClick(View view) {
        // kind 1 and 2 map to their keys; every other kind, including the 0 the second constructor
        // passes, uses time_format_preference.
        String key = kind == 1 ? "default_search_filter" : kind == 2 ? "startup_screen" : "time_format_preference";
        String[] values = kind == 1 ? SEARCH_FILTERS : kind == 2 ? STARTUP_SCREENS : TIME_FORMATS;
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = kind == 1 ? fragment.searchFilterLabel(values[i]) : kind == 2 ? fragment.startupScreenLabel(values[i])
                    : fragment.getString(i == 0 ? R.string.time_format_system : i == 1 ? R.string.time_format_24h : R.string.time_format_12h);
        }
        // A stored value outside the array gives -1, so the dialog opens with nothing checked.
        int checked = Arrays.asList(values).indexOf(prefs.getString(key, values[0]));
        new AlertDialog.Builder(fragment.requireContext(), R.style.AlertDialogTheme)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    prefs.edit().putString(key, values[which]).apply();
                    // The time format row shows the label IptvUtils derives from the saved setting
                    // rather than the tapped label, so it reads the preference just written.
                    valueView.setText(kind == 0 ? IptvUtils.getTimeFormatLabel(fragment.requireContext()) : labels[which]);
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
