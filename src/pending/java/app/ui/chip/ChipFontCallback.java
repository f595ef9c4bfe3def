/*
 * Font-load callback whose kind decides the target type. For kind 0 the target must be a Chip,
 * whose text is redrawn with the new typeface. For other kinds the target must be a
 * DialogController, which is marked dirty and its listener notified.
 */
package app.ui.chip;

import android.graphics.Typeface;

import com.google.android.material.chip.Chip;

import widget.DialogController;
import widget.PremiumKeyListener;

public final class ChipFontCallback extends com.bumptech.glide.d_2 {
    public final Object target;
    public final int kind;

    public ChipFontCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    private void ignoreState(int state) {
    }

    @Override
    public final void X(Typeface font, boolean fontResolvedSynchronously) {
        switch (kind) {
            case 0:
                Chip chip = (Chip) target;
                ParseTargets config = chip.e;
                // Text is set again, from the config when shouldDrawText is true, so the chip
                // re-measures with the loaded font before the layout and redraw requests.
                chip.setText(config.shouldDrawText ? config.text : chip.getText());
                chip.requestLayout();
                chip.invalidate();
                return;
            default:
                // The controller is flagged only for asynchronous results; a font resolved
                // synchronously is not reported.
                if (!fontResolvedSynchronously) {
                    DialogController controller = (DialogController) target;
                    controller.dirty = true;
                    PremiumKeyListener listener = (PremiumKeyListener) controller.listenerRef.get();
                    if (listener != null) {
                        listener.onTextChanged();
                    }
                }
                return;
        }
    }

    @Override
    public final void W(int reason) {
        switch (kind) {
            case 0:
                // W does nothing for a Chip target.
                break;
            default:
                DialogController controller = (DialogController) target;
                controller.dirty = true;
                PremiumKeyListener listener = (PremiumKeyListener) controller.listenerRef.get();
                if (listener != null) {
                    listener.onTextChanged();
                }
                break;
        }
    }
}
