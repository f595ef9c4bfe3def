// Parked part of app.ui.DeferredFragmentUpdate: members whose targets are not in the build yet, verbatim.

// in: imports of DeferredFragmentUpdate
import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import broadcast.BroadcastHelper;
import notice.NoticeBar;
import com.albevo.wave_iptv.GroupListFragment;
import java.util.ArrayList;

// in: class body of DeferredFragmentUpdate
    public DeferredFragmentUpdate(GroupListFragment groupListFragment, boolean success, int position, String text) {
        // Mode 0 selects the group-rename result branch of run(). The other fields hold the
        // outcome, the row index and the new name.
        this.mode = 0;
        this.fragment = groupListFragment;
        this.success = success;
        this.position = position;
        this.text = text;
    }


// in: switch of run()
            case 0: {
                GroupListFragment groupListFragment = (GroupListFragment) this.fragment;
                if (this.success) {
                    // On success, the in-memory group at position is renamed and only that row is
                    // rebound. The position must be a valid index into groups, or get throws.
                    ArrayList groups = groupListFragment.groups;
                    ((GroupItem) groups.get(this.position)).name = this.text;
                    RecyclerView.Adapter adapter = groupListFragment.adapter;
                    if (adapter != null) {
                        adapter.notifyItemChanged(this.position);
                    }
                    View view = groupListFragment.getView();
                    // The success notice is shown only while the fragment still has a view.
                    if (view != null) {
                        String message = groupListFragment.getString(R.string.ui_groupe_renomm_avec_succs);
                        NoticeBar.make(view, -1, message).show();
                    }
                    Intent intent = new Intent("com.albevo.wave_iptv.ACTION_GROUP_NAME_CHANGED");
                    // The change broadcast is sent only when a context exists, because
                    // requireContext throws when the fragment has none.
                    if (groupListFragment.getContext() != null) {
                        BroadcastHelper.getInstance(groupListFragment.requireContext()).send(intent);
                    }
                } else {
                    View view = groupListFragment.getView();
                    // On failure with no view attached, the method returns without any notice.
                    if (view == null) return;
                    String message = groupListFragment.getString(R.string.error_erreur_lors_du_renommage);
                    NoticeBar.make(view, 0, message).show();
                }
                return;
            }
