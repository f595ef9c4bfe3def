/*
 * Handles the two buttons of an AlertDialog shown by M3ULoadingActivity. Variant 0 flags the
 * activity's load task as cancelled and closes the dialog. Any other variant closes the dialog
 * and, 300 ms later, runs M3ULoadingRunnable with action 7 on the activity's handler.
 */
package app.ui;

import androidx.appcompat.app.AlertDialog;

import android.view.View;

import com.albevo.wave_iptv.M3ULoadingActivity;

public final class LoadingDialogClickListener implements View.OnClickListener {
    public final int variant;
    public final M3ULoadingActivity activity;
    public final AlertDialog dialog;

    public LoadingDialogClickListener(M3ULoadingActivity m3ULoadingActivity, AlertDialog alertDialog, int i) {
        this.variant = i;
        this.activity = m3ULoadingActivity;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.variant) {
            case 0:
                M3ULoadingActivity m3ULoadingActivity = this.activity;
                AlertDialog contentTracker = this.dialog;
                PlaylistManager m3uLoadTask = m3ULoadingActivity.loadTask;
                if (m3uLoadTask != null) {
                    // Only a flag is set; this method neither waits for the task nor clears
                    // loadTask. If there is no task, the dialog is still dismissed.
                    m3uLoadTask.cancelled = true;
                }
                contentTracker.dismiss();
                return;
            default:
                M3ULoadingActivity m3ULoadingActivity2 = this.activity;
                this.dialog.dismiss();
                // Posted after the dismissal with a 300 ms delay, so the runnable starts after the
                // dialog has closed rather than from inside its click.
                m3ULoadingActivity2.handler.postDelayed(new M3ULoadingRunnable(m3ULoadingActivity2, 7), 300L);
                return;
        }
    }
}
