package app.ui;

import android.view.View;

import com.albevo.wave_iptv.RemoteControlMappingFragment;

import app.input.KeyCode;

/**
 * Mode 0 restores focus inside the selection; any other mode applies the selection with false.
 */
public final class MappingFocusRunnable implements Runnable {
    public final int mode;
    public final RemoteKeySelection selection;
    public final RemoteControlMappingFragment fragment;

    public MappingFocusRunnable(RemoteControlMappingFragment remoteControlMappingFragment, RemoteKeySelection remoteKeySelection, int i) {
        this.mode = i;
        this.fragment = remoteControlMappingFragment;
        this.selection = remoteKeySelection;
    }

    @Override // java.lang.Runnable
    public final void run() {
        View focusedView;
        switch (this.mode) {
            case 0:
                RemoteControlMappingFragment remoteControlMappingFragment = this.fragment;
                remoteControlMappingFragment.getClass();
                RemoteKeySelection remoteKeySelection = this.selection;
                // Nothing happens unless the selection is attached.
                if (remoteKeySelection.attached) {
                    // Focus goes to the view mapped to the owner's assigned key, or to
                    // explicitFocus when no key is assigned, then to getFocusedView; if all are
                    // null, focus stays where it is.
                    KeyCode keyCode = (KeyCode) remoteControlMappingFragment.epgAssignments.get(remoteKeySelection.owner);
                    if (keyCode == null) {
                        focusedView = remoteKeySelection.explicitFocus;
                    } else {
                        focusedView = (View) remoteKeySelection.viewsByType.get(keyCode);
                    }
                    if (focusedView == null) {
                        focusedView = remoteKeySelection.getFocusedView();
                    }
                    if (focusedView != null) {
                        focusedView.requestFocus();
                        break;
                    }
                }
                break;
            default:
                this.fragment.applySelection(this.selection, false);
                break;
        }
    }
}
