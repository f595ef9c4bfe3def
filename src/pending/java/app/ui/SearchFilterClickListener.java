/*
 * Handles a tap on one choice in a search-filter dialog. It saves the chosen filter as the default
 * in shared preferences, shows that filter's display text in a label, then closes the dialog. Each
 * instance holds a fixed index into the filter array, which decides the choice it applies.
 */
package app.ui;

import androidx.appcompat.app.AlertDialog;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.albevo.wave_iptv.PreferencesFragment;

public final class SearchFilterClickListener implements View.OnClickListener {
    public final SearchFilterOwner owner;
    public final String[] filterValues;
    /**
     * Must lie within filterValues, or onClick throws ArrayIndexOutOfBoundsException.
     */
    public final int index;
    public final SharedPreferences prefs;
    public final TextView label;
    public final AlertDialog dialog;

    public SearchFilterClickListener(SearchFilterOwner owner, String[] filterValues, int index, SharedPreferences prefs, TextView label, AlertDialog dialog) {
        this.owner = owner;
        this.filterValues = filterValues;
        this.index = index;
        this.prefs = prefs;
        this.label = label;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        String filter = this.filterValues[this.index];
        // apply() commits in memory and writes to disk asynchronously, so the tap handler does not
        // wait on storage.
        this.prefs.edit().putString("default_search_filter", filter).apply();
        // The stored value is the raw filter string, and the label shows its display text.
        // owner.host must be a PreferencesFragment or this cast throws.
        String filterLabel = ((PreferencesFragment)this.owner.host).searchFilterLabel(filter);
        this.label.setText(filterLabel);
        this.dialog.dismiss();
    }
}
