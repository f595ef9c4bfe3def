package android.support.v4.os;

import android.view.MenuItem;

import com.albevo.wave_iptv.SettingsActivity;

/**
 * SettingsActivity.selectMenuItem's check (kind 1): checks the drawer item and opens its section
 * once the navigation view's menu holds it, retrying on the next frame up to 10 times. Written from
 * its caller; waits for SettingsActivity.
 */
public final class d_2 implements Runnable {
    public final SettingsActivity activity;
    public final int[] attempts;
    public final int itemId;
    public final int kind;

    public d_2(SettingsActivity activity, int[] attempts, int itemId, int kind) {
        this.activity = activity;
        this.attempts = attempts;
        this.itemId = itemId;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.navigationView == null || activity.isFinishing()) return;
        MenuItem item = activity.navigationView.getMenu().findItem(itemId);
        if (item == null) {
            if (++attempts[0] < 10) activity.navigationView.post(this);
            return;
        }
        activity.navigationView.setCheckedItem(itemId);
        activity.onNavigationItemSelected(item);
    }
}
