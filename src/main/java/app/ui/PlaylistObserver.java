/*
 * Reacts to changes in an observed value for the playlist management screen. In mode 0 the value
 * is the playlist list: a sorted copy goes to the adapter, then a focus task is posted. In any
 * other mode the value is a message string, shown as a long toast when it is not empty.
 */
package app.ui;

import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.albevo.wave_iptv.PlaylistManagementActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlaylistObserver implements Observer {
    public final PlaylistManagementActivity activity;
    public final int mode;

    public PlaylistObserver(PlaylistManagementActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object object) {
        PlaylistManagementActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                List list = (List) object;
                if (list != null) {
                    long activeId = activity.preferences.getActivePlaylistId();
                    // Sorting a copy leaves the observed list in its own order; the comparator is
                    // built around the active playlist id. A null list submits an empty list
                    // instead.
                    List arrayList = new ArrayList<>(list);
                    Collections.sort(arrayList, new PlaylistComparator(activeId));
                    activity.adapter.submitPlaylists(arrayList);
                } else {
                    activity.adapter.submitPlaylists(new ArrayList());
                }
                activity.recyclerView.post(new FocusRunnable(activity, 3));
                break;
            default:
                String str = (String) object;
                activity.getClass();
                if (str != null && !str.isEmpty()) {
                    Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
