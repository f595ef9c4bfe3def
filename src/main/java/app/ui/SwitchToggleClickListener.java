package app.ui;

import android.view.View;
import android.widget.CompoundButton;

/**
 * A row of the live player's advanced options: a click anywhere on the row flips its switch, and
 * the switch's own change listener saves the option. row is the option's place in the dialog
 * (0 tunneling ... 9 auto resolution).
 */
public final class SwitchToggleClickListener implements View.OnClickListener {
    public final CompoundButton target;
    public final int row;

    public SwitchToggleClickListener(CompoundButton target, int row) {
        this.target = target;
        this.row = row;
    }

    @Override
    public void onClick(View view) {
        target.toggle();
    }
}
