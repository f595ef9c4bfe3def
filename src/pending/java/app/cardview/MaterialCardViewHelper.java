/*
 * Keeps a MaterialCardView's background, foreground, ripple and checked-icon drawables in step
 * with its shape, padding and checked state. The constructor builds the background from style
 * attributes, applies an optional uniform corner size through setShapeAppearance and reads motion
 * timing from the theme. setShapeAppearance pushes one shape model to the background, content and
 * ripple-mask drawables so their outlines match. Corner offsets, derived from each corner's type
 * and size, feed the content padding, the inset wrappers around foreground and background, and the
 * checked layer's insets. updateForeground picks the ripple-and-icon layer for clickable cards and
 * the plain content drawable otherwise.
 */
package app.cardview;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.cardview.widget.CardView;

import app.animation.Interpolators;
import app.backup.BackupResult;
import app.base.DbUtil;
import app.compat.CardDelegate;
import app.ripple.RippleStates;
import app.shadow.RoundedBackground;
import app.shadow.ShadowMetrics;
import app.styles.StyleableAttrs;
import app.support.BatchSaveCallback;
import app.support.DialogButtonListener;
import app.support.ProgressListener;
import app.support.RoundCorner;
import app.support.ShapeAppearance;
import app.tasks.ContentParseTask;

import com.bumptech.glide.d_2;
import com.google.android.material.card.MaterialCardView;
import com.myapp.wave.R;

import java.util.WeakHashMap;

public final class MaterialCardViewHelper {
    /**
     * An empty ColorDrawable on API 28 and lower, null above that. setCheckedIcon falls back to it
     * when given null, so on newer systems checkedIcon becomes null and setChecked then does
     * nothing.
     */
    public static final ColorDrawable TRANSPARENT_DRAWABLE;
    /**
     * About 0.7071. A round corner of radius r leaves a gap of (1 - COS_45) * r on each axis
     * between its arc's midpoint and the corner of its bounding square; for r = 10 that is 2.93.
     */
    public static final double COS_45 = Math.cos(Math.toRadians(45.0d));
    public boolean backgroundSet = false;  // Flag to indicate if the card's background has been set
    public boolean pressed;
    public float checkProgress = 0.0f;  // Progress of the "checked" animation

    public final MaterialCardView card;  // The card to which this helper is attached

    // The drawable for the card's background, corners, and shadow
    public final BatchSaveCallback backgroundDrawable;

    // Drawable layered over the card's content, sharing the card's shape
    public final BatchSaveCallback contentDrawable;

    // Mask of the ripple effect, sharing the card's shape
    public BatchSaveCallback rippleShapeDrawable;

    // The drawable for the ripple effect
    public RippleDrawable rippleDrawable;

    // The icon drawn in the checked layer of the card
    public Drawable checkedIcon;
    /**
     * Built lazily by createCheckedLayer with ripple, content and icon in that order; layer 2
     * holds the icon.
     */
    public LayerDrawable checkedLayer;

    // The current foreground drawable
    public Drawable foreground;

    /**
     * Last model given to setShapeAppearance; getMaxCornerOffset reads the corner treatments from
     * here.
     */
    public ShapeAppearance shapeAppearance;

    /**
     * Base rectangle; updateContentInsets adds the corner delta to each side before passing the
     * result to card.c.set.
     */
    public final Rect contentBounds = new Rect();

    public int strokeWidth;

    public ColorStateList strokeColor;

    // Color list for the checked icon tint
    public ColorStateList checkedIconTint;

    // Color list for the ripple color of the card
    public ColorStateList rippleColor;

    // Animation duration in milliseconds for the "checked" state
    public final int checkedDuration;

    // Animation duration in milliseconds for the "unchecked" state
    public final int uncheckedDuration;

    // Animation interpolator for the "checked" and "unchecked" animations
    public final TimeInterpolator motionInterpolator;

    // Animator for the "checked" state animation
    public ValueAnimator checkAnimator;

