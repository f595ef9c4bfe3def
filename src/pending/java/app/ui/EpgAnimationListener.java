/*
 * Listens to show and hide animations of an EpgFragment overlay; which constructor is used fixes
 * the kind. Kind 1 works at animation start: when showing, it makes the overlay visible and puts
 * the overlay and guide views on hardware layers. Kind 0 works at the end and returns both views
 * to no layer. It then hides the overlay when hiding, or, when showing on an attached fragment,
 * posts an EPG update and schedules a delayed focus task.
 */
package app.ui;

import android.animation.Animator;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.albevo.wave_iptv.EpgFragment;

public final class EpgAnimationListener implements Animator.AnimatorListener {
    public final int kind;
    public final EpgFragment fragment;
    public final boolean visible;

    /**
     * Arguments in the order fragment, flag give kind 0, which acts at the end. The order flag,
     * fragment gives kind 1, which acts at the start.
     */
    public EpgAnimationListener(EpgFragment epgFragment, boolean z) {
        this.kind = 0;
        this.fragment = epgFragment;
        this.visible = z;
    }

    public EpgAnimationListener(boolean z, EpgFragment epgFragment) {
        this.kind = 1;
        this.visible = z;
        this.fragment = epgFragment;
    }

    @Override // android.animation.Animator.AnimatorListener
    public final void onAnimationCancel(Animator animator) {
    }

    @Override // android.animation.Animator.AnimatorListener
    public final void onAnimationEnd(Animator animator) {
        switch (this.kind) {
            case 0:
                EpgFragment epgFragment = this.fragment;
                try {
                    View view = epgFragment.overlayView;
                    if (view != null) {
                        // Layer type 0 is View.LAYER_TYPE_NONE. It releases the
                        // LAYER_TYPE_HARDWARE (2) layer that the start handler sets.
                        view.setLayerType(0, null);
                    }
                    epgFragment.getGuideView().setLayerType(0, null);
                    if (!this.visible) {
                        View view2 = epgFragment.overlayView;
                        if (view2 != null) {
                            view2.setVisibility(8);
                        }
                    } else if (epgFragment.isAdded() && !epgFragment.isDetached()) {
                        View view3 = epgFragment.getView();
                        if (view3 != null) {
                            view3.post(new EpgUpdateRunnable(0, epgFragment));
                        }
                        // Any earlier pending focus task is cancelled before the new one is stored
                        // and posted 300 ms later, so only the newest task from this listener
                        // stays queued.
                        Runnable runnable = epgFragment.pendingFocusRunnable;
                        Handler handler = epgFragment.mainHandler;
                        if (runnable != null) {
                            handler.removeCallbacks(runnable);
                        }
                        epgFragment.pendingFocusRunnable = new EpgUpdateRunnable(2, epgFragment);
                        handler.postDelayed(epgFragment.pendingFocusRunnable, 300L);
                    }
                    return;
                } catch (Exception e) {
                    Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur lors de la fin de l'animation", e);
                    return;
                }
            default:
                return;
        }
    }

    @Override // android.animation.Animator.AnimatorListener
    public final void onAnimationRepeat(Animator animator) {
    }

    @Override // android.animation.Animator.AnimatorListener
    public final void onAnimationStart(Animator animator) {
        // Kind 0 does nothing at start; kind 1 continues to the visibility check below.
        switch (this.kind) {
            case 0:
                return;
            default:
                break;
        }
        if (this.visible) {
            try {
                EpgFragment epgFragment = this.fragment;
                View view = epgFragment.overlayView;
                if (view != null) {
                    view.setVisibility(0);
                }
                View view2 = epgFragment.overlayView;
                if (view2 != null) {
                    view2.setLayerType(2, null);
                }
                epgFragment.getGuideView().setLayerType(2, null);
            } catch (Exception e) {
                Log.e("com.albevo.wave_iptv.EpgFragment", "Erreur lors du démarrage de l'animation", e);
            }
        }
    }

    private final void cancelAnimation(Animator animator) {
    }

    private final void finishAnimation(Animator animator) {
    }

    private final void pauseAnimation(Animator animator) {
    }

    private final void resumeAnimation(Animator animator) {
    }

    private final void reverseAnimation(Animator animator) {
    }

    private final void startAnimation(Animator animator) {
    }
}
