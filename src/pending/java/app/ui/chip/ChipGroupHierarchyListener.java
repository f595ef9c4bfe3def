/*
 * Keeps a ChipGroup's SelectionGroup in step with its direct Chip children. Added chips are
 * registered by id and wired to report check changes, and removed chips are unwired and forgotten.
 * Every event, for any child, is then forwarded to passThroughListener if one is set.
 */
package app.ui.chip;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import listeners.CheckedStateListener;
import widget.SelectionGroup;

public final class ChipGroupHierarchyListener implements ViewGroup.OnHierarchyChangeListener {
    public final ChipGroup group;
    public ViewGroup.OnHierarchyChangeListener passThroughListener;

    public ChipGroupHierarchyListener(ChipGroup chipGroup) {
        group = chipGroup;
    }

    @Override
    public final void onChildViewAdded(View parent, View child) {
        ChipGroup chipGroup = group;
        if (parent == chipGroup && (child instanceof Chip)) {
            // A child without an id gets a generated one, since the selection maps are keyed by
            // view id.
            if (child.getId() == View.NO_ID) {
                child.setId(View.generateViewId());
            }
            Chip chip = (Chip) child;
            SelectionGroup selectionGroup = chipGroup.k;
            selectionGroup.viewsById.put(chip.getId(), chip);
            // A chip that arrives already checked is checked in the group too.
            if (chip.isChecked()) {
                selectionGroup.check(chip);
            }
            chip.setInternalOnCheckedChangeListener(new CheckedStateListener(selectionGroup, 3));
        }
        ViewGroup.OnHierarchyChangeListener listener = passThroughListener;
        if (listener != null) {
            listener.onChildViewAdded(parent, child);
        }
    }

    @Override
    public final void onChildViewRemoved(View parent, View child) {
        ChipGroup chipGroup = group;
        if (parent == chipGroup && (child instanceof Chip)) {
            Chip chip = (Chip) child;
            SelectionGroup selectionGroup = chipGroup.k;
            // The chip's listener is detached before it is dropped from both collections, so a
            // removed chip no longer reports check changes.
            chip.setInternalOnCheckedChangeListener(null);
            selectionGroup.viewsById.remove(Integer.valueOf(chip.getId()));
            selectionGroup.checkedIds.remove(chip.getId());
        }
        ViewGroup.OnHierarchyChangeListener listener = passThroughListener;
        if (listener != null) {
            listener.onChildViewRemoved(parent, child);
        }
    }
}
