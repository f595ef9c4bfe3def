/*
 * Moves focus to the first mapping row that exists in a RemoteControlMappingFragment. Mode 0 walks
 * KeyCommand values in declaration order and focuses that row's title. Any other mode walks
 * EpgAction values and focuses the row's emptyLabel. If no enum value has a row in the map, focus
 * is left unchanged.
 */
package app.ui;

import com.albevo.wave_iptv.RemoteControlMappingFragment;
import keymap.EpgAction;
import keymap.KeyCommand;

public final class FocusFirstMappingTask implements Runnable {
    public final int mode;
    public final RemoteControlMappingFragment fragment;

    public FocusFirstMappingTask(RemoteControlMappingFragment remoteControlMappingFragment, int mode) {
        this.mode = mode;
        this.fragment = remoteControlMappingFragment;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                RemoteControlMappingFragment remoteControlMappingFragment = this.fragment;
                // Enum values with no entry in epgRows are skipped. For example, if the first
                // EpgAction has no row, the second one's row gets focus.
                for (EpgAction epgAction : EpgAction.values()) {
                    ViewRegistry remoteKeySelection = (ViewRegistry) remoteControlMappingFragment.epgRows.get(epgAction);
                    if (remoteKeySelection == null) continue;
                    remoteKeySelection.emptyLabel.requestFocus();
                    return;
                }
                break;
            }
            // The switch selects by value, so mode 0 lands here even though this case comes after
            // default.
            case 0: {
                RemoteControlMappingFragment remoteControlMappingFragment = this.fragment;
                for (KeyCommand keyCommand : KeyCommand.values()) {
                    SectionState remoteKeyRequest = (SectionState) remoteControlMappingFragment.tvRows.get(keyCommand);
                    if (remoteKeyRequest == null) continue;
                    remoteKeyRequest.title.requestFocus();
                    return;
                }
            }
        }
    }
}
