package app.ui;

import androidx.core.widget.NestedScrollView;

import android.view.KeyEvent;
import android.view.View;

import com.albevo.wave_iptv.RemoteControlMappingFragment;

/**
 * D-pad on a key mapping row's title: DOWN on an open row moves focus to its current option (kind
 * 10 an EPG row, 11 a TV row, 12 a player row).
 */
public final class KeyWrapperListener implements View.OnKeyListener {
    public final RemoteControlMappingFragment fragment;
    public final Object row;
    public final int kind;

    public KeyWrapperListener(RemoteControlMappingFragment fragment, Object row, int kind) {
        this.fragment = fragment;
        this.row = row;
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN || event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (kind == 10 && ((ViewRegistry) row).attached) {
            new MappingFocusRunnable(fragment, (ViewRegistry) row, 0).run();
        } else if (kind == 11 && ((SectionState) row).expanded) {
            new TvRowTask(fragment, (SectionState) row, 1).run();
        } else if (kind == 12 && ((PlayerKeyRow) row).expanded) {
            new DeferredTaskRunnable(fragment, (PlayerKeyRow) row, 1).run();
        } else {
            return false;
        }
        return true;
    }

    public final Object host;

    public final Object target;

    public KeyWrapperListener(Object host, Object target, int kind) {
        this.host = host;
        this.target = target;
        this.kind = kind;
    }
}
