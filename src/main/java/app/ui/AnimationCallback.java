/*
 * Animation listener that, when an animation ends, casts its owner to GlobalSearchActivity,
 * removes the keywords list from the layout and has the activity recompute its grid span count;
 * start and repeat events do nothing in any mode.
 */
package app.ui;

import android.view.animation.Animation;

import com.albevo.wave_iptv.GlobalSearchActivity;

public final class AnimationCallback implements Animation.AnimationListener {
    public final int mode;
    public final Object owner;

    public AnimationCallback(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        switch (mode) {
            case 1: {
            }
            default: {
            }

        }
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        switch (mode) {
            default: {
                GlobalSearchActivity globalSearchActivity = (GlobalSearchActivity) owner;

                globalSearchActivity.keywordsList.setVisibility(android.view.View.GONE);

                // Called after the list is set to GONE, so the span count is worked out with the
                // list's space already freed.
                globalSearchActivity.updateGridSpanCount();
                break;
            }

        }
    }

}
