/*
 * Loads a channel list and the selected group into both the shared ChannelCache and the TV player
 * activity's fields, then picks the current channel. It first rebuilds the activity's
 * recentChannelIds from the non-null channels. If a group name is present, it stores the group
 * name, list, index and group id in ChannelCache, mirrors them on the activity and sets
 * cacheInitialized. With no group name it clears the cache instead and resets the activity to its
 * empty state: -1 ids, a null group and a null channel.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import stringutil.KeyBuilder;

import java.util.ArrayList;
import java.util.Iterator;

public final class ChannelCacheInitRunnable implements Runnable {
    public final VideoPlayerActivity_TV activity;
    public final ArrayList channels;
    public final int channelId;
    public final int channelIndex;
    public final String groupName;
    public final long groupId;

    /**
     * Argument order is list, group name, index, group id, channel id. The index and the channel
     * id are both ints, so swapping them still compiles but selects the wrong channel.
     */
    public ChannelCacheInitRunnable(VideoPlayerActivity_TV videoPlayerActivity_TV, ArrayList arrayList, String str, int i, long j, int i2) {
        this.activity = videoPlayerActivity_TV;
        this.channels = arrayList;
        this.groupName = str;
        this.channelIndex = i;
        this.groupId = j;
        this.channelId = i2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
        // The list is cleared before refilling so that ids from a previous list do not linger.
        // Null entries are skipped, so the id list can be shorter than channels.
        videoPlayerActivity_TV.recentChannelIds.clear();
        ArrayList arrayList = this.channels;
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            ChaineTVEntity chaineTVEntity = (ChaineTVEntity) it.next();
            if (chaineTVEntity != null) {
                videoPlayerActivity_TV.recentChannelIds.add(Integer.valueOf(chaineTVEntity.id));
            }
        }
        String str2 = this.groupName;
        // Only a null group name decides between filling and clearing the cache. The index and the
        // ids play no part in that choice.
        if (str2 != null) {
            ChannelCache.setCurrentGroupName(str2);
            ChannelCache.setChannels(arrayList);
            int i = this.channelIndex;
            ChannelCache.setCurrentIndex(i);
            long j = this.groupId;
            ChannelCache.setCurrentGroupId(j);
            videoPlayerActivity_TV.currentGroupId = j;
            videoPlayerActivity_TV.currentGroupName = str2;
            int i2 = this.channelId;
            videoPlayerActivity_TV.lastChannelId = i2;
            // First choice is the entry at channelIndex. It is used only when the id is not -1 and
            // the index is in range with a non-null entry. For example, index 3 on a 3-element
            // list fails the bound check and falls through to the id search.
            if (i2 != -1 && !arrayList.isEmpty() && i >= 0 && i < arrayList.size() && arrayList.get(i) != null) {
                videoPlayerActivity_TV.setCurrentChannel((ChaineTVEntity) arrayList.get(i));
                Log.d("VideoPlayerActivity_TV", "initializeChannelCache (UI): currentChannelEntity initialisé avec la chaîne: " + VideoPlayerActivity_TV.getChannelName(videoPlayerActivity_TV.currentChannel) + " (ID: " + videoPlayerActivity_TV.currentChannel.id + ", PlaylistId: " + videoPlayerActivity_TV.currentChannel.playlistId + ")");
            } else if (i2 != -1 && !arrayList.isEmpty()) {
                Iterator it2 = arrayList.iterator();
                while (it2.hasNext()) {
                    ChaineTVEntity chaineTVEntity2 = (ChaineTVEntity) it2.next();
                    if (chaineTVEntity2 != null && chaineTVEntity2.id == i2) {
                        videoPlayerActivity_TV.setCurrentChannel(chaineTVEntity2);
                        Log.d("VideoPlayerActivity_TV", "initializeChannelCache (UI): currentChannelEntity trouvé par ID: " + VideoPlayerActivity_TV.getChannelName(videoPlayerActivity_TV.currentChannel) + " (ID: " + videoPlayerActivity_TV.currentChannel.id + ", PlaylistId: " + videoPlayerActivity_TV.currentChannel.playlistId + ")");
                        break;
                    }
                }
            }
            StringBuilder sb = new StringBuilder("initializeChannelCache (UI): Variables groupe joué initialisées - GroupId: ");
            sb.append(videoPlayerActivity_TV.currentGroupId);
            sb.append(", GroupName: '");
            sb.append(videoPlayerActivity_TV.currentGroupName);
            sb.append("', ChannelId: ");
            KeyBuilder.appendAndLog(sb, videoPlayerActivity_TV.lastChannelId, "VideoPlayerActivity_TV");
            // The flag is raised only after the cache and the activity fields have all been
            // written.
            videoPlayerActivity_TV.cacheInitialized = true;
        } else {
            Log.e("VideoPlayerActivity_TV", "initializeChannelCache (UI): groupNameToCache est null, cache non mis à jour.");
            videoPlayerActivity_TV.cacheInitialized = false;
            // On the error path the flag is lowered first, then the cache and the activity fields
            // are reset, so a later read of cacheInitialized sees false.
            ChannelCache.clear();
            videoPlayerActivity_TV.currentGroupId = -1L;
            videoPlayerActivity_TV.currentGroupName = null;
            videoPlayerActivity_TV.lastChannelId = -1;
            videoPlayerActivity_TV.setCurrentChannel(null);
        }
    }
}
