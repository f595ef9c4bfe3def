package app.ui;

import android.view.View;

import com.albevo.wave_iptv.entity.GroupEntity;

/**
 * Click listener chosen by kind. Kind 12: a row of the films group drawer opens its group.
 * Kind 27 cancels the profile's playlist choice, 28 and 29 pick a playlist in it.
 * (Other kinds belong to other screens and are added with them.)
 */
public final class ViewClickHandler implements View.OnClickListener {
    public final Object owner;
    public final Object target;
    public final int kind;

    public ViewClickHandler(Object owner, Object target, int kind) {
        this.owner = owner;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 12: {
                FilmsGroupsAdapter adapter = (FilmsGroupsAdapter) owner;
                int position = ((DrawerGroupViewHolder) target).getBindingAdapterPosition();
                if (position < 0 || position >= adapter.getItemCount()) return;
                GroupEntity group = (GroupEntity) adapter.groups.get(position);
                adapter.selectedGroupId = group.getId();
                adapter.activity.openGroup(group);
                return;
            }
            case 27:
                // The playlist choice's cancel button.
                ((android.app.Dialog) target).cancel();
                return;
            case 28:
            case 29:
                // A row of the playlist choice: that playlist opens with the chosen profile.
                ((PlaylistSelectionCallback) owner).onPlaylistSelected((com.albevo.wave_iptv.entity.PlaylistEntity) target);
                return;
            default:
                return;
        }
    }
}
