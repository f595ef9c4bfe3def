/*
 * Saves the row picked in a list dialog as a maximum count in SharedPreferences and shows it in a
 * TextView. Variant 0 writes "favorites_max_count"; any other variant writes "history_max_count".
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

public final class MaxCountListener implements DialogInterface.OnClickListener {
    public final int variant;
    public final int[] values;
    public final SharedPreferences preferences;
    public final TextView textView;

    public MaxCountListener(int[] values, SharedPreferences sharedPreferences, TextView textView, int i) {
        this.variant = i;
        this.values = values;
        this.preferences = sharedPreferences;
        this.textView = textView;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.variant) {
            case 0:
                // which is the chosen row and indexes values directly. For example, values {10,
                // 25, 50} with which 1 store and show 25. An index outside the array throws.
                // apply() writes to disk in the background.
                int favoritesMax = this.values[which];
                this.preferences.edit().putInt("favorites_max_count", favoritesMax).apply();
                this.textView.setText(String.valueOf(favoritesMax));
                return;
            default:
                int historyMax = this.values[which];
                this.preferences.edit().putInt("history_max_count", historyMax).apply();
                this.textView.setText(String.valueOf(historyMax));
                return;
        }
    }
}
