/*
 * Moves focus from a remote-mapping section header into that section's rows. This happens only on
 * a D-pad DOWN press and only while the section's content is visible.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import com.albevo.wave_iptv.RemoteControlMappingFragment;

/** D-pad DOWN on an open section header (0 TV/player, 1 EPG) focuses the section's first row. */
public final class SectionKeyListener implements View.OnKeyListener {
    public final RemoteControlMappingFragment fragment;
    public final int section;

    public SectionKeyListener(RemoteControlMappingFragment fragment, int section) {
        this.fragment = fragment;
        this.section = section;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Section 0 reads the TV/player content; any other value reads the EPG content.
        View content = section == 0 ? fragment.tvPlayerContent : fragment.epgContent;
        // Key releases, other keys and hidden sections return false, leaving normal focus search
        // in charge.
        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN || event.getAction() != KeyEvent.ACTION_DOWN
                || content == null || content.getVisibility() != View.VISIBLE) return false;
        new FocusFirstMappingTask(fragment, section).run();
        // Consuming the press stops default navigation from also moving focus.
        return true;
    }
}
