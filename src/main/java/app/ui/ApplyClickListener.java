package app.ui;

import android.view.View;

import com.albevo.wave_iptv.RemoteControlMappingFragment;

/** A key mapping row's title: kind 3 toggles a player row, 4 an EPG row, 5 a TV row. */
public final class ApplyClickListener implements View.OnClickListener {
    public final RemoteControlMappingFragment fragment;
    public final Object row;
    public final int kind;

    public ApplyClickListener(RemoteControlMappingFragment fragment, Object row, int kind) {
        this.fragment = fragment;
        this.row = row;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 3) {
            fragment.togglePlayerRow((PlayerKeyRow) row);
        } else if (kind == 4) {
            fragment.toggleEpgRow((ViewRegistry) row);
        } else {
            fragment.toggleTvRow((SectionState) row);
        }
    }
}
