/*
 * Posted work for the remote-control mapping fragment. Mode 0 moves focus to a view held in the
 * registry. Any other mode collapses that registry's EPG row through setEpgRowExpanded with false.
 */
package app.ui;

import android.view.View;

import com.albevo.wave_iptv.RemoteControlMappingFragment;

import keymap.KeyCode;

public final class MappingFocusRunnable implements Runnable {
    public final int mode;
    public final ViewRegistry selection;
    public final RemoteControlMappingFragment fragment;

    public MappingFocusRunnable(RemoteControlMappingFragment remoteControlMappingFragment, ViewRegistry viewRegistry, int i) {
        this.mode = i;
        this.fragment = remoteControlMappingFragment;
        this.selection = viewRegistry;
    }

    @Override // java.lang.Runnable
    public final void run() {
        View focusedView;
        switch (this.mode) {
            case 0:
                RemoteControlMappingFragment remoteControlMappingFragment = this.fragment;
                // Throws NullPointerException right away if no fragment was given.
                remoteControlMappingFragment.getClass();
                ViewRegistry viewRegistry = this.selection;
                // Focus is attempted only while the registry is attached. The first choice is the
                // view registered for the key code that epgAssignments maps to the registry's
                // owner. With no assignment it is the explicit focus view instead. If that lookup
                // yields null, getFocusedView() is the fallback, and if that is null too, nothing
                // is focused.
                if (viewRegistry.attached) {
                    KeyCode keyCode = (KeyCode) remoteControlMappingFragment.epgAssignments.get(viewRegistry.owner);
                    if (keyCode == null) {
                        focusedView = viewRegistry.explicitFocus;
                    } else {
                        focusedView = (View) viewRegistry.viewsByType.get(keyCode);
                    }
                    if (focusedView == null) {
                        focusedView = viewRegistry.getFocusedView();
                    }
                    if (focusedView != null) {
                        focusedView.requestFocus();
                        break;
                    }
                }
                break;
            default:
                this.fragment.setEpgRowExpanded(this.selection, false);
                break;
        }
    }
}
