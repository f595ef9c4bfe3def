package app.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * Key listener chosen by kind. Kind 8: Right on a films drawer row moves to the content grid.
 * Kind 20: left and right on the trial presentation's pager turn its pages.
 */
public final class ParseTargets implements View.OnKeyListener {
    public final Object owner;
    public final int kind;

    public ParseTargets(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (kind == 8 && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
            FilmsGroupsAdapter adapter = (FilmsGroupsAdapter) owner;
            return adapter.activity.contentGrid.requestFocus();
        }
        if (kind == 20 && event.getAction() == KeyEvent.ACTION_DOWN
                && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            androidx.viewpager2.widget.ViewPager2 pager = ((com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity) owner).viewPager;
            int page = pager.getCurrentItem() + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
            if (page >= 0 && page < 3) {
                pager.setCurrentItem(page);
            }
            return true;
        }
        return false;
    }
}
