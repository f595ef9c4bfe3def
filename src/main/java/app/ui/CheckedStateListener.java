/*
 * Writes a switch's checked state to shared preferences each time it flips, through the target
 * given at construction.
 */
package app.ui;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

/** Kind 2: the "exit without confirmation" switch saves its state. */
public final class CheckedStateListener implements CompoundButton.OnCheckedChangeListener {
    public final Object target;
    public final int kind;

    public CheckedStateListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    /**
     * target is cast to SharedPreferences whatever kind is; apply() writes without blocking.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        ((SharedPreferences) target).edit().putBoolean("exit_without_confirmation", checked).apply();
    }
}
