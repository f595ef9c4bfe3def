package common;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Second half of a card flip: the first view has turned edge-on (90°), so it is hidden and the second
 * view turns in from -90° to face the user. Kind 0 also fades the second view in (the logo-to-QR flip).
 */
public final class AnimationEndAction implements Runnable {
    public final View fromView;
    public final View toView;
    public final int kind;

    public AnimationEndAction(View fromView, View toView, int kind) {
        this.fromView = fromView;
        this.toView = toView;
        this.kind = kind;
    }

    @Override
    public void run() {
        fromView.setVisibility(View.INVISIBLE);
        fromView.setRotationY(0f);
        toView.setVisibility(View.VISIBLE);
        toView.setRotationY(-90f);
        if (kind == 0) {
            toView.setAlpha(1f);
        }
        toView.animate().rotationY(0f).setDuration(300).withLayer()
                .setInterpolator(new AccelerateDecelerateInterpolator()).start();
    }
}
