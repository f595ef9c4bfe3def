/*
 * One click-listener class serves two toggles of the fragment. Mode 0 toggles the EPG section, and
 * any other value toggles the TV section.
 */
package app.ui;

import android.view.View;

import com.albevo.wave_iptv.RemoteControlMappingFragment;

public final class RemoteControlClickListener implements View.OnClickListener {
    public final int mode;
    public final RemoteControlMappingFragment fragment;

    public RemoteControlClickListener(RemoteControlMappingFragment remoteControlMappingFragment, int i) {
        this.mode = i;
        this.fragment = remoteControlMappingFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Every non-zero mode, negatives included, takes the default branch.
        switch (this.mode) {
            case 0:
                this.fragment.toggleEpgSection();
                break;
            default:
                this.fragment.toggleTvSection();
                break;
        }
    }
}
