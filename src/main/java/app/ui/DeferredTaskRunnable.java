/*
 * Runs a posted task against one row of the remote-control mapping fragment. Kind 0 collapses the
 * row, and any other kind moves focus into the row only if it is still expanded.
 */
package app.ui;

import android.view.View;

import com.albevo.wave_iptv.RemoteControlMappingFragment;
import keymap.KeyAction;

public final class DeferredTaskRunnable implements Runnable {
    public final int kind;
    public final PlayerKeyRow itemState;
    public final RemoteControlMappingFragment fragment;

    public DeferredTaskRunnable(RemoteControlMappingFragment remoteControlMappingFragment, PlayerKeyRow playerKeyRow, int i) {
        this.kind = i;
        this.fragment = remoteControlMappingFragment;
        this.itemState = playerKeyRow;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.fragment.setPlayerRowExpanded(this.itemState, false);
                return;
            default:
                RemoteControlMappingFragment remoteControlMappingFragment = this.fragment;
                PlayerKeyRow playerKeyRow = this.itemState;
                if (playerKeyRow.expanded) {
                    // Focus target order is the view mapped to the key's assigned action, or the
                    // row's own view when nothing is assigned. If that view is null, the row's
                    // first focusable view is used. When nothing is found, focus is left alone.
                    KeyAction keyAction = (KeyAction) remoteControlMappingFragment.playerAssignments.get(playerKeyRow.key);
                    View view = keyAction == null ? playerKeyRow.view : (View) playerKeyRow.stateMap.get(keyAction);
                    if (view == null) {
                        view = playerKeyRow.firstFocusableView();
                    }
                    if (view != null) {
                        view.requestFocus();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
