/*
 * Animation listener that keeps VideoPlayerActivity's view visibility and flags in step with show
 * and hide animations. Modes 0 to 2 drive filmInfoPanel: mode 0 makes it visible when the
 * animation starts and sets controlsVisible3 when it ends, while modes 1 and 2 hide it at the end
 * and clear the flag. Mode 3 and the default do the same for focusedView and isOverlayShown. Mode
 * 3 also posts a UiTaskRunnable 150 ms after its animation ends.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

import com.albevo.wave_iptv.VideoPlayerActivity;

public final class VisibilityAnimationListener implements Animation.AnimationListener {

    /**
     * Any value other than 0 to 3 takes the default branches.
     */
    public final int mode;

    public final VideoPlayerActivity activity;

    public VisibilityAnimationListener(VideoPlayerActivity videoPlayerActivity, int mode) {
        this.mode = mode;
        this.activity = videoPlayerActivity;
    }

    private final void onShowRepeat(Animation animation) {
    }

    private final void onHideStart(Animation animation) {
    }

    private final void onHideRepeat(Animation animation) {
    }

    private final void onSafeHideStart(Animation animation) {
    }

    private final void onSafeHideRepeat(Animation animation) {
    }

    private final void onOverlayShowRepeat(Animation animation) {
    }

    private final void onOverlayHideStart(Animation animation) {
    }

    private final void onOverlayHideRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        switch (this.mode) {
            case 0: {
                VideoPlayerActivity videoPlayerActivity = this.activity;
                // The flag becomes true only after the show animation has finished, not when it
                // starts.
                videoPlayerActivity.controlsVisible3 = true;
                return;
            }
            case 1: {
                VideoPlayerActivity videoPlayerActivity = this.activity;
                // The panel is set to GONE at the end, so the hide animation runs on a panel that
                // is still visible.
                videoPlayerActivity.filmInfoPanel.setVisibility(View.GONE);
                videoPlayerActivity.controlsVisible3 = false;
                return;
            }
            case 2: {
                VideoPlayerActivity videoPlayerActivity = this.activity;
                View view = videoPlayerActivity.filmInfoPanel;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                videoPlayerActivity.controlsVisible3 = false;
                return;
            }
            case 3: {
                VideoPlayerActivity videoPlayerActivity = this.activity;
                videoPlayerActivity.isOverlayShown = true;
                // Posted on the activity's handler with this listener and code 13.
                videoPlayerActivity.handler.postDelayed(new UiTaskRunnable(this, 13), 150L);
                return;
            }
            default: {
                VideoPlayerActivity videoPlayerActivity = this.activity;
                View view = videoPlayerActivity.focusedView;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                videoPlayerActivity.isOverlayShown = false;
                return;
            }
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
        // Every mode ignores animation repeats.
        switch (this.mode) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            default:
                break;
        }
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        switch (this.mode) {
            case 0: {
                // Made visible at the start so the show animation is actually seen.
                View view = this.activity.filmInfoPanel;
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                return;
            }
            case 1:
            case 2:
                break;
            case 3: {
                View view = this.activity.focusedView;
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                break;
            }
            default:
                return;
        }
    }
}
