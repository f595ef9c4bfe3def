/*
 * Drives the TV player's panels from animation callbacks, with type choosing the panel. The types
 * show and hide the control bar, the channel list in guide mode and the channel history, end a
 * channel-change overlay and hide the controls overlay. Show types make their panel visible when
 * the animation starts and set a lock or mode flag when it ends. Hide types set the panel GONE and
 * clear the matching flag when they end.
 */
package app.ui;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

public final class TvAnimationListener implements Animation.AnimationListener {
    public final int type;
    public final VideoPlayerActivity_TV activity;

    public TvAnimationListener(VideoPlayerActivity_TV videoPlayerActivity_TV, int i) {
        this.type = i;
        this.activity = videoPlayerActivity_TV;
    }

    @Override // android.view.animation.Animation.AnimationListener
    public final void onAnimationEnd(Animation animation) {
        // Types 0/1, 0/4, 2/3 and 5/6 pair as show/hide. Type 4 hides the control bar like type 1
        // and also deselects the bar's programme title view.
        switch (this.type) {
            case 0:
                this.activity.controllerLocked = true;
                return;
            case 1:
                this.activity.controlBar.setVisibility(View.GONE);
                this.activity.controllerLocked = false;
                return;
            case 2:
                VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
                videoPlayerActivity_TV.inEpgMode = true;
                // Guide mode is set before refreshEpgState runs, and the grid step 15 is posted 50
                // ms later, only when the grid view exists.
                videoPlayerActivity_TV.refreshEpgState(true);
                View view = videoPlayerActivity_TV.channelGridView;
                if (view != null) {
                    view.postDelayed(new UiTaskRunnable(this, 15), 50L);
                    return;
                }
                return;
            case 3:
                this.activity.channelListView2.setVisibility(View.GONE);
                this.activity.inEpgMode = false;
                return;
            case 4:
                this.activity.controlBar.setVisibility(View.GONE);
                this.activity.controllerLocked = false;
                TextView textView = (TextView) this.activity.controlBar.findViewById(R.id.programTitle);
                if (textView != null) {
                    textView.setSelected(false);
                    return;
                }
                return;
            case 5:
                this.activity.controlsLocked2 = true;
                // The lock is set even when the list is empty. The delayed step 16 runs only when
                // the adapter exists and has at least one item.
                if (this.activity.historyRecyclerView.getAdapter() == null || this.activity.historyRecyclerView.getAdapter().getItemCount() <= 0) {
                    return;
                }
                // The Handler is bound to the looper of the thread that runs this callback, and
                // the step runs 100 ms later.
                new Handler().postDelayed(new UiTaskRunnable(this, 16), 100L);
                return;
            case 6:
                this.activity.channelHistoryLayout.setVisibility(View.GONE);
                this.activity.controlsLocked2 = false;
                return;
            case 7:
                View view2 = this.activity.overlayView;
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                View view3 = this.activity.playerView;
                if (view3 != null) {
                    view3.requestFocus();
                }
                // isChannelChanging is cleared only when this animation ends, after the overlay is
                // hidden and focus returns to the player view, and both views are null-checked.
                this.activity.isChannelChanging = false;
                return;
            default:
                View view4 = this.activity.controlsOverlay;
                if (view4 != null) {
                    view4.setVisibility(View.GONE);
                    return;
                }
                return;
        }
    }

    @Override // android.view.animation.Animation.AnimationListener
    public final void onAnimationRepeat(Animation animation) {
        // No type reacts to repeats.
        switch (this.type) {
            case 0:
            default:
                return;
            case 1:
                return;
        }
    }

    @Override // android.view.animation.Animation.AnimationListener
    public final void onAnimationStart(Animation animation) {
        // Only types 0, 2 and 5 make their panel visible when the animation starts; every other
        // type does nothing here.
        switch (this.type) {
            case 0:
                this.activity.controlBar.setVisibility(View.VISIBLE);
                return;
            case 1:
                return;
            case 2:
                this.activity.channelListView2.setVisibility(View.VISIBLE);
                return;
            case 5:
                this.activity.channelHistoryLayout.setVisibility(View.VISIBLE);
                return;
            case 3:
                return;
            default:
                return;
        }
    }
}
