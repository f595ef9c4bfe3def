package app.ui;

import android.view.KeyEvent;
import android.view.View;

import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * D-pad keys of the VOD player's views, by kind: 0 the time bar (each press keeps the controls up
 * while it seeks), 1 the related-episodes list (LEFT or BACK closes it), 2 the player view (OK,
 * Enter or DOWN shows the controls when they are hidden).
 */
public final class KeyListener implements View.OnKeyListener {
    public final VideoPlayerActivity activity;
    public final int kind;

    public KeyListener(VideoPlayerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        VideoPlayerActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.scheduleAutoHide();
                return false;
            case 1:
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK) {
                    activity.hideRelatedContentPanel();
                    return true;
                }
                return false;
            default:
                if (!activity.controlsVisible && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                    activity.showControls();
                    return true;
                }
                return false;
        }
    }
}
