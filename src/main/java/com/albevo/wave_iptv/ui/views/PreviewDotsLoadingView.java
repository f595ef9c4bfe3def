/*
 * Draws DOTS evenly spaced circles and advances which one is fully opaque every FRAME_MS by
 * reposting the frame Runnable on the view's own message queue. startDotsAnimation arms the loop,
 * and stopDotsAnimation, a non-visible setVisibility or detaching from the window clears the flag
 * and the pending callback, which ends it.
 */
package com.albevo.wave_iptv.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The players' loading indicator: three dots in a row, one after the other drawn brighter, while
 * the stream buffers. The players show it, call startDotsAnimation(), and hide it when ready.
 */
public class PreviewDotsLoadingView extends View {
    public static final int DOTS = 3;
    public static final long FRAME_MS = 300L;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int activeDot;
    public boolean animating;
    public final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // Keeps a frame from reposting itself once animating is false.
            if (!animating) return;
            // Cycles 0, 1, 2, 0 for DOTS = 3.
            activeDot = (activeDot + 1) % DOTS;
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public PreviewDotsLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
    }

    public void startDotsAnimation() {
        // Removing first keeps repeated starts from queueing parallel loops that would advance the
        // dot faster.
        removeCallbacks(frame);
        animating = true;
        postDelayed(frame, FRAME_MS);
    }

    public void stopDotsAnimation() {
        animating = false;
        removeCallbacks(frame);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE) stopDotsAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopDotsAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is the smaller of half the height and a third of each slot's width; a 90x20
        // view gives min(10, 10) = 10, and gap 30 centres the dots at 15, 45 and 75.
        float radius = Math.min(getHeight() / 2f, getWidth() / (DOTS * 3f));
        float gap = getWidth() / (float) DOTS;
        for (int i = 0; i < DOTS; i++) {
            // Only activeDot is drawn opaque; the others use alpha 90 of 255.
            paint.setAlpha(i == activeDot ? 255 : 90);
            canvas.drawCircle(gap * i + gap / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
