/*
 * Restarts the video player's auto-hide timer when a dialog closes. Every mode runs the same
 * steps: if the activity is not finishing it calls scheduleAutoHide, and any exception from that
 * call is swallowed so a dialog closing during teardown does not crash the player screen.
 */
package app.ui;

import android.content.DialogInterface;

import com.albevo.wave_iptv.VideoPlayerActivity;

public final class VideoPlayerDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final VideoPlayerActivity activity;
    public VideoPlayerDismissListener(VideoPlayerActivity activity, int mode) {
        this.mode = mode;
this.activity = activity;
    }

    @Override
public final void onDismiss(DialogInterface dialog) {
        switch(this.mode) {
            case 0: {
                try {
                                    // Skipping a finishing activity avoids scheduling hide work
                                    // for a screen that is going away.
                                    if (!activity.isFinishing()) {
                                        activity.scheduleAutoHide();
                                    }
                                } catch(Exception ignored) {}
                return;
            }
            case 1: {
                try {
                                    if (!activity.isFinishing()) {
                                        activity.scheduleAutoHide();
                                    }
                                } catch(Exception ignored) {}
                return;
            }
            case 2: {
                try {
                                    if (!activity.isFinishing()) {
                                        activity.scheduleAutoHide();
                                    }
                                } catch(Exception ignored) {}
                return;
            }
            // The mode value does not change the result: this branch and the default do the same
            // as cases 0 to 2, so any new mode value behaves identically.
            case 3:
                try {
                    if(!this.activity.isFinishing()) {
                                        this.activity.scheduleAutoHide();
                                    }
                                }
                                catch(Exception ignored) {}
                return;
            default: {
                try {
                                    if (!activity.isFinishing()) {
                                        activity.scheduleAutoHide();
                                    }
                                } catch(Exception ignored) {}
                return;
            }
        }
    }
}
