package com.albevo.wave_iptv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.OverScroller;
import android.widget.ScrollView;

/**
 * The film info panel's synopsis box: when the text is taller than the box it scrolls slowly down,
 * pauses at the bottom, jumps back to the top and starts again. The player toggles it with OK
 * (isPaused), and stops or resets it when the panel closes or reopens.
 */
public class SynopsisAutoScrollView extends ScrollView {
    /** Pixels moved per tick, and the tick and pause lengths in ms. */
    public static final int STEP_PX = 1, TICK_MS = 40, START_DELAY_MS = 3000, BOTTOM_PAUSE_MS = 3000;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final OverScroller scroller;
    public boolean isPaused;
    public boolean isScrollable;
    public boolean hasReachedEnd;
    public final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPaused || !isScrollable) return;
            if (hasReachedEnd) {
                // End of the bottom pause: back to the top at once, then scroll again.
                hasReachedEnd = false;
                scrollTo(0, 0);
                handler.postDelayed(this, START_DELAY_MS);
                return;
            }
            int max = maxScroll();
            if (getScrollY() >= max) {
                hasReachedEnd = true;
                handler.postDelayed(this, BOTTOM_PAUSE_MS);
                return;
            }
            scrollTo(0, Math.min(max, getScrollY() + STEP_PX));
            handler.postDelayed(this, TICK_MS);
        }
    };

    public SynopsisAutoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        setVerticalScrollBarEnabled(false);
    }

    private int maxScroll() {
        if (getChildCount() == 0) return 0;
        return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        boolean scrollable = maxScroll() > 0;
        if (scrollable && !isScrollable && !isPaused) {
            handler.removeCallbacks(scrollRunnable);
            handler.postDelayed(scrollRunnable, START_DELAY_MS);
        }
        isScrollable = scrollable;
    }

    /** Stops scrolling; the position stays where it is. */
    public void stopAutoScroll() {
        handler.removeCallbacks(scrollRunnable);
        if (!scroller.isFinished()) scroller.abortAnimation();
    }

    /** Back to the top, running again after the start delay when the text overflows. */
    public void reset() {
        stopAutoScroll();
        isPaused = false;
        hasReachedEnd = false;
        scrollTo(0, 0);
        if (isScrollable) handler.postDelayed(scrollRunnable, START_DELAY_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoScroll();
    }
}
