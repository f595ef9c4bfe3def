package app.ui;

import android.view.ViewTreeObserver;

import com.albevo.wave_iptv.SynopsisAutoScrollView;

/**
 * One layout pass after the info panel opens (kind 3): the synopsis box now knows whether its text
 * overflows, so its auto-scroll is restarted from the top; the listener then removes itself.
 */
public final class GlobalLayoutCallback implements ViewTreeObserver.OnGlobalLayoutListener {
    public final SynopsisAutoScrollView view;
    public final int kind;

    public GlobalLayoutCallback(SynopsisAutoScrollView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void onGlobalLayout() {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        view.reset();
    }
}
