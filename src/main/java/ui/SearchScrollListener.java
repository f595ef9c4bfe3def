/*
 * Hides the soft keyboard when the user starts dragging the results, calling hideKeyboard2 only
 * while the activity's keyboardVisible flag is set.
 */
package ui;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.GlobalSearchActivity;

/** Scrolling the results by hand puts the keyboard away. */
public final class SearchScrollListener extends RecyclerView.OnScrollListener {
    public final GlobalSearchActivity activity;

    public SearchScrollListener(GlobalSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING && activity.keyboardVisible) {
            activity.hideKeyboard2();
        }
    }
}
