/*
 * Applies one of four UI updates to an AppVersionFragment when run, picked by the kind fixed at
 * construction. Kinds 0 and 2 put the version-error string into the version text and, if the
 * fragment still has a context, also show it as a short toast. Kind 1 ends an update: it clears
 * isUpdating, re-enables the update button and resets progress. Any other kind re-enables the
 * check button. It changes views directly, so it has to run on the main thread.
 */
package app.ui;

import android.widget.Toast;

import com.myapp.wave.R;
import com.albevo.wave_iptv.AppVersionFragment;

public final class AppVersionUpdater implements Runnable {
    public final int kind;
    public final AppVersionFragment fragment;

    public AppVersionUpdater(AppVersionFragment appVersionFragment, int kind) {
        this.kind = kind;
        this.fragment = appVersionFragment;
    }

    public final void run() {
        switch (this.kind) {
            case 0: {
                AppVersionFragment appVersionFragment = this.fragment;
                appVersionFragment.versionText.setText(R.string.app_version_error);
                // getContext() is null once the fragment is detached; the text is still set but
                // the toast is skipped.
                if (appVersionFragment.getContext() != null) {
                    Toast.makeText(appVersionFragment.getContext(), R.string.app_version_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            }
            case 1: {
                AppVersionFragment appVersionFragment = this.fragment;
                appVersionFragment.isUpdating = false;
                appVersionFragment.updateButton.setEnabled(true);
                appVersionFragment.setProgressState(0, false, false);
                return;
            }
            case 2: {
                AppVersionFragment appVersionFragment = this.fragment;
                appVersionFragment.versionText.setText(R.string.app_version_error);
                if (appVersionFragment.getContext() != null) {
                    Toast.makeText(appVersionFragment.getContext(), R.string.app_version_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            }
            default: {
                AppVersionFragment appVersionFragment = this.fragment;
                appVersionFragment.checkButton.setEnabled(true);
                // Progress is reset only when no update is running, so a check that finishes
                // mid-update leaves the update's progress display alone.
                if (!appVersionFragment.isUpdating) {
                    appVersionFragment.setProgressState(0, false, false);
                    return;
                }
                return;
            }
        }
    }
}
