package app.ui;

import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * Remote keys on the live player's lists. Kinds 4, 5 and 6 are the navigator's groups, channels
 * and programmes columns: LEFT/RIGHT move between columns, UP/DOWN move in the column, ENTER picks.
 * Kind 2 is the day strip (DOWN goes to the programmes); the LinearLayoutManager form is the
 * programme list (UP on its first row goes back to the day strip). Kind 0 is the time bar, whose
 * keys only keep the controls shown.
 */
public final class KeyListener2 implements View.OnKeyListener {
    public final VideoPlayerActivity_TV activity;
    public final int kind;
    public final LinearLayoutManager layoutManager;

    public KeyListener2(VideoPlayerActivity_TV activity, int kind) {
        this.activity = activity;
        this.kind = kind;
        this.layoutManager = null;
    }

    public KeyListener2(VideoPlayerActivity_TV activity, LinearLayoutManager layoutManager) {
        this.activity = activity;
        this.kind = -1;
        this.layoutManager = layoutManager;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        VideoPlayerActivity_TV a = activity;
        switch (kind) {
            case 0:
                a.scheduleAutoHide();
                return false;
            case 2:
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && a.categoryListView != null) {
                    a.categoryListView.requestFocus();
                    return true;
                }
                return false;
            case 4:
            case 5:
            case 6: {
                int tab = kind - 4;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (tab > 0) a.selectTab(tab - 1, true);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (tab < 2) a.selectTab(tab + 1, true);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    a.selectFocusedItem();
                    return true;
                }
                return VideoPlayerActivity_TV.handleVerticalKey((RecyclerView) view, keyCode);
            }
            default:
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && layoutManager != null
                        && layoutManager.findFirstCompletelyVisibleItemPosition() == 0
                        && a.channelGridView != null) {
                    View first = layoutManager.findViewByPosition(0);
                    if (first != null && first.hasFocus()) {
                        a.channelGridView.requestFocus();
                        return true;
                    }
                }
                return false;
        }
    }
}
