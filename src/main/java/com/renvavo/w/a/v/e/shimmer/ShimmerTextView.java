/*
 * Draws single-line text with a gray-white-gray gradient shader and slides that gradient sideways
 * without end to give a shine. The gradient and its animator are created once, on the first size
 * change that reports a nonzero width. Detaching cancels the animator and records whether it was
 * running, and attaching restarts it only in that case.
 */
package com.renvavo.w.a.v.e.shimmer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

public class ShimmerTextView extends TextView {

    /**
     * The matrix is reused every frame to shift the gradient; translateX holds the current offset.
     */
    private Matrix gradientMatrix;
    private LinearGradient linearGradient;
    private ValueAnimator shimmerAnimator;
    private int viewWidth = 0;
    private float translateX = 0;
    private boolean resumeOnAttach = false;

    public ShimmerTextView(Context context) {
        super(context);
        init();
    }

    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShimmerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        gradientMatrix = new Matrix();
setSingleLine(true);
    }

    private void startShimmer() {
        // Start animation when size known
        shimmerAnimator = ValueAnimator.ofFloat(0, viewWidth * 2);
        // The offset runs from 0 to twice the width in 1.5 seconds, repeating. With a width of
        // 200, the gradient starts at -200..0, off the left edge, and its white peak crosses the
        // text at offset 300.
        shimmerAnimator.setDuration(1500);
        shimmerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        shimmerAnimator.addUpdateListener(animation -> {
            translateX = (float) animation.getAnimatedValue();
            gradientMatrix.setTranslate(translateX, 0f);
            // The shader reads the matrix only when it is set again, and invalidate makes the view
            // redraw with the new offset.
            linearGradient.setLocalMatrix(gradientMatrix);
            invalidate();
        });
        shimmerAnimator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first nonzero width builds the gradient; later resizes keep the original width
        // and band. A zero width is retried on the next size change.
        if (viewWidth == 0) {
            viewWidth = getMeasuredWidth();
            if (viewWidth > 0) {
                // CLAMP extends the gray edge colors beyond the band, so text outside it stays
                // gray.
                linearGradient = new LinearGradient(
                        -viewWidth, 0, 0, 0,
                        new int[]{
                                0xFFAAAAAA, // Gray color
                                0xFFFFFFFF, // White color for shimmer peak
                                0xFFAAAAAA  // Gray color
                        },
                        new float[]{
                                0, 0.5f, 1
                        },
                        Shader.TileMode.CLAMP
                );
                getPaint().setShader(linearGradient);
startShimmer();
}
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The animator restarts only if it was running when the view was detached.
        if (resumeOnAttach && shimmerAnimator != null) {
            resumeOnAttach = false;
            shimmerAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The running state is read before stopShimmer, because cancelling the animator clears it.
        resumeOnAttach = shimmerAnimator != null && shimmerAnimator.isStarted();
        stopShimmer();
        super.onDetachedFromWindow();
    }

    public void stopShimmer() {
        if (shimmerAnimator != null) {
            shimmerAnimator.cancel();
}
    }
}
