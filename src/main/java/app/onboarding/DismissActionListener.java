/*
 * Dismiss handler for onboarding dialogs: kind 0 reopens the connection menu, kind 1 drops the
 * activity's reference to its current dialog, and other kinds make the whole content view
 * focusable again.
 */
package app.onboarding;

import android.content.DialogInterface;
import android.view.View;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;

public final class DismissActionListener implements DialogInterface.OnDismissListener {
    public final AppIntroActivity activity;
    public final int kind;

    public DismissActionListener(AppIntroActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        final AppIntroActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.showConnectionMenu();
                return;
            case 1:
                // Only the reference is cleared; the dialog is already dismissed when this runs.
                activity.currentDialog = null;
                return;
            default:
                View findViewById = activity.findViewById(android.R.id.content);
                if (findViewById != null) {
                    AppIntroActivity.setFocusableRecursively(findViewById, true);
                }
        }
    }
}
