/*
 * Runs channel-group work for the TV player activity, with type choosing the branch. Type 0 moves
 * to the next channel of a group and type 3 to the previous one. Type 1 clears the activity's
 * custom-group flag, and any other value loads the group's display name. Types 0 and 3 and the
 * default query the database inside run(), then post their UI step through runOnUiThread: a
 * ChannelSwitchRunnable for a switch, a GroupInfoUpdateTask for the name, or a new type 1 task
 * when the group row is missing. The switch branches read the activity's currentChannel and the
 * session's active user and playlist.
 */
package app.ui;

import android.util.Log;

import app.data.SessionManager2;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * type picks the branch of run(), and every branch uses groupId, either to search, to look up or
 * to compare with the current group.
 */
public final class ChannelSwitchTask2 implements Runnable {
    public final int type;
    public final VideoPlayerActivity_TV activity;
    public final long groupId;

    /**
     * The type comes last in the argument list, as in the new ChannelSwitchTask2(activity,
     * groupId, 1) that the default branch posts.
     */
    public ChannelSwitchTask2(VideoPlayerActivity_TV videoPlayerActivity_TV, long groupId, int i) {
        this.type = i;
        this.activity = videoPlayerActivity_TV;
        this.groupId = groupId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        List channels;
        final VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
        long groupId = this.groupId;
        int i = 0;
        // Type 2 and any other value not listed here fall through to the default branch.
        switch (this.type) {
            case 0:
                // When no activity was given, this throws NullPointerException before the try, so
                // that case leaves run() instead of being logged.
                videoPlayerActivity_TV.getClass();
                try {
                    AppDatabase appDatabase = AppDatabase.getInstance(videoPlayerActivity_TV);
                    long activePlaylistId = videoPlayerActivity_TV.getActivePlaylistId();
                    long activeUserId = SessionManager2.getInstance(videoPlayerActivity_TV).getActiveUserId();
                    Log.d("VideoPlayerActivity_TV", "switchToNextChannel: Début recherche - groupId=" + groupId + ", activePlaylistId=" + activePlaylistId + ", activeUserId=" + activeUserId);
                    // A -1 from either lookup ends the switch with an error log, posts nothing and
                    // leaves the channel as it is.
                    if (activePlaylistId == -1 || activeUserId == -1) {
                        Log.e("VideoPlayerActivity_TV", "switchToNextChannel: Invalid Playlist ID ou User ID");
                        return;
                    }
                    // The result is cast to ArrayList below, and any other list type throws
                    // ClassCastException, which the catch at the end of this case logs.
                    channels = VideoPlayerActivity_TV.getChannelsForGroupId(appDatabase, activeUserId, activePlaylistId, groupId);
                    Log.d("VideoPlayerActivity_TV", "switchToNextChannel: Chaînes trouvées pour groupe " + groupId + ": " + Integer.valueOf(((ArrayList) channels).size()));
                    ArrayList arrayList = (ArrayList) channels;
                    // With no channels this branch only logs diagnostics. It reads the group row
                    // to tell a missing group from one whose playlist differs from the active one,
                    // and every outcome returns without switching.
                    if (arrayList.isEmpty()) {
                        Log.w("VideoPlayerActivity_TV", "switchToNextChannel: Aucune chaîne trouvée dans le groupe joué");
                        Log.w("VideoPlayerActivity_TV", "switchToNextChannel: DIAGNOSTIC - Vérification existence du groupe...");
                        GroupEntity group = appDatabase.getGroupDao().findById(groupId);
                        if (group != null) {
                            Log.w("VideoPlayerActivity_TV", "switchToNextChannel: DIAGNOSTIC - Groupe existe: ID=" + group.getId() + ", nom='" + group.getOriginalName() + "', playlistId=" + group.getPlaylistId() + ", userId=" + group.userId);
                            if (group.getPlaylistId() != activePlaylistId) {
                                Log.e("VideoPlayerActivity_TV", "switchToNextChannel: PROBLÈME - Le groupe appartient à la playlist " + group.getPlaylistId() + " mais nous cherchons dans la playlist " + activePlaylistId);
                                return;
                            }
                            return;
                        }
                        Log.e("VideoPlayerActivity_TV", "switchToNextChannel: DIAGNOSTIC - Groupe " + groupId + " n'existe pas!");
                        return;
                    }
                    // A linear search for the current channel by id leaves i3 as its index, or -1
                    // when the list does not hold it. A null currentChannel throws here and ends
                    // in the catch's error log.
                    int i3 = 0;
                    while (true) {
                        if (i3 >= arrayList.size()) {
                            i3 = -1;
                            break;
                        } else if (((ChaineTVEntity) arrayList.get(i3)).id == videoPlayerActivity_TV.currentChannel.id) {
                            break;
                        } else {
                            i3++;
                        }
                    }
                    Log.d("VideoPlayerActivity_TV", "switchToNextChannel: Index chaîne courante (" + videoPlayerActivity_TV.currentChannel.id + " - " + VideoPlayerActivity_TV.getChannelName(videoPlayerActivity_TV.currentChannel) + "): " + i3);
                    if (i3 == -1) {
                        Log.w("VideoPlayerActivity_TV", "switchToNextChannel: Chaîne courante non trouvée dans le groupe");
                        return;
                    }
                    // The index wraps past the end: with 5 channels and the current one at index
                    // 4, (4 + 1) % 5 = 0 selects the first channel. In a one-channel group it
                    // selects the current channel again.
                    int nextIndex = (i3 + 1) % arrayList.size();
                    ChaineTVEntity chaineTVEntity = (ChaineTVEntity) arrayList.get(nextIndex);
                    Log.d("VideoPlayerActivity_TV", "switchToNextChannel: Passage à l'index " + nextIndex + " - Chaîne: " + VideoPlayerActivity_TV.getChannelName(chaineTVEntity) + " (ID=" + chaineTVEntity.id + ")");
                    // The switch itself runs on the UI thread. The runnable gets the new index,
                    // the whole list and the target channel, and its last argument is 0 here and 1
                    // in the previous-channel branch.
                    videoPlayerActivity_TV.runOnUiThread(new ChannelSwitchRunnable(videoPlayerActivity_TV, nextIndex, channels, chaineTVEntity, 0));
                    return;
                } catch (Exception e) {
                    Log.e("VideoPlayerActivity_TV", "Erreur lors du changement vers chaîne suivante", e);
                    return;
                }
            case 1:
                // This type runs later on the UI thread, so it does nothing once the activity is
                // finishing or destroyed.
                if (videoPlayerActivity_TV.isFinishing() || videoPlayerActivity_TV.isDestroyed()) {
                    return;
                }
                // The flag is cleared only when the group looked up is still the current one; a
                // task for another group changes nothing.
                if (videoPlayerActivity_TV.currentGroupId == groupId) {
                    videoPlayerActivity_TV.isCustomGroup = false;
                    return;
                }
                return;
            case 3:
                videoPlayerActivity_TV.getClass();
                try {
                    AppDatabase appDatabase2 = AppDatabase.getInstance(videoPlayerActivity_TV);
                    long activePlaylistId2 = videoPlayerActivity_TV.getActivePlaylistId();
                    long activeUserId2 = SessionManager2.getInstance(videoPlayerActivity_TV).getActiveUserId();
                    Log.d("VideoPlayerActivity_TV", "switchToPreviousChannel: Début recherche - groupId=" + groupId + ", activePlaylistId=" + activePlaylistId2 + ", activeUserId=" + activeUserId2);
                    if (activePlaylistId2 == -1 || activeUserId2 == -1) {
                        Log.e("VideoPlayerActivity_TV", "switchToPreviousChannel: Invalid Playlist ID ou User ID");
                        return;
                    }
                    channels = VideoPlayerActivity_TV.getChannelsForGroupId(appDatabase2, activeUserId2, activePlaylistId2, groupId);
                    Log.d("VideoPlayerActivity_TV", "switchToPreviousChannel: Chaînes trouvées pour groupe " + groupId + ": " + Integer.valueOf(((ArrayList) channels).size()));
                    ArrayList arrayList2 = (ArrayList) channels;
                    if (arrayList2.isEmpty()) {
                        Log.w("VideoPlayerActivity_TV", "switchToPreviousChannel: Aucune chaîne trouvée dans le groupe joué");
                        Log.w("VideoPlayerActivity_TV", "switchToPreviousChannel: DIAGNOSTIC - Vérification existence du groupe...");
                        GroupEntity group2 = appDatabase2.getGroupDao().findById(groupId);
                        if (group2 != null) {
                            Log.w("VideoPlayerActivity_TV", "switchToPreviousChannel: DIAGNOSTIC - Groupe existe: ID=" + group2.getId() + ", nom='" + group2.getOriginalName() + "', playlistId=" + group2.getPlaylistId() + ", userId=" + group2.userId);
                            if (group2.getPlaylistId() != activePlaylistId2) {
                                Log.e("VideoPlayerActivity_TV", "switchToPreviousChannel: PROBLÈME - Le groupe appartient à la playlist " + group2.getPlaylistId() + " mais nous cherchons dans la playlist " + activePlaylistId2);
                                return;
                            }
                            return;
                        }
                        Log.e("VideoPlayerActivity_TV", "switchToPreviousChannel: DIAGNOSTIC - Groupe " + groupId + " n'existe pas!");
                        return;
                    }
                    // This is the same search as in the next-channel branch, using i, which starts
                    // at 0.
                    while (true) {
                        if (i >= arrayList2.size()) {
                            i = -1;
                            break;
                        } else if (((ChaineTVEntity) arrayList2.get(i)).id == videoPlayerActivity_TV.currentChannel.id) {
                            break;
                        } else {
                            i++;
                        }
                    }
                    Log.d("VideoPlayerActivity_TV", "switchToPreviousChannel: Index chaîne courante (" + videoPlayerActivity_TV.currentChannel.id + " - " + VideoPlayerActivity_TV.getChannelName(videoPlayerActivity_TV.currentChannel) + "): " + i);
                    if (i == -1) {
                        Log.w("VideoPlayerActivity_TV", "switchToPreviousChannel: Chaîne courante non trouvée dans le groupe");
                        return;
                    }
                    // Adding the size keeps the left operand non-negative, because Java's % keeps
                    // the sign of the dividend. With 5 channels and the current one at index 0, (0
                    // - 1 + 5) % 5 = 4 selects the last channel, where (0 - 1) % 5 would give -1.
                    int previousIndex = ((i - 1) + arrayList2.size()) % arrayList2.size();
                    ChaineTVEntity chaineTVEntity2 = (ChaineTVEntity) arrayList2.get(previousIndex);
                    Log.d("VideoPlayerActivity_TV", "switchToPreviousChannel: Passage à l'index " + previousIndex + " - Chaîne: " + VideoPlayerActivity_TV.getChannelName(chaineTVEntity2) + " (ID=" + chaineTVEntity2.id + ")");
                    videoPlayerActivity_TV.runOnUiThread(new ChannelSwitchRunnable(videoPlayerActivity_TV, previousIndex, channels, chaineTVEntity2, 1));
                    return;
                } catch (Exception e) {
                    Log.e("VideoPlayerActivity_TV", "Erreur lors du changement vers chaîne précédente", e);
                    return;
                }
            default:
                videoPlayerActivity_TV.getClass();
                try {
                    // The group is looked up by id alone, without the playlist or user checks of
                    // the switch branches.
                    GroupEntity groupEntity = AppDatabase.getInstance(videoPlayerActivity_TV).getGroupDao().findById(groupId);
                    if (groupEntity == null) {
                        // A missing group row sends a type 1 task to the UI thread, which clears
                        // isCustomGroup if this group is still the current one.
                        videoPlayerActivity_TV.runOnUiThread(new ChannelSwitchTask2(videoPlayerActivity_TV, groupId, 1));
                        return;
                    }
                    // The name is the custom name unless that is null, in which case it falls back
                    // to the original name; an empty custom name is still used.
                    String customName = groupEntity.getCustomName() != null ? groupEntity.getCustomName() : groupEntity.getOriginalName();
                    boolean isCustom = groupEntity.isCustom();
                    // The name and the custom flag go to GroupInfoUpdateTask on the UI thread
                    // together with the group id.
                    videoPlayerActivity_TV.runOnUiThread(new GroupInfoUpdateTask(videoPlayerActivity_TV, groupId, customName, isCustom));
                    return;
                } catch (Exception e) {
                    Log.e("VideoPlayerActivity_TV", "Erreur asynchrone lors de la récupération du groupe " + groupId, e);
                    return;
                }
        }
    }
}
