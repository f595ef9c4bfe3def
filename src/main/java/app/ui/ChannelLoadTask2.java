/*
 * Loads the channels of one group, or of the favourites list, from the app database off the main
 * thread. It records the group's name, custom flag and context id on the activity, then may cache
 * the list under a key. It fills the channel adapter and then posts a completion task to the UI
 * thread. A missing group or any exception posts an error task instead, and the navigation timing
 * is logged.
 */
package app.ui;

import android.os.SystemClock;
import android.util.Log;

import com.myapp.wave.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.ArrayList;
import java.util.List;

public final class ChannelLoadTask2 implements Runnable {
    /**
     * Selects the branch in run(): 0 is set by the group-loading constructor and 1 by the
     * database-carrying constructor.
     */
    public final int mode;
    public final VideoPlayerActivity_TV activity;
    public final long groupId;
    public final Object payload;
    public final long startTime;
    public final long endTime;
    public final long selectedChannelId;

    /**
     * The fifth long is the navigation start time, and cacheKey may be null to skip caching.
     */
    public ChannelLoadTask2(VideoPlayerActivity_TV activity, long groupId, long startTime, long endTime, long navigationStartTime, String cacheKey) {
        this.mode = 0;
        this.activity = activity;
        this.groupId = groupId;
        this.startTime = startTime;
        this.endTime = endTime;
        // The navigation start time is stored in selectedChannelId; in mode 0, run() reads it back
        // as the value passed to logNavigatorPerf.
        this.selectedChannelId = navigationStartTime;
        this.payload = cacheKey;
    }

    public ChannelLoadTask2(VideoPlayerActivity_TV activity, long groupId, AppDatabase database, long startTime, long endTime, long selectedChannelId) {
        this.mode = 1;
        this.activity = activity;
        this.groupId = groupId;
        this.payload = database;
        this.startTime = startTime;
        this.endTime = endTime;
        this.selectedChannelId = selectedChannelId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0: {
                VideoPlayerActivity_TV activity = this.activity;
                long groupId = this.groupId;
                long startTime = this.startTime;
                long endTime = this.endTime;
                long navigationStartTime = this.selectedChannelId;
                String cacheKey = (String) this.payload;
                activity.getClass();
                try {
                    AppDatabase db = AppDatabase.getInstance(activity);
                    List<ChaineTVEntity> list;
                    // Group ids -1 and -999 stand for the favourites list
                    if (groupId == -1 || groupId == -999) {
                        activity.currentGroupName = activity.getString(R.string.favoris);
                        // Both favourites ids are normalised to -999 as the group context.
                        activity.currentGroupContextId = -999L;
                        activity.isCustomGroup = false;
                        list = db.getChaineFavoriteDao().getFavoriteChannels(startTime, endTime);
                    } else {
                        GroupEntity group = db.getGroupDao().findById(groupId);
                        // An unknown id still updates the context fields, so the activity reflects
                        // the requested group. The method then posts task 24 and returns without
                        // touching the adapter.
                        if (group == null) {
                            Log.w("VideoPlayerActivity_TV", "loadChannelsForGroup: Groupe ID " + groupId + " non trouvé");
                            activity.isCustomGroup = false;
                            activity.currentGroupContextId = groupId;
                            activity.runOnUiThread(new PlayerActionTask2(activity, 24));
                            VideoPlayerActivity_TV.logNavigatorPerf(navigationStartTime, "loadChannelsForGroup(" + groupId + ")");
                            return;
                        }
                        // A custom name, when present, takes precedence over the original name.
                        activity.currentGroupName = group.getCustomName() != null ? group.getCustomName() : group.getOriginalName();
                        activity.isCustomGroup = group.isCustom();
                        activity.currentGroupContextId = groupId;
                        list = VideoPlayerActivity_TV.getChannelsForGroup(db, startTime, endTime, group);
                    }
                    // Copies the DAO result, so later work is done on a list owned by this task.
                    ArrayList<ChaineTVEntity> channelsForCurrentGroup = new ArrayList<>(list);
                    String groupName = activity.currentGroupName;
                    boolean isCustom = activity.isCustomGroup;
                    long groupContextId = activity.currentGroupContextId;
                    int findCurrentChannelIndex = activity.findCurrentChannelIndex(channelsForCurrentGroup);
                    // Prefers the current channel's position, then the first entry, then -1. For
                    // example, a 10-item list without the current channel gives 0, and an empty
                    // list gives -1.
                    int indexToSelect = findCurrentChannelIndex != -1 ? findCurrentChannelIndex : !channelsForCurrentGroup.isEmpty() ? 0 : -1;
                    long contextId = (groupId == -1 || groupId == -999) ? -999L : groupId;
                    // Empty results and loads without a key are never cached, so only non-empty
                    // lists can be served from the cache.
                    if (cacheKey != null && !channelsForCurrentGroup.isEmpty()) {
                        // The cache is shared with other threads, so writes are made while holding
                        // its lock. The entry gets its own copy of the list and is stamped with
                        // uptimeMillis.
                        synchronized (activity.channelCache) {
                            activity.channelCache.put(cacheKey, new NavigatorCacheEntry(SystemClock.uptimeMillis(), new ArrayList(channelsForCurrentGroup), groupName, isCustom, groupContextId));
                        }
                    }
                    // A separate copy is handed to the adapter and the UI task, so changes there
                    // cannot alter the cached list.
                    ArrayList<ChaineTVEntity> channelsToApply = new ArrayList<>(channelsForCurrentGroup);
                    activity.populateChannelAdapter(channelsToApply, indexToSelect, contextId, endTime);
                    // Passes the raw findCurrentChannelIndex, which may be -1, rather than
                    // indexToSelect.
                    activity.runOnUiThread(new ChannelLoadedTask(activity, groupName, isCustom, groupContextId, channelsToApply, findCurrentChannelIndex, groupId, navigationStartTime));
                    return;
                } catch (Exception e) {
                    Log.e("VideoPlayerActivity_TV", "Erreur lors du chargement des chaînes pour le groupe " + groupId, e);
                    activity.runOnUiThread(new PlayerActionTask2(activity, 25));
                    VideoPlayerActivity_TV.logNavigatorPerf(navigationStartTime, "loadChannelsForGroup(" + groupId + ")");
                    return;
                }
            }
        }
    }
}