    /**
     * insetBase, edgeInset and gravity place the checked icon in updateLayerInsets. The icon sits
     * insetBase from the gravity edge and the opposite inset takes what is left, so edgeInset ends
     * up as the icon's extent.
     */
    public int insetBase;
    public int edgeInset;
    public int gravity;

    static {
        ColorDrawable drawable = null;
        if (Build.VERSION.SDK_INT <= 28) {
            drawable = new ColorDrawable();
        }

        TRANSPARENT_DRAWABLE = drawable;
    }

    public MaterialCardViewHelper(MaterialCardView cardView, AttributeSet attrs) {
        card = cardView;

        // Initialize the backgroundDrawable
        backgroundDrawable = new BatchSaveCallback(cardView.getContext(), attrs, R.attr.materialCardViewStyle, R.style.Widget_MaterialComponents_CardView);

        backgroundDrawable.initElevationOverlay(cardView.getContext());
        backgroundDrawable.initShadow();
        // The builder starts from the background's current shape, so only the values set below
        // change it.
        ProgressListener shapeAppearance = backgroundDrawable.state.shapeAppearance.toBuilder();

        TypedArray a =
                cardView.getContext()
                        .obtainStyledAttributes(attrs, StyleableAttrs.cardView, R.attr.materialCardViewStyle, R.style.CardView);

        if (a.hasValue(3)) {
            // When attribute 3 is present, it overrides all corner sizes
            shapeAppearance.setCornerSizes(
                    a.getDimension(3, 0));
        }

        // Initialize the contentDrawable
        contentDrawable = new BatchSaveCallback();
        // contentDrawable is assigned just before this call, so it receives the shape.
        // rippleShapeDrawable is still null here and gets the shape only when createCheckedLayer
        // builds it.
        setShapeAppearance(shapeAppearance.build());

        // Get the animation interpolator for the "checked" state
        motionInterpolator = d_2.c0(cardView.getContext(), R.attr.motionEasingLinearInterpolator, Interpolators.linear);
        // Get the duration in milliseconds for the "checked" state animation
        checkedDuration =
                d_2.b0(cardView.getContext(), R.attr.motionDurationShort2, 300);
        // Get the duration in milliseconds for the "Unchecked" state animation
        uncheckedDuration =
                d_2.b0(cardView.getContext(), R.attr.motionDurationShort1, 300);

        // Recycled only after the last read from the TypedArray; it must not be read afterwards.
        a.recycle();
    }

    // Update the inset of the content area to account for corner offsets.
    public final void updateContentInsets() {
        // The rounded corners are partially out of the boundary of the view, the content
        // padding should be set so that the content of the view wouldn't be drawn in the
        // rounded corners.
        final float contentPadding =
                ((card.getPreventCornerOverlap()
                        && !backgroundDrawable.isRoundRect())
                        || shouldAddCornerPadding())
                                ? getMaxCornerOffset()
                                : 0;
        // When both settings hold, (1 - COS_45) times the card radius is subtracted, about 2.34
        // for radius 8; otherwise nothing is.
        final float cardViewPadding =
                (card.getPreventCornerOverlap()
                        && card.getUseCompatPadding())
                                ? (float) ((1 - COS_45) * card.getCardViewRadius())
                                : 0;

        // One delta serves all four sides. The int cast truncates toward zero, so 4.69 - 2.34 =
        // 2.35 becomes 2, and the delta goes negative when the card-radius term is larger.
        final int offsetDeltaLeft = (int) (contentPadding - cardViewPadding);
        final int offsetDeltaTop = (int) (contentPadding - cardViewPadding);
        final int offsetDeltaRight = (int) (contentPadding - cardViewPadding);
        final int offsetDeltaBottom = (int) (contentPadding - cardViewPadding);

        card.c.set(
                contentBounds.left + offsetDeltaLeft,
                contentBounds.top + offsetDeltaTop,
                contentBounds.right + offsetDeltaRight,
                contentBounds.bottom + offsetDeltaBottom);
        CardDelegate utils = card.e;
        // Without compat padding the shadow padding is set to zero and the method returns early.
        if (!((CardView) utils.cardView).getUseCompatPadding()) {
            utils.setShadowPadding(0, 0, 0, 0);
            return;
        }

        final RoundedBackground drawable = ((RoundedBackground) ((Drawable) utils.background));
        final float maxRadius = drawable.padding;
        final float horizontalPadding = drawable.radius;
        final CardView materialCardView = ((CardView) utils.cardView);
        // Math.ceil rounds a fractional size up to a whole pixel, so 3.2 becomes 4. The horizontal
        // value goes on both sides, and the vertical one on top and bottom.
        final int horizontalOffset = (int) Math.ceil(ShadowMetrics.horizontalPadding(maxRadius, horizontalPadding, materialCardView.getPreventCornerOverlap()));
        final int verticalOffset = (int) Math.ceil(ShadowMetrics.verticalPadding(maxRadius, horizontalPadding, materialCardView.getPreventCornerOverlap()));
        utils.setShadowPadding(horizontalOffset, verticalOffset, horizontalOffset, verticalOffset);
    }

