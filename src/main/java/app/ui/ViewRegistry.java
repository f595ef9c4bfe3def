/*
 * Keeps the views of one EPG action row keyed by KeyCode, together with its container, empty label
 * and an optional explicitly focused view. It answers which view should take focus.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.EnumMap;

import keymap.EpgAction;
import keymap.KeyCode;

public final class ViewRegistry {
    public final EpgAction owner;
    public final TextView emptyLabel;
    /**
     * EnumMap holds one view per KeyCode; putting a view for the same key again replaces the old
     * one.
     */
    public final EnumMap<KeyCode, View> viewsByType = new EnumMap<>(KeyCode.class);
    public final LinearLayout container;
    public boolean attached;
    public View explicitFocus;

    public ViewRegistry(EpgAction viewOwner, TextView textView, LinearLayout linearLayout) {
        this.owner = viewOwner;
        this.emptyLabel = textView;
        this.container = linearLayout;
        this.attached = false;
    }

    /**
     * Explicit focus wins; otherwise the first registered view in KeyCode declaration order is
     * returned, or null when none is registered.
     */
    public final View getFocusedView() {
        View view = this.explicitFocus;
        if (view != null) {
            return view;
        }
        for (KeyCode viewType : KeyCode.values()) {
            View view2 = (View) this.viewsByType.get(viewType);
            if (view2 != null) {
                return view2;
            }
        }
        return null;
    }
}
