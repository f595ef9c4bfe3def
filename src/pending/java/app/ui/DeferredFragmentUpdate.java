package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import broadcast.BroadcastHelper;
import notice.NoticeBar;

import com.myapp.wave.R;
import com.albevo.wave_iptv.GroupListFragment;
import com.albevo.wave_iptv.PlaylistSettingsFragment;

import java.util.ArrayList;

/**
 * Runs a queued result against a fragment. Mode 0 updates one group in a GroupListFragment; mode 1
 * updates the status text and progress bar of a PlaylistSettingsFragment. Only the constructors
 * set mode, and each one stores the matching fragment type.
 */
public final class DeferredFragmentUpdate implements Runnable {
    public final int mode;
    public final Fragment fragment;
    public final boolean success;
    public final int position;
    public final String text;

    /**
     * Mode 0: position must be a valid index into the fragment's groups list, or get throws
     * IndexOutOfBoundsException.
     */
    public DeferredFragmentUpdate(GroupListFragment groupListFragment, boolean success, int position, String text) {
        this.mode = 0;
        this.fragment = groupListFragment;
        this.success = success;
        this.position = position;
        this.text = text;
    }

    public DeferredFragmentUpdate(PlaylistSettingsFragment playlistSettingsFragment, boolean success, String text, int position) {
        this.mode = 1;
        this.fragment = playlistSettingsFragment;
        this.success = success;
        this.text = text;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            // The constructors only ever set 0 or 1, so this branch is mode 1 and the cast holds.
            default: {
                PlaylistSettingsFragment playlistSettingsFragment = (PlaylistSettingsFragment) this.fragment;
                // Once the fragment is detached nothing is touched.
                if (!playlistSettingsFragment.isAdded()) {
                    return;
                }
                if (playlistSettingsFragment.statusView != null) {
                    TextView textView = playlistSettingsFragment.statusView;
                    String shownText = this.success ? this.text : "";
                    textView.setText(shownText);
                    // 0 is View.VISIBLE and 8 is View.GONE. The status shows only on success with
                    // non-empty text. On failure it is cleared and hidden.
                    textView.setVisibility(this.success && !this.text.isEmpty() ? 0 : 8);
                }
                if (playlistSettingsFragment.progressBar == null) return;
                playlistSettingsFragment.progressBar.setProgress(this.success ? this.position : 0);
                ProgressBar progressBar = playlistSettingsFragment.progressBar;
                // On failure the bar is reset to 0 and hidden. On success it stays hidden while
                // position is 0.
                progressBar.setVisibility(this.success && this.position > 0 ? 0 : 8);
                return;
            }
            case 0: {
                GroupListFragment groupListFragment = (GroupListFragment) this.fragment;
                if (this.success) {
                    ArrayList groups = groupListFragment.groups;
                    ((GroupItem) groups.get(this.position)).name = this.text;
                    RecyclerView.Adapter adapter = groupListFragment.adapter;
                    if (adapter != null) {
                        adapter.notifyItemChanged(this.position);
                    }
                    View view = groupListFragment.getView();
                    if (view != null) {
                        String message = groupListFragment.getString(R.string.ui_groupe_renomm_avec_succs);
                        NoticeBar.make(view, -1, message).show();
                    }
                    Intent intent = new Intent("com.albevo.wave_iptv.ACTION_GROUP_NAME_CHANGED");
                    // Checking getContext first keeps requireContext from throwing when the
                    // fragment is detached.
                    if (groupListFragment.getContext() != null) {
                        BroadcastHelper.getInstance(groupListFragment.requireContext()).send(intent);
                    }
                } else {
                    View view = groupListFragment.getView();
                    // Without a root view there is nowhere to show the error notice, so nothing is
                    // reported.
                    if (view == null) return;
                    String message = groupListFragment.getString(R.string.error_erreur_lors_du_renommage);
                    NoticeBar.make(view, 0, message).show();
                }
                return;
            }
        }
    }
}
