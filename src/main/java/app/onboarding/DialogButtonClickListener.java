/*
 * Click handler for a button inside an AlertDialog shown by AppIntroActivity; the kind chosen at
 * construction decides what follows. Every kind dismisses the dialog. Kinds 0 and 1 then open the
 * connection menu, kind 2 makes the screen focusable again, kind 3 also stops the running load
 * task, and other kinds move to the next onboarding screen.
 */
package app.onboarding;

import androidx.appcompat.app.AlertDialog;

import android.util.Log;
import android.view.View;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;

public final class DialogButtonClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final AppIntroActivity activity;
    public final int kind;

    public DialogButtonClickListener(AppIntroActivity activity, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        final AppIntroActivity activity = this.activity;
        switch (kind) {
            case 0:
                dialog.dismiss();
                activity.showConnectionMenu();
                return;
            case 1:
                dialog.dismiss();
                activity.showConnectionMenu();
                return;
            case 2:
                // The whole content tree is made focusable again before the dialog closes, so
                // focus has somewhere to return to.
                View findViewById = activity.findViewById(android.R.id.content);
                if (findViewById != null) {
                    AppIntroActivity.setFocusableRecursively(findViewById, true);
                }
                dialog.dismiss();
                return;
            case 3:
                AppIntroActivity appIntroActivity = activity;
                AlertDialog alertDialog2 = dialog;
                // The task is cancelled only if it exists and is not already cancelled.
                // cancelled is set only on that path, after cancel(true).
                if (appIntroActivity.loadTask != null && !appIntroActivity.loadTask.isCancelled()) {
                    Log.d("AppIntroActivity", "Stopping LoadM3UTask - user confirmed");
                    appIntroActivity.loadTask.cancel(true);
                    appIntroActivity.loadTask.cancelled = true;
                }
                // Focus is restored whether or not a task was cancelled.
                View findViewById2 = appIntroActivity.findViewById(android.R.id.content);
                if (findViewById2 != null) {
                    AppIntroActivity.setFocusableRecursively(findViewById2, true);
                }
                alertDialog2.dismiss();
                return;
            // Any kind other than 0 to 3 lands here.
            default:
                Log.d("AppIntroActivity", "Dialog OK button clicked - dismissing and navigating");
                dialog.dismiss();
                activity.navigateToNextScreen();
        }
    }
}
