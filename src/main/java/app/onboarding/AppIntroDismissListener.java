/*
 * Dismiss handler for an onboarding dialog that always lets the activity react to the dismissal
 * first, then optionally reopens the connection menu.
 */
package app.onboarding;

import android.content.DialogInterface;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;

public final class AppIntroDismissListener implements DialogInterface.OnDismissListener {
    public final AppIntroActivity activity;
    public final boolean openMenu;

    public AppIntroDismissListener(AppIntroActivity activity, boolean openMenu) {
        this.activity = activity;
        this.openMenu = openMenu;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        final AppIntroActivity activity = this.activity;
        activity.onDialogDismissed();
        // The menu reopens only when requested and its fragment already exists, so a dismissal
        // before the fragment is set does nothing more.
        if (openMenu && activity.connectionMenuFragment != null) {
            activity.showConnectionMenu();
        }
    }
}
