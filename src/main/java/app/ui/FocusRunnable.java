package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.PlaylistManagementActivity;
import com.myapp.wave.R;

/**
 * Focus steps of the playlist management screen, by kind: 1 the list itself, 2 the same when the
 * profile is not found (the title keeps its plain text), 0, 3 and 4 after the list changed (loaded,
 * or back from the add and edit screens): the first row's
 * "set active" button, or the add button when there is no playlist, else the list.
 */
public final class FocusRunnable implements Runnable {
    public final PlaylistManagementActivity activity;
    public final int kind;

    public FocusRunnable(PlaylistManagementActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
            case 2:
                activity.recyclerView.requestFocus();
                return;
            default:
                RecyclerView.ViewHolder first = activity.recyclerView.findViewHolderForAdapterPosition(0);
                View target = null;
                if (first != null) {
                    target = first.itemView.findViewById(activity.adapter.getItemCount() > 1 ? R.id.btnSetActive : R.id.btnAddPlaylistFooter);
                }
                if (target == null || target.getVisibility() != View.VISIBLE || !target.requestFocus()) {
                    activity.recyclerView.requestFocus();
                }
        }
    }
}
