/*
 * Toggles a collapsible panel on click. A visible panel is hidden and its arrow turned back to 0
 * degrees; any other state shows the panel and turns the arrow to 180 degrees. Every mode value
 * runs identical code, so the mode passed to the constructor does not change the behavior.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

public final class ExpandToggleListener implements View.OnClickListener {
    public final int mode;
    public final LinearLayout panel;
    public final View arrow;

    /**
     * Note the argument order: panel, arrow, then mode.
     */
    public ExpandToggleListener(LinearLayout linearLayout, View view, int i) {
        this.mode = i;
        panel = linearLayout;
        arrow = view;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                View expandedMenu = panel;
                // getVisibility() returns View.VISIBLE, which is 0, only for a shown panel. Both
                // INVISIBLE and GONE fall to the else branch and expand the panel.
                int i = expandedMenu.getVisibility();
                View menuArrow = arrow;
                if (i == 0) {
                    expandedMenu.setVisibility(View.GONE);
                    // The rotation is set absolutely rather than added, so repeated clicks
                    // alternate between 0 and 180 degrees and never drift.
                    menuArrow.setRotation(0.0f);
                    return;
                } else {
                    expandedMenu.setVisibility(View.VISIBLE);
                    menuArrow.setRotation(180.0f);
                    return;
                }
            case 1:
                expandedMenu = panel;
                i = expandedMenu.getVisibility();
                menuArrow = arrow;
                if (i == 0) {
                    expandedMenu.setVisibility(View.GONE);
                    menuArrow.setRotation(0.0f);
                    return;
                } else {
                    expandedMenu.setVisibility(View.VISIBLE);
                    menuArrow.setRotation(180.0f);
                    return;
                }
            case 2:
                expandedMenu = panel;
                i = expandedMenu.getVisibility();
                menuArrow = arrow;
                if (i == 0) {
                    expandedMenu.setVisibility(View.GONE);
                    menuArrow.setRotation(0.0f);
                    return;
                } else {
                    expandedMenu.setVisibility(View.VISIBLE);
                    menuArrow.setRotation(180.0f);
                    return;
                }
            case 3:
                expandedMenu = panel;
                i = expandedMenu.getVisibility();
                menuArrow = arrow;
                if (i == 0) {
                    expandedMenu.setVisibility(View.GONE);
                    menuArrow.setRotation(0.0f);
                    return;
                } else {
                    expandedMenu.setVisibility(View.VISIBLE);
                    menuArrow.setRotation(180.0f);
                    return;
                }
            default:
                expandedMenu = panel;
                i = expandedMenu.getVisibility();
                menuArrow = arrow;
                if (i == 0) {
                    expandedMenu.setVisibility(View.GONE);
                    menuArrow.setRotation(0.0f);
                    return;
                } else {
                    expandedMenu.setVisibility(View.VISIBLE);
                    menuArrow.setRotation(180.0f);
                    return;
                }
        }
    }
}
