package app.ui;

import android.view.View;

import com.albevo.wave_iptv.RemoteControlMappingFragment;

import keymap.KeyCode;

/** Deferred work on a TV key row: kind 0 collapses it, any other kind moves focus to its current option. */
public final class TvRowTask implements Runnable {
    public final RemoteControlMappingFragment fragment;
    public final SectionState row;
    public final int kind;

    public TvRowTask(RemoteControlMappingFragment fragment, SectionState row, int kind) {
        this.fragment = fragment;
        this.row = row;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            fragment.setTvRowExpanded(row, false);
            return;
        }
        if (!row.expanded) return;
        KeyCode code = fragment.tvAssignments.get(row.key);
        View view = code == null ? row.view : (View) row.stateMap.get(code);
        if (view != null) view.requestFocus();
    }
}
