package app.ui;

import android.view.KeyEvent;
import android.view.View;

import com.albevo.wave_iptv.RemoteControlMappingFragment;

/**
 * BACK on an option of a key mapping row closes the row and returns focus to its title (group 0 a
 * TV row, 1 an EPG row, 2 a player row).
 */
public final class OptionKeyListener implements View.OnKeyListener {
    public final RemoteControlMappingFragment fragment;
    public final Object row;
    public final Object option;
    public final boolean first;
    public final int group;

    public OptionKeyListener(RemoteControlMappingFragment fragment, Object row, Object option, boolean first, int group) {
        this.fragment = fragment;
        this.row = row;
        this.option = option;
        this.first = first;
        this.group = group;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        if (group == 0) {
            fragment.setTvRowExpanded((SectionState) row, false);
            ((SectionState) row).title.requestFocus();
        } else if (group == 1) {
            fragment.setEpgRowExpanded((ViewRegistry) row, false);
            ((ViewRegistry) row).emptyLabel.requestFocus();
        } else {
            fragment.setPlayerRowExpanded((PlayerKeyRow) row, false);
            ((PlayerKeyRow) row).title.requestFocus();
        }
        return true;
    }
}
