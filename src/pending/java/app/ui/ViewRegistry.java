package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.EnumMap;

import viewtypes.ViewOwner;
import viewtypes.ViewType;

public final class ViewRegistry {
    public final ViewOwner owner;
    public final TextView emptyLabel;
    public final EnumMap viewsByType = new EnumMap(ViewType.class);
    public final LinearLayout container;
    public boolean attached;
    public View explicitFocus;

    public ViewRegistry(ViewOwner viewOwner, TextView textView, LinearLayout linearLayout) {
        this.owner = viewOwner;
        this.emptyLabel = textView;
        this.container = linearLayout;
        this.attached = false;
    }

    /**
     * An explicit focus wins. Otherwise it returns the first registered view in ViewType
     * declaration order, or null if none is registered.
     */
    public final View getFocusedView() {
        View view = this.explicitFocus;
        if (view != null) {
            return view;
        }
        for (ViewType viewType : ViewType.values()) {
            View view2 = (View) this.viewsByType.get(viewType);
            if (view2 != null) {
                return view2;
            }
        }
        return null;
    }
}
