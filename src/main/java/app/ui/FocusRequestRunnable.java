/*
 * Requests focus on a single Button later, with the kind choosing which checks run before
 * requestFocus. Kind 0 and the default request focus unconditionally. Kinds 1 to 6 skip a button
 * that already has focus or is not visible, and kinds 3 and 4 add one more device condition.
 */
package app.ui;

import android.widget.Button;

import app.iptv.util.IptvUtils;

public final class FocusRequestRunnable implements Runnable {
    public final int kind;
    public final Button button;

    public FocusRequestRunnable(Button button, int i) {
        this.kind = i;
        this.button = button;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.button.requestFocus();
                return;
            case 1:
                Button button = this.button;
                // Visibility 0 is View.VISIBLE, so INVISIBLE or GONE buttons are skipped. A button
                // that already has focus is not asked again.
                if (button.hasFocus() || button.getVisibility() != 0) {
                    return;
                }
                button.requestFocus();
                return;
            case 2:
                Button button2 = this.button;
                if (!button2.hasFocus() && button2.getVisibility() == 0) {
                    button2.requestFocus();
                    return;
                }
                return;
            case 3:
                Button button3 = this.button;
                // Kinds 3 and 4 also require a TV device; elsewhere they do nothing.
                if (button3.hasFocus() || !IptvUtils.isTvDevice(button3.getContext()) || button3.getVisibility() != 0) {
                    return;
                }
                button3.requestFocus();
                return;
            case 4:
                Button button4 = this.button;
                if (button4.hasFocus() || !IptvUtils.isTvDevice(button4.getContext()) || button4.getVisibility() != 0) {
                    return;
                }
                button4.requestFocus();
                return;
            case 5:
                Button button5 = this.button;
                if (!button5.hasFocus() && button5.getVisibility() == 0) {
                    button5.requestFocus();
                    return;
                }
                return;
            case 6:
                Button button6 = this.button;
                if (!button6.hasFocus() && button6.getVisibility() == 0) {
                    button6.requestFocus();
                    return;
                }
                return;
            // The default matches kind 0: focus is requested even when the button is hidden or
            // already focused.
            default:
                this.button.requestFocus();
                return;
        }
    }
}
