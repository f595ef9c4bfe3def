package app.ui;

import android.view.KeyEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.albevo.wave_iptv.RemoteControlMappingFragment;

/**
 * Key listener picked by kind. Kinds 10 to 12: D-pad DOWN on an open key mapping row's title moves focus to its
 * current option (10 an EPG row, 11 a TV row, 12 a player row; host is the RemoteControlMappingFragment, target the
 * row). Kind 14: the live player's diagnostics report (target), whose D-pad up/down scroll the report a step while
 * it can scroll that way, then let focus move on.
 */
public final class KeyWrapperListener implements View.OnKeyListener {
    public final Object host;
    public final Object target;
    public final int kind;

    public KeyWrapperListener(Object host, Object target, int kind) {
        this.host = host;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (kind) {
            case 14: {
                NestedScrollView scrollView = (NestedScrollView) target;
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                int direction;
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    direction = 1;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    direction = -1;
                } else {
                    return false;
                }
                if (!scrollView.canScrollVertically(direction)) {
                    return false;
                }
                scrollView.smoothScrollBy(0, direction * Math.max(1, scrollView.getHeight() / 4));
                return true;
            }
            default: {
                if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN || event.getAction() != KeyEvent.ACTION_DOWN) return false;
                RemoteControlMappingFragment fragment = (RemoteControlMappingFragment) host;
                if (kind == 10 && ((ViewRegistry) target).attached) {
                    new MappingFocusRunnable(fragment, (ViewRegistry) target, 0).run();
                } else if (kind == 11 && ((SectionState) target).expanded) {
                    new TvRowTask(fragment, (SectionState) target, 1).run();
                } else if (kind == 12 && ((PlayerKeyRow) target).expanded) {
                    new DeferredTaskRunnable(fragment, (PlayerKeyRow) target, 1).run();
                } else {
                    return false;
                }
                return true;
            }
        }
    }
}
