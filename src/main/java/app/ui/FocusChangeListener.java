/*
 * Handles focus for the player controls of VideoPlayerActivity. It acts only when a view gains
 * focus and ignores focus loss. Kind 0 shows the restart-playback hint, and kind 1 shows a toast
 * about toggling autostart. Every other kind calls scheduleAutoHide each time its control gains
 * focus.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import com.myapp.wave.R;
import com.albevo.wave_iptv.VideoPlayerActivity;

public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final int kind;
    public final VideoPlayerActivity activity;

    public FocusChangeListener(VideoPlayerActivity videoPlayerActivity, int i) {
        this.kind = i;
        this.activity = videoPlayerActivity;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        VideoPlayerActivity videoPlayerActivity = this.activity;
        switch (this.kind) {
            case 0:
                if (z) {
                    // Runs only on gaining focus. The resource passed is the
                    // restart-from-the-beginning hint string.
                    androidx.media3.transformer.i_2.s(videoPlayerActivity, R.string.toast_recommencer_la_lecture_depuis, videoPlayerActivity, 0);
                    break;
                }
                break;
            case 1:
                if (z) {
                    // The message is the opposite of the current autoStart state: when autostart
                    // is on, the toast offers to disable it, and vice versa. Duration 0 is
                    // Toast.LENGTH_SHORT.
                    Toast.makeText(videoPlayerActivity,
                            videoPlayerActivity.autoStart ? videoPlayerActivity.getString(R.string.toast_desactiver_lecture_automatique)
                            : videoPlayerActivity.getString(R.string.toast_activer_lecture_automatique), 0).show();
                    break;
                }
                break;
            // Kinds 2 through 8 and the default branch behave identically. Any new kind number
            // therefore falls into scheduleAutoHide unless it gets its own case.
            case 2:
                if (z) {
                    videoPlayerActivity.scheduleAutoHide();
                    break;
                }
                break;
            case 3:
                if (z) {
                    videoPlayerActivity.scheduleAutoHide();
                    break;
                }
                break;
            case 4:
                if (z) {
                    videoPlayerActivity.scheduleAutoHide();
                    break;
                }
                break;
            case 5:
                if (z) {
                    videoPlayerActivity.scheduleAutoHide();
                    break;
                }
                break;
            case 6:
                if (z) {
                    videoPlayerActivity.scheduleAutoHide();
                    break;
                }
                break;
            case 7:
                if (z) {
                    videoPlayerActivity.scheduleAutoHide();
                    break;
                }
                break;
            case 8:
                if (z) {
                    videoPlayerActivity.scheduleAutoHide();
                    break;
                }
                break;
            default:
                if (z) {
                    videoPlayerActivity.scheduleAutoHide();
                    break;
                }
                break;
        }
    }
}
