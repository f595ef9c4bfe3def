package app.ui;

import android.view.View;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.ArrayList;

/**
 * On the main thread, after the navigator has loaded a group: the group's channels go into the
 * channel column, the current channel (index, -1 when it is not in the group) is selected, the
 * progress spinner goes away and the load time is logged.
 */
public final class ChannelLoadedTask implements Runnable {
    public final VideoPlayerActivity_TV activity;
    public final String groupName;
    public final boolean isCustom;
    public final long groupContextId;
    public final ArrayList<ChaineTVEntity> channels;
    public final int index;
    public final long groupId;
    public final long startTime;

    public ChannelLoadedTask(VideoPlayerActivity_TV activity, String groupName, boolean isCustom, long groupContextId,
                             ArrayList<ChaineTVEntity> channels, int index, long groupId, long startTime) {
        this.activity = activity;
        this.groupName = groupName;
        this.isCustom = isCustom;
        this.groupContextId = groupContextId;
        this.channels = channels;
        this.index = index;
        this.groupId = groupId;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        VideoPlayerActivity_TV a = activity;
        if (a.isFinishing() || a.isDestroyed()) return;
        a.currentGroupName = groupName;
        a.isCustomGroup = isCustom;
        a.currentGroupContextId = groupContextId;
        if (a.categoryProgressBar != null) a.categoryProgressBar.setVisibility(View.GONE);
        ChannelNavigatorAdapter adapter = a.channelAdapter3;
        if (adapter != null) {
            adapter.groupId = groupId;
            adapter.submitList(channels, () -> {
                if (index >= 0) adapter.setSelectedPosition(index);
            });
        }
        VideoPlayerActivity_TV.logNavigatorPerf(startTime, "loadChannelsForGroup(" + groupId + ")");
    }
}
