/*
 * Runs with the result of a group lookup. A missing group ends with a short error toast. Otherwise
 * the pin string goes to the activity's checkPinAccess for groupId, and a PinCheckCallback in mode
 * 1 acts on the answer.
 */
package app.ui;

import android.widget.Toast;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.myapp.wave.R;

/** The group read for a PIN check (GroupPinRunnable mode 0): the PIN is checked, then the group opens. */
public final class GroupPinResultRunnable implements Runnable {
    public final FilmsActivity activity;
    public final GroupEntity group;
    public final long groupId;
    public final String pin;

    public GroupPinResultRunnable(FilmsActivity activity, GroupEntity group, long groupId, String pin) {
        this.activity = activity;
        this.group = group;
        this.groupId = groupId;
        this.pin = pin;
    }

    @Override
    public void run() {
        // A null group means the lookup found nothing, so the PIN check is skipped.
        if (group == null) {
            Toast.makeText(activity, R.string.error_pin_generic, Toast.LENGTH_SHORT).show();
            return;
        }
        activity.checkPinAccess(pin, groupId, true, new PinCheckCallback(activity, group, 1));
    }
}
