/*
 * Handles Back in the EPG screen as a chain of cases, where the first one that applies consumes
 * the press. It leaves fullscreen, closes the channel side panel, treats a double press on a
 * focused side-menu entry as a double back, or moves focus to the side menu. Otherwise it briefly
 * disables itself and re-dispatches, so the press reaches the next handler.
 */
package app.ui;

import android.view.View;

import androidx.activity.OnBackPressedCallback;

import com.myapp.wave.R;
import com.albevo.wave_iptv.EpgFragment;

public final class EpgBackPressCallback extends OnBackPressedCallback {
    /**
     * Time of the last single Back press on a menu entry, starting at 0. It is not reset after a
     * double press.
     */
    public long lastBackPressTime;

    public final EpgFragment fragment;

    public EpgBackPressCallback(EpgFragment epgFragment) {
        super(true);
        this.fragment = epgFragment;
    }

    @Override // androidx.activity.OnBackPressedCallback
    public final void handleOnBackPressed() {
        long currentTimeMillis = System.currentTimeMillis();
        EpgFragment epgFragment = this.fragment;
        if (epgFragment.isEpgFullscreen) {
            epgFragment.exitEpgFullscreen(new EpgActionTask(4, epgFragment));
            return;
        }
        if (epgFragment.getChannelSidePanel().isOpen()) {
            epgFragment.focusRestorePending = true;
            View view = epgFragment.mainContentView;
            if (view != null) {
                view.requestFocus();
            }
            epgFragment.closeChannelSidePanel();
            return;
        }
        View view2 = epgFragment.getView();
        if (view2 != null) {
            // Only these menu entries take part in double-press detection, and the first one that
            // has focus decides the outcome.
            for (int i : new int[]{R.id.menuFilmsClickable, R.id.menuSeriesClickable, R.id.menuChainesClickable, R.id.menuFavorisClickableEpg, R.id.menuSearchClickable, R.id.menuSettingsClickable, R.id.menuProfileClickableEpg}) {
                View findViewById = view2.findViewById(i);
                if (findViewById != null && findViewById.hasFocus()) {
                    // A second press within one second while a menu entry has focus
                    long elapsed = currentTimeMillis - this.lastBackPressTime;
                    // For example, a press at 5000 ms stores 5000, and a press at 5600 ms gives
                    // 600 ≤ 1000, which triggers onDoubleBackPressed.
                    if (elapsed <= 1000) {
                        epgFragment.onDoubleBackPressed();
                        return;
                    } else {
                        this.lastBackPressTime = currentTimeMillis;
                        return;
                    }
                }
            }
        }
        if (epgFragment.menuExpanded) {
            epgFragment.focusSideMenu(true);
            return;
        }
        if (!epgFragment.menuExpanded) {
            View view3 = epgFragment.mainContentView;
            // Back while the content area is unfocused moves focus to the side menu instead of
            // leaving.
            if (view3 != null && !view3.hasFocus()) {
                epgFragment.focusSideMenu(true);
                return;
            }
        }
        if (isEnabled()) {
            // Disabling first stops the dispatcher from calling this callback again, and
            // re-enabling keeps it active for later presses.
            setEnabled(false);
            epgFragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
            setEnabled(true);
        }
    }
}
