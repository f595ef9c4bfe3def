/*
 * Moves D-pad focus between the search input, the selected filter button and the results grid,
 * using the kind given at construction and reading the activity's views on each press. Returning
 * false leaves the key to the default focus search.
 */
package ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;

import com.albevo.wave_iptv.GlobalSearchActivity;

/**
 * Remote keys of the search screen by kind: 0 the results (up from the first row goes back to the
 * filters), 1 the input (down goes to the filters, OK submits), 2 the filters (down goes to the
 * results), 3 the voice button and 4 the mode button (down goes to the filters).
 */
public final class SearchKeyListener implements View.OnKeyListener {
    public final GlobalSearchActivity activity;
    public final int kind;

    public SearchKeyListener(GlobalSearchActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Key-up events pass through, so each press acts only once.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (kind) {
            case 0: {
                View focused = activity.resultsList.findFocus();
                // Only an up key from inside the grid is handled, and only when a filter button
                // exists to take focus.
                if (keyCode != KeyEvent.KEYCODE_DPAD_UP || focused == null || activity.selectedFilterButton == null) {
                    return false;
                }
                View row = activity.resultsList.findContainingItemView(focused);
                GridLayoutManager grid = (GridLayoutManager) activity.resultsList.getLayoutManager();
                // Adapter positions below the span count form the first row. With 4 spans,
                // position 3 jumps to the filters but position 4 stays in the grid.
                if (row == null || activity.resultsList.getChildAdapterPosition(row) >= grid.getSpanCount()) {
                    return false;
                }
                return activity.selectedFilterButton.requestFocus();
            }
            case 1:
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && activity.selectedFilterButton != null) {
                    return activity.selectedFilterButton.requestFocus();
                }
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    // The EditText's text is pushed into the search view with submit set, so OK on
                    // a remote acts like the keyboard's search key.
                    activity.searchView.setQuery(((EditText) view).getText().toString(), true);
                    return true;
                }
                return false;
            case 2:
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && activity.resultsList.getVisibility() == View.VISIBLE
                        && activity.resultsList.getChildCount() > 0) {
                    // Child 0 is the first attached view, which need not be adapter position 0
                    // once the grid has scrolled.
                    return activity.resultsList.getChildAt(0).requestFocus();
                }
                return false;
            // Kinds 3 and 4, and any other value, share this branch.
            default:
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && activity.selectedFilterButton != null) {
                    return activity.selectedFilterButton.requestFocus();
                }
                return false;
        }
    }
}