    public final void setChecked(boolean isChecked, boolean animate) {
        Drawable drawable = checkedIcon;
        if (drawable != null) {
            if (animate) {
                float newChecked = isChecked ? 1f : 0f;
                // oldChecked is the share of the path still to run. Checking from progress 0.25
                // leaves 0.75, so a 300 ms checkedDuration becomes 225 ms; unchecking from 0.25
                // takes 0.25 × uncheckedDuration.
                float oldChecked = isChecked ? 1f - checkProgress : checkProgress;
                ValueAnimator animator = checkAnimator;
                // A running animation is cancelled first so that two animators from this helper do
                // not drive the progress at once.
                if (animator != null) {
                    animator.cancel();
                    checkAnimator = null;
                }

                // Starting from checkProgress lets a reversed toggle continue from its current
                // point instead of jumping to an end.
                checkAnimator = ValueAnimator.ofFloat(checkProgress, newChecked);
                checkAnimator.addUpdateListener(
                        new ContentParseTask(this, 3));
                checkAnimator.setInterpolator(motionInterpolator);
                checkAnimator.setDuration((long) ((isChecked ? checkedDuration : uncheckedDuration) * oldChecked));
                checkAnimator.start();
            } else {
                // Without animation the icon is shown fully or hidden at once, and the progress
                // snaps to the matching end.
                drawable.setAlpha(isChecked ? 255 : 0);
                checkProgress = (isChecked ? 1f : 0f);
            }
        }
    }

    // Set a new checked icon for the card.
    public final void setCheckedIcon(Drawable checkedIcon) {
        if (checkedIcon != null) {
            // mutate gives this icon its own state, so tinting it leaves other drawables loaded
            // from the same resource unchanged.
            this.checkedIcon = checkedIcon.mutate();
            this.checkedIcon.setTintList(checkedIconTint);
            // Calls setChecked without animation, so the new icon's alpha and checkProgress are
            // set at once.
            setChecked(card.m, false);
        } else {
            this.checkedIcon = TRANSPARENT_DRAWABLE;
        }

        LayerDrawable layerDrawable = checkedLayer;
        // The layer exists only after createCheckedLayer; once it does, the icon is swapped in
        // place through its layer id.
        if (layerDrawable != null) {
            layerDrawable.setDrawableByLayerId(R.id.mtrl_card_checked_layer_id, this.checkedIcon);
        }
    }

