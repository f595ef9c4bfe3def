/*
 * Applies a loaded group list to the TV player screen. It hides the EPG spinner, submits the list
 * to the group adapter, and restores the group selection either by id or by position. It then
 * loads the channels of the chosen group. When no group can be resolved, it instead empties the
 * channel and EPG lists and resets the related state. Every field it touches belongs to the host,
 * which must be a VideoPlayerActivity_TV, because each access casts to that type.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.ListAdapter;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.BaseActivity;
import com.albevo.wave_iptv.GlobalSearchActivity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.albevo.wave_iptv.entity.GroupEntity;

import app.data.SessionManager2;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds the arguments for one deferred update. The only constructor fixes mode to 1.
 */
public final class ContentUpdateRunnable implements Runnable {

    public final int mode;
    public final BaseActivity host;
    public final Serializable payload;
    public final Object extra;
    public final Object database;
    /**
     * A groupId of -1 means no id is known, so the saved position is used instead. Long.MIN_VALUE
     * is never copied into the channel adapter and never triggers a channel load.
     */
    public final long groupId;
    /**
     * The row to select when groupId is -1. A value of -1 here also suppresses the scroll.
     */
    public final int position;

    /**
     * The argument order differs from the field order: the list becomes payload and the group
     * entity becomes extra.
     */
    public ContentUpdateRunnable(VideoPlayerActivity_TV videoPlayerActivity_TV, ArrayList arrayList, long j, int i, GroupEntity groupEntity, AppDatabase appDatabase) {
        mode = 1;
        host = videoPlayerActivity_TV;
        payload = arrayList;
        groupId = j;
        position = i;
        extra = groupEntity;
        database = appDatabase;
    }

    @Override
    public final void run() {
        final Object target = database;
        final Serializable snapshot = payload;
        final Object extraData = extra;
        final BaseActivity activity = host;
        // mode is always 1 here, so only the default branch runs.
        switch (mode) {
            default:
                // The EPG spinner is hidden first, even when the group adapter is missing.
                View epgProgress = ((VideoPlayerActivity_TV) activity).epgProgressBar;
                if (epgProgress != null) {
                    epgProgress.setVisibility(View.GONE);
                }
                ListAdapter groupAdapter = ((VideoPlayerActivity_TV) activity).groupAdapter;
                long j2 = this.groupId;
                GroupEntity groupEntity = (GroupEntity) extraData;
                // With a null adapter, all selection and scrolling is skipped, but the
                // channel-loading decision below still runs.
                if (groupAdapter != null) {
                    groupAdapter.submitList((ArrayList) snapshot);
                    int i2 = this.position;
                    // Example: groupId 42 selects the row whose group id is 42, while groupId -1
                    // with position 3 selects row 3.
                    if (j2 != -1) {
                        ((VideoPlayerActivity_TV) activity).groupAdapter.setSelectedPositionByGroupId(j2);
                    } else {
                        ((VideoPlayerActivity_TV) activity).groupAdapter.setSelectedPosition(i2);
                    }
                    ChannelNavigatorAdapter channelNavigatorAdapter = ((VideoPlayerActivity_TV) activity).channelAdapter3;
                    // Long.MIN_VALUE is kept out of selectedId, but -1 is copied through.
                    if (channelNavigatorAdapter != null && j2 != Long.MIN_VALUE) {
                        channelNavigatorAdapter.selectedId = j2;
                    }
                    // In favorites mode, the id -999 replaces the selection just made in both the
                    // group and channel adapters. Any exception here is swallowed, so the rest of
                    // the update still runs.
                    try {
                        if (((VideoPlayerActivity_TV) activity).isFromFavorites) {
                            ((VideoPlayerActivity_TV) activity).groupAdapter.setSelectedPositionByGroupId(-999L);
                            if (((VideoPlayerActivity_TV) activity).channelAdapter3 != null) {
                                ((VideoPlayerActivity_TV) activity).channelAdapter3.selectedId = -999L;
                            }
                        }
                    } catch (Exception e2) {
                        // Ignorer l'erreur
                    }
                    // The scroll is posted to the list view's queue rather than run immediately.
                    if (i2 != -1 && ((VideoPlayerActivity_TV) activity).channelListView != null) {
                        ((VideoPlayerActivity_TV) activity).channelListView.post(new ListScrollRunnable((VideoPlayerActivity_TV) activity, i2, 4));
                    }
                    if (groupEntity != null) {
                        if (groupEntity.getCustomName() != null) {
                            groupEntity.getCustomName();
                        } else {
                            groupEntity.getOriginalName();
                        }
                    }
                }
                AppDatabase appDatabase = (AppDatabase) target;
                // A non-null group entity takes priority over groupId, and its own id drives the
                // channel load.
                if (groupEntity != null) {
                    ((VideoPlayerActivity_TV) activity).loadChannelsForGroup(groupEntity.getId());
                } else if (j2 != -1 && j2 != Long.MIN_VALUE) {
                    ((VideoPlayerActivity_TV) activity).loadChannelsForGroup(j2);
                } else {
                    // No group could be resolved. The spinners are hidden, the channel and EPG
                    // lists emptied, recent ids cleared, the tab reset to 0 and focus moved to the
                    // channel list, leaving an empty but idle screen.
                    View categoryProgress = ((VideoPlayerActivity_TV) activity).categoryProgressBar;
                    if (categoryProgress != null) {
                        categoryProgress.setVisibility(View.GONE);
                    }
                    View channelProgress = ((VideoPlayerActivity_TV) activity).channelProgressBar;
                    if (channelProgress != null) {
                        channelProgress.setVisibility(View.GONE);
                    }
                    if (((VideoPlayerActivity_TV) activity).channelAdapter3 != null) {
                        ((VideoPlayerActivity_TV) activity).channelAdapter3.submitList(null);
                    }
                    ((VideoPlayerActivity_TV) activity).recentChannelIds.clear();
                    ListAdapter epgAdapter = ((VideoPlayerActivity_TV) activity).epgAdapter2;
                    if (epgAdapter != null) {
                        epgAdapter.submitList(null);
                    }
                    ((VideoPlayerActivity_TV) activity).activeTab = 0;
                    if (((VideoPlayerActivity_TV) activity).channelListView != null) {
                        ((VideoPlayerActivity_TV) activity).channelListView.requestFocus();
                        return;
                    }
                }
                return;
        }
    }
}
