/*
 * Animates a TextView by moving a single highlighted character through its text. On each tick, one
 * character gets highlightColor and the rest get normalColor, and the runnable reposts itself
 * every interval milliseconds on the main-thread handler. The loop starts when the view is
 * attached and stops when it is detached. It also stops by itself after maxLoops full passes.
 */
package com.renvavo.w.a.v.e.shimmer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class FlickerTextView extends TextView {

    /**
     * The position of the highlighted character, and the number of completed passes over the text.
     */
    private int index = 0;
    private int loopCount = 0;
    /**
     * At 50 ms per tick, 20 characters take one second per pass, so the ten passes last about ten
     * seconds.
     */
    private int maxLoops = 10;
    private long interval = 50;

    private int highlightColor = Color.WHITE;
    private int normalColor = Color.GRAY;

    private boolean running = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    public FlickerTextView(Context context) {
        super(context);
    }

    public FlickerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlickerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startLoop();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopLoop();
    }

    public void startLoop() {
        // This guard stops a second runnable being posted, which would double the speed.
        if (running) return;
        running = true;
        loopCount = 0;
        index = 0;

        handler.post(loopRunnable);
    }

    public void stopLoop() {
        running = false;
        handler.removeCallbacks(loopRunnable);
    }

    private final Runnable loopRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick that runs after stopLoop ends here without posting again.
            if (!running) return;

            CharSequence text = getText();
            // Empty text keeps polling at the same rate until something is shown.
            if (text == null || text.length() == 0) {
                handler.postDelayed(this, interval);
                return;
            }
            // The text may have shrunk since the last tick, so an index past the end wraps to the
            // first character.
            if (index >= text.length()) index = 0;

            SpannableString sp = new SpannableString(text);
            sp.setSpan(new ForegroundColorSpan(normalColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new ForegroundColorSpan(highlightColor), index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            setText(sp, BufferType.SPANNABLE);

            index++;

            // After the last character the sweep wraps to the start and counts one pass.
            if (index >= text.length()) {
                index = 0;
                loopCount++;

                if (loopCount >= maxLoops) {
                    stopLoop();
                    return;
                }
            }

            handler.postDelayed(this, interval);
        }
    };
}