    // Set a new shape appearance model for the card.
    public final void setShapeAppearance(ShapeAppearance shapeAppearance) {
        this.shapeAppearance = shapeAppearance;

        backgroundDrawable.setShapeAppearanceModel(shapeAppearance);
        backgroundDrawable.shadowBitmapEnabled = !backgroundDrawable.isRoundRect();

        if (contentDrawable != null) {
            contentDrawable.setShapeAppearanceModel(shapeAppearance);
        }

        // rippleShapeDrawable stays null until createCheckedLayer runs, so early calls skip it;
        // later calls keep the ripple mask matching the card.
        if (rippleShapeDrawable != null) {
            rippleShapeDrawable.setShapeAppearanceModel(shapeAppearance);
        }
    }

    // Checks if corner padding should be added based on card settings.
    public final boolean shouldAddCornerPadding() {
        return card.getPreventCornerOverlap()
                && backgroundDrawable.isRoundRect()
                && card.getUseCompatPadding();
    }

    // Calculates the maximum offset for the card's corners.
    public final float getMaxCornerOffset() {
        // Takes the largest of the four corner offsets; for round corners sized 8, 8, 16 and 16 it
        // is about 4.69. Top-left uses getTopLeftCornerSize, while the other three resolve their
        // sizes against the drawable's bounds.
        return Math.max(
                Math.max(
                        getCornerOffset(shapeAppearance.topLeftCorner, backgroundDrawable.getTopLeftCornerSize()),
                        getCornerOffset(shapeAppearance.topRightCorner, backgroundDrawable.state.shapeAppearance.topRightCornerSize.resolve(backgroundDrawable.getBoundsAsRectF()))),
                Math.max(
                        getCornerOffset(shapeAppearance.bottomRightCorner, backgroundDrawable.state.shapeAppearance.bottomRightCornerSize.resolve(backgroundDrawable.getBoundsAsRectF())),
                        getCornerOffset(shapeAppearance.bottomLeftCorner, backgroundDrawable.state.shapeAppearance.bottomLeftCornerSize.resolve(backgroundDrawable.getBoundsAsRectF()))));
    }

    // Calculates the corner offset based on the corner treatment and its size.
    public static float getCornerOffset(DbUtil corner, float size) {
        // A RoundCorner gives (1 - COS_45) × size, 2.93 for size 10. A DialogButtonListener corner
        // gives half its size, 5 for size 10. Any other type gives 0.
        if (corner instanceof RoundCorner) {
            return (float) ((1 - COS_45) * size);
        } else if (corner instanceof DialogButtonListener) {
            return size / 2;
        }
        return 0;
    }

    // Creates the checked layer drawable.
    public final LayerDrawable createCheckedLayer() {
        // The ripple and its mask are made only once. The mask starts from the current shape, and
        // setShapeAppearance keeps it updated after that.
        if (rippleDrawable == null) {
            int[] stateSet = RippleStates.stateSet;
            rippleShapeDrawable = new BatchSaveCallback(shapeAppearance);

            rippleDrawable = new RippleDrawable(rippleColor, null, rippleShapeDrawable);
        }
        if (checkedLayer == null) {
            checkedLayer =
                    new LayerDrawable(
                            new Drawable[] {rippleDrawable, contentDrawable, checkedIcon});
            // The id on index 2 lets setCheckedIcon replace the icon without rebuilding the layer.
            checkedLayer.setId(2, R.id.mtrl_card_checked_layer_id);
        }
        return checkedLayer;
    }

