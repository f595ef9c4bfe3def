/*
 * Aligns movingView with sourceView once, after the next layout of the view it is registered on.
 * It unregisters itself, then offsets movingView by the vertical screen distance from anchorView
 * to sourceView, minus movingView's own top.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import kotlin.ranges.RangesKt;

public final class PositionAlignListener implements View.OnLayoutChangeListener {
    public final View anchorView;
    public final View sourceView;
    public final TextView movingView;

    public PositionAlignListener(View view, View view2, TextView textView) {
        this.anchorView = view;
        this.sourceView = view2;
        this.movingView = textView;
    }

    @Override
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        // Removing itself first makes the adjustment run once per registration.
        view.removeOnLayoutChangeListener(this);
        int[] iArr = new int[2];
        this.anchorView.getLocationOnScreen(iArr);
        int[] iArr2 = new int[2];
        this.sourceView.getLocationOnScreen(iArr2);
        // Moves the view vertically so it lines up with the source view's screen position
        float translationY = RangesKt.a((iArr2[1] - iArr[1]) - this.movingView.getTop());
        this.movingView.setTranslationY(translationY);
    }
}
