/*
 * Applies the single-choice state to the search screen's filter buttons and records the chosen
 * button in the activity. FilterClickListener calls accept before it changes the search filter.
 */
package ui;

import android.widget.Button;

import com.albevo.wave_iptv.GlobalSearchActivity;

import java.util.List;
import java.util.function.Consumer;

/** Kind 2: marks the chosen search filter button as selected, and only it. */
public final class FilterSelector implements Consumer<Button> {
    public final GlobalSearchActivity activity;
    public final List<Button> buttons;
    public final int kind;

    public FilterSelector(GlobalSearchActivity activity, List<Button> buttons, int kind) {
        this.activity = activity;
        this.buttons = buttons;
        this.kind = kind;
    }

    @Override
    public void accept(Button selected) {
        for (Button button : buttons) {
            // Both the selected and activated states are set on the chosen button and cleared on
            // every other one.
            button.setSelected(button == selected);
            button.setActivated(button == selected);
        }
        activity.selectedFilterButton = selected;
    }
}