    // Creates an inset drawable that wraps the given drawable with the necessary insets.
    public final BackupRestoreResult createInsetDrawable(Drawable drawable) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // Insets are added only with compat padding: top and bottom use 1.5 × the max elevation
        // and the sides 1 ×, plus the corner offset when shouldAddCornerPadding holds. Elevation 4
        // with no corner padding gives left 4, top 6, right 4, bottom 6. With a 2.93 offset the
        // values become 7, 9, 7, 9 after ceil.
        if (card.getUseCompatPadding()) {
            top = (int) Math.ceil(card.getMaxCardElevation() * 1.5f + (shouldAddCornerPadding() ? getMaxCornerOffset() : 0));
            left = (int) Math.ceil(card.getMaxCardElevation() + (shouldAddCornerPadding() ? getMaxCornerOffset() : 0));
            right = left;
            bottom = top;
        }
        return new BackupRestoreResult(drawable, left, top, right, bottom);
    }

    public final void updateLayerInsets(int w, int h) {
        if (checkedLayer != null) {
            // Both opposite compat insets from createInsetDrawable together, rounded up once;
            // elevation 4 gives 12 for height and 8 for width.
            int checkedLayerHeightOffset =
                    card.getUseCompatPadding()
                            ? (int) Math.ceil(
                                    2 * (1.5f * card.getMaxCardElevation() + (shouldAddCornerPadding() ? getMaxCornerOffset() : 0)))
                            : 0;
            int checkedLayerWidthOffset =
                    card.getUseCompatPadding()
                            ? (int) Math.ceil(
                                    2 * (card.getMaxCardElevation() + (shouldAddCornerPadding() ? getMaxCornerOffset() : 0)))
                            : 0;

            final int minEndInset;
            final int minRightInset;
            // With END gravity the right inset is insetBase and the left takes the rest. With w =
            // 200, insetBase = 16, edgeInset = 24 and no offset, the left inset is 160 and the
            // right 16, leaving 24 for the icon.
            if ((gravity & Gravity.END) == Gravity.END) {
                minRightInset = insetBase;
                minEndInset = w - insetBase - edgeInset - checkedLayerWidthOffset;
            } else {
                minRightInset = w - insetBase - edgeInset - checkedLayerWidthOffset;
                minEndInset = insetBase;
            }

            final int minBottomInset;
            final int minTopInset;

            if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                minTopInset = h - insetBase - edgeInset - checkedLayerHeightOffset;
                minBottomInset = insetBase;
            } else {
                minTopInset = insetBase;
                minBottomInset = h - insetBase - edgeInset - checkedLayerHeightOffset;
            }
            WeakHashMap viewCache = BackupResult.viewCache;
            // Layout direction 1 is right-to-left, so the two horizontal insets swap and an
            // END-anchored icon lands on the left.
            final boolean isRighToLeft = card.getLayoutDirection() == 1;
            final int minLeftInset = isRighToLeft ? minRightInset : minEndInset;
            final int minRightInsetF = isRighToLeft ? minEndInset : minRightInset;

            checkedLayer.setLayerInset(
                    2, minLeftInset, minTopInset, minRightInsetF, minBottomInset);
        }
    }

    /**
     * Returns true at once when the card itself is clickable. Otherwise it climbs while each view
     * duplicates its parent's state and the parent is a View, then answers with the clickability
     * of the last view reached.
     */
    public final boolean isClickableInTree() {
        View card = this.card;
        while (card.isClickable()) {
            return true;
        }
        while (card.isDuplicateParentStateEnabled() && card.getParent() instanceof View) {
            card = (View) card.getParent();
        }
        return card.isClickable();
    }

    public final void updateForeground() {
        Drawable newForeground = isClickableInTree() ? createCheckedLayer() : contentDrawable;
        Drawable previousForeground = this.foreground;
        this.foreground = newForeground;
        // Acts only when the drawable changed. An existing InsetDrawable gets the new content and
        // keeps its insets; otherwise a fresh inset wrapper is set.
        if (previousForeground != newForeground) {
            if (card.getForeground() instanceof InsetDrawable) {
                ((InsetDrawable) card.getForeground()).setDrawable(newForeground);
            } else {
                card.setForeground(createInsetDrawable(newForeground));
            }
        }
    }

    public final void updateBackground() {
        // The background is replaced only while backgroundSet is false, but the foreground is
        // rewrapped with the current insets on every call.
        if (!backgroundSet) {
            card.setBackgroundInternal(createInsetDrawable(backgroundDrawable));
        }
        card.setForeground(createInsetDrawable(foreground));
    }

}
