/*
 * Shows a series summary capped at five lines. When the text is longer, it repeats the text five
 * times and scrolls it upward slowly after a delay. setText checks the line count after posting
 * and calls scheduleAutoScroll. That posts a ScrollActionRunnable after 5000 ms. startScrolling
 * drives a linear Scroller, and computeScroll applies its position on each frame. stopScrolling
 * cancels the runnables and the animation when the view leaves its window or the window is hidden.
 */
package com.albevo.wave_iptv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import common.ScrollActionRunnable;

public class SeriesSummaryScrollView extends AppCompatTextView {

    public final Scroller scroller;
    public int scrollRange;
    /**
     * At 9 px per second, the scroll duration grows in step with the text's height.
     */
    public final float scrollSpeed = 9f; // px/s
    public final int autoScrollDelay = 5000, resumeDelay = 4000;
    public ScrollActionRunnable scrollRunnable;
    public ScrollActionRunnable autoScrollRunnable;
    public boolean scrolling = false, autoScrollEnabled = true, autoScrollPending;
    public final int maxCollapsedLines = 5;
    
    // Champ pour stocker le texte complet
    public String fullText;

    public SeriesSummaryScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context, new LinearInterpolator());
        // At most five lines show at once; longer text is reached by scrolling rather than by
        // growing the view.
        setMaxLines(maxCollapsedLines);
        setVerticalFadingEdgeEnabled(true);

        post(new ScrollActionRunnable(this, 2));
        setPadding(getPaddingLeft(), 16, getPaddingRight(), getPaddingBottom());
    }


    @Override
    public final void computeScroll() {
        // Called while drawing. Each frame that the Scroller is still running moves the view and
        // asks for another frame, until the scroll ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    public final void stopScrolling() {
        scrolling = false;

        if (scrollRunnable != null) removeCallbacks(scrollRunnable);
        if (autoScrollRunnable != null) {
            removeCallbacks(autoScrollRunnable);
            autoScrollRunnable = null;
        }

        scroller.abortAnimation();
    }

    public final void scheduleAutoScroll() {
        // Text within five lines, or auto-scroll turned off, never schedules a scroll.
        if (getLineCount() <= maxCollapsedLines || !autoScrollEnabled) return;

        if (autoScrollRunnable != null) removeCallbacks(autoScrollRunnable);
        autoScrollPending = true;
        autoScrollRunnable = new ScrollActionRunnable(this, 0);
        postDelayed(autoScrollRunnable, autoScrollDelay);
    }

    public final void startScrolling() {
        if (!autoScrollEnabled || scrolling) return;

        scrolling = true;
        autoScrollPending = false;

        // Example: 50 lines at 40 px give a range of 2000 px; 2000 / 9 × 1000 gives a duration of
        // 222222 ms.
        scrollRange = getLineCount() * getLineHeight();
        int duration = (int) ((scrollRange / scrollSpeed) * 1000);

        scrollRunnable = new ScrollActionRunnable(this, 4);

        // The start is clamped to [0, scrollRange], so a scroll resumes from the current offset
        // and covers only the distance left.
        int start = Math.max(0, Math.min(getScrollY(), scrollRange));
        int dist = Math.max(0, scrollRange - start);

        scroller.startScroll(0, start, 0, dist, duration);
        invalidate();
        // The scroll runnable is posted to fire as the Scroller's duration ends.
        postDelayed(scrollRunnable, duration);
    }

    @Override public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopScrolling();
    }

    @Override public final void onWindowVisibilityChanged(int vis) {
        super.onWindowVisibilityChanged(vis);
        // When the window becomes visible again, a pending scroll gets a fresh 5000 ms delay.
        // Otherwise a mode-1 runnable is posted. Any other visibility stops everything.
        if (vis == VISIBLE) {
            if (autoScrollEnabled && getLineCount() > maxCollapsedLines) {
                if (autoScrollPending) scheduleAutoScroll();
                else post(new ScrollActionRunnable(this, 1));
            }
        } else stopScrolling();
    }

    @Override
    public final void setText(CharSequence text, TextView.BufferType type) {
        // Keeps the original text, so the repeat below never copies text that was already
        // repeated.
        fullText = text != null ? text.toString() : "";
        super.setText(text, type);
        // Posted so the line count is read after the new text has been laid out; before layout,
        // getLineCount returns 0.
        post(() -> {
            // Répète le texte cinq fois quand il dépasse les lignes visibles
            if (getLineCount() > maxCollapsedLines) {
                StringBuilder builder = new StringBuilder();
                // Five copies, each followed by a blank line.
                for (int i = 0; i < 5; i++) {
                    builder.append(fullText);
                    builder.append("\n\n");
                }
                // Calling super skips this override, so fullText keeps the single copy and no new
                // check is posted.
                super.setText(builder, type);
                if (autoScrollEnabled) {
                    scheduleAutoScroll();
                }
            }
        });
    }

}
