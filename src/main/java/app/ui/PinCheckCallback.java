/*
 * Handles the result of a PIN check for a locked group. A denied result only shows a short toast.
 * A granted one opens the group: directly when the target is a GroupEntity, or, when the target is
 * a Long id, by reading the group on a background thread and opening it back on the UI thread.
 */
package app.ui;

import android.widget.Toast;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.myapp.wave.R;

/** Answer of FilmsActivity.checkPinAccess: a right PIN opens the group, a wrong one says so. */
public final class PinCheckCallback {
    public final FilmsActivity activity;
    public final Object target;
    public final int kind;

    public PinCheckCallback(FilmsActivity activity, long groupId, int kind) {
        // The id is boxed to a Long, which is the type that onResult's instanceof Long branch
        // treats as a group id.
        this(activity, (Object) groupId, kind);
    }

    public PinCheckCallback(FilmsActivity activity, Object target, int kind) {
        this.activity = activity;
        this.target = target;
        this.kind = kind;
    }

    public void onResult(boolean granted) {
        if (!granted) {
            Toast.makeText(activity, R.string.error_pin_incorrect, Toast.LENGTH_SHORT).show();
            return;
        }
        if (target instanceof GroupEntity) {
            activity.openGroup((GroupEntity) target);
        } else if (target instanceof Long) {
            // A group id (GroupPinRunnable mode 1): the group, now unlocked, is read and opened.
            long groupId = (Long) target;
            FilmsActivity.runInBackground(() -> {
                GroupEntity group = AppDatabase.getInstance(activity.getApplicationContext()).getGroupDao().findById(groupId);
                // A lookup that finds no group opens nothing; openGroup is posted to the UI thread
                // because the query ran in the background.
                if (group != null) activity.runOnUiThread(() -> activity.openGroup(group));
            });
        }
    }
}
