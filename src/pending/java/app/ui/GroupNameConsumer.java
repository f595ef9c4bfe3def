package app.ui;

import android.view.View;

import com.albevo.wave_iptv.entity.GroupEntity;

import callbacks.ResultConsumer;

/**
 * If a group is found, show its custom name in the subtitle view.
 * Otherwise, or on error, hide the subtitle view.
 */
public final class GroupNameConsumer implements ResultConsumer {
    /**
     * Mode 0 handles a lookup result, and any other mode handles an error.
     */
    public final int mode;

    /**
     * The View Holder bound to the list entry.
     */
    public final MediaViewHolder holder;

    public GroupNameConsumer(MediaViewHolder mediaViewHolder, int i) {
        this.mode = i;
        this.holder = mediaViewHolder;
    }

    @Override
    public final void accept(Object obj) {
        switch (mode) {
            case 0:
                GroupEntity groupEntity = (GroupEntity) obj;
                if (groupEntity != null) {
                    // A null custom name is set as is, which empties the text instead of falling
                    // back to another name.
                    this.holder.subtitle.setText(groupEntity.getCustomName());
                    this.holder.subtitle.setVisibility(View.VISIBLE);
                } else {
                    this.holder.subtitle.setVisibility(View.GONE);
                }
                return;
            default:
                Throwable th = (Throwable) obj;
                this.holder.subtitle.setVisibility(View.GONE);
                return;
        }
    }
}
