/*
 * Runs a PIN check for a films group, with the path chosen by which constructor was used. Mode 0
 * reads the group from the database and passes the result, possibly null, to
 * GroupPinResultRunnable on the UI thread. Mode 1 hands the PIN and group id straight to the
 * activity's checkPinAccess with a PinCheckCallback.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;

public final class GroupPinRunnable implements Runnable {
    public final int mode;
    public final FilmsActivity activity;
    public final String pin;
    public final long groupId;

    /**
     * The argument order picks the mode: long then String gives 0, String then long gives 1.
     */
    public GroupPinRunnable(FilmsActivity filmsActivity, long j, String str) {
        mode = 0;
        activity = filmsActivity;
        groupId = j;
        pin = str;
    }

    public GroupPinRunnable(FilmsActivity filmsActivity, String str, long j) {
        mode = 1;
        activity = filmsActivity;
        pin = str;
        groupId = j;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                long j = groupId;
                FilmsActivity filmsActivity = activity;
                FilmsActivity filmsActivity2 = activity;
                GroupEntity groupEntity = null;
                try {
                    // A lookup failure is logged and leaves the group null, so the UI-thread step
                    // still runs and must handle a missing group.
                    groupEntity = AppDatabase.getInstance(filmsActivity.getApplicationContext()).getGroupDao().findById(j);
                } catch (Exception e) {
                    Log.e("FadeMove", "Erreur lors de la récupération du groupe pour le contrôle PIN", e);
                }
                filmsActivity2.runOnUiThread(new GroupPinResultRunnable(filmsActivity, groupEntity, j, pin));
                return;
            default:
                j = groupId;
                filmsActivity = activity;
                FilmsActivity filmsActivity3 = activity;
                PinCheckCallback callback = new PinCheckCallback(filmsActivity, j, 0);
                filmsActivity3.checkPinAccess(pin, j, true, callback);
                return;
        }
    }
}
