/*
 * Restores focus when a popup is dismissed, with switching_field choosing the target type: 0 is an
 * EpgFragment, 1 a FilmItemHolder, 2 an ItemListAdapter, and any other value a Function0 to
 * invoke. Each of the first three asks its saved lastFocusedView for focus if one exists.
 */
package app.ui;

import android.view.View;
import android.widget.PopupWindow;

import com.albevo.wave_iptv.EpgFragment;

import app.lists.ItemListAdapter;

import kotlin.jvm.functions.Function0;

public final class FocusRestoreListener implements PopupWindow.OnDismissListener {
    public final int switching_field;
    public final Object target;

    public FocusRestoreListener(Object obj, int i) {
        this.switching_field = i;
        this.target = obj;
    }

    @Override
    public final void onDismiss() {
        switch (this.switching_field) {
            case 0:
            View view = ((EpgFragment) this.target).lastFocusedView;
            if (view != null) {
                view.requestFocus();
            }
            // The EPG case also clears the popup and the saved view, so a later dismissal does not
            // refocus a stale view.
            EpgFragment epgFragment = (EpgFragment) this.target;
            epgFragment.activePopup = null;
            epgFragment.lastFocusedView = null;
            break;
            case 1:
            View view2 = ((FilmItemHolder) this.target).lastFocusedView;
            if (view2 != null) {
                view2.requestFocus();
            }
            break;
            case 2:
            View view3 = ((ItemListAdapter) this.target).lastFocusedView;
            if (view3 != null) {
                view3.requestFocus();
            }
            break;
            default:
            Function0 function0 = (Function0) this.target;
            // A null callback is allowed and simply skipped.
            if (function0 != null) {
                function0.invoke();
            }
            break;
        }
    }
}
