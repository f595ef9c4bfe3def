package app.ui;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * On the UI thread, with the group looked up for the live player: when it is still the current
 * group, its shown name and custom flag are taken over; a late result for an older group changes
 * nothing.
 */
public final class GroupInfoUpdateTask implements Runnable {
    public final VideoPlayerActivity_TV activity;
    public final long groupId;
    public final String groupName;
    public final boolean isCustom;

    public GroupInfoUpdateTask(VideoPlayerActivity_TV activity, long groupId, String groupName, boolean isCustom) {
        this.activity = activity;
        this.groupId = groupId;
        this.groupName = groupName;
        this.isCustom = isCustom;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed() || activity.currentGroupId != groupId) {
            return;
        }
        activity.currentGroupName = groupName;
        activity.isCustomGroup = isCustom;
    }
}
