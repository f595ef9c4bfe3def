/*
 * Accessibility helper that exposes a Material Chip as virtual views. View 0 is always listed, and
 * view 1 is added only when the chip's state allows it. Descriptions, bounds and the click action
 * for each view are filled in from the chip's current state each time a node is populated.
 */
package app.ui.chip;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import accessibility.NodeAction;
import accessibility.NodeInfoWrapper;
import com.google.android.material.chip.Chip;
import com.myapp.wave.R;
import explore.VirtualViewHelper;

import java.util.ArrayList;

public final class ChipExploreHelper extends VirtualViewHelper {

    public final Chip chip;

    /**
     * chip supplies the state read below, while host is passed to the base helper.
     */
    public ChipExploreHelper(Chip chip, Chip host) {
        super(host);
        this.chip = chip;
    }

    @Override
    public final void getVisibleVirtualViewIds(ArrayList virtualViewIds) {
        virtualViewIds.add(0);
        Chip chip = this.chip;
        // View 1 is listed only when chip.c() is true, the chip's e config exists with
        // closeIconVisible set, and chip.k is non-null.
        if (chip.c()) {
            ParseTargets config = chip.e;
            // Virtual view 1 is the close icon
            if (config != null && config.closeIconVisible && chip.k != null) {
                virtualViewIds.add(1);
            }
        }
    }

    @Override
    public final void onPopulateNodeForVirtualView(int virtualViewId, NodeInfoWrapper node) {
        AccessibilityNodeInfo nodeInfo = node.info;
        if (virtualViewId == 1) {
            Chip chip = this.chip;
            CharSequence contentDescription = chip.getCloseIconContentDescription();
            if (contentDescription != null) {
                node.setContentDescription(contentDescription);
            } else {
                CharSequence text = chip.getText();
                Context context = chip.getContext();
                int i = R.string.mtrl_chip_close_icon_content_description;
                // With no chip text the format argument is empty, and trim then strips any
                // surrounding whitespace that leaves.
                if (TextUtils.isEmpty(text)) {
                    text = "";
                }
                node.setContentDescription(context.getString(i, text).trim());
            }
            Rect closeIconTouchBoundsInt = Chip.a(chip);
            nodeInfo.setBoundsInParent(closeIconTouchBoundsInt);
            node.addAction(NodeAction.ACTION_CLICK);
            nodeInfo.setEnabled(chip.isEnabled());
            return;
        }
        // Every other id, including 0, gets an empty description and the static Chip.A bounds.
        CharSequence charSequence = "";
        node.setContentDescription(charSequence);
        nodeInfo.setBoundsInParent(Chip.A);
    }
}
