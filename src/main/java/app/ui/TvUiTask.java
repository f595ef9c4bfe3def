/*
 * Runs one of many small actions on the TV player activity, chosen by the task number given at
 * construction. Most branches touch views and are posted to the UI thread. Cases 14 and 17 read
 * the database and post their results back with runOnUiThread, as new TvUiTask, ViewActionTask or
 * ContentUpdateRunnable instances. Some numbers chain: 15 schedules 17 on the background executor,
 * and 17 posts 23 if it fails. Number 23 has no case of its own, so it runs the default branch.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import com.albevo.wave_iptv.entity.GroupEntity;

import java.util.ArrayList;
import java.util.Iterator;

import keymap.KeyAction;
import keymap.KeyBindings;
import keymap.KeyCommand;

public final class TvUiTask implements Runnable {
    /**
     * Picks the branch in run(). A value with no matching case, such as 23, runs the default
     * branch, which hides categoryProgressBar.
     */
    public final int taskId;
    public final VideoPlayerActivity_TV activity;

    public TvUiTask(VideoPlayerActivity_TV activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public void run() {
        VideoPlayerActivity_TV activity = this.activity;
        // run() does not check which thread it is on; the caller picks the thread when it posts
        // the task.
        switch (taskId) {
            case 0:
                // Leaves without touching any view if the activity is finishing or destroyed, or
                // the channel list was never set.
                if (activity.isFinishing() || activity.isDestroyed() || activity.channelListView == null) return;
                LinearLayoutManager llm = (LinearLayoutManager) activity.channelListView.getLayoutManager();
                if (llm != null) {
                    // findViewByPosition returns null when row 0 is not laid out, so focus then
                    // falls back to the list itself.
                    View firstItem = llm.findViewByPosition(0);
                    if (firstItem != null) {
                        firstItem.requestFocus();
                    } else {
                        activity.channelListView.requestFocus();
                    }
                }
                break;

            case 1:
                activity.setLoadingState(false);
                break;

            // Cases 2 and 3 reset the same cache state and clear the current channel; only case 2
            // logs the warning.
            case 2:
                Log.w("VideoPlayerActivity_TV", "initializeFavoritesCache (UI): Aucune chaîne favorite trouvée");
                activity.cacheInitialized = false;
                activity.recentChannelIds.clear();
                ChannelCache.clear();
                activity.setCurrentChannel(null);
                break;

            case 3:
                activity.cacheInitialized = false;
                activity.recentChannelIds.clear();
                ChannelCache.clear();
                activity.setCurrentChannel(null);
                break;

            case 4:
                activity.loadProgramsForChannel(activity.currentChannel, activity.selectedDate);
                break;

            case 5:
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.setLoadingState(false);
                }
                break;

            case 6:
                activity.refreshChannelInfo(activity.currentChannel);
                break;

            // Cases 7, 8 and 9 all hide both progress bars and select tab 0. Case 8 also gives
            // both adapters a new empty list, while case 9 passes null.
            case 7:
                if (activity.categoryProgressBar != null) activity.categoryProgressBar.setVisibility(View.GONE);
                if (activity.channelProgressBar != null) activity.channelProgressBar.setVisibility(View.GONE);
                activity.activeTab = 0;
                activity.selectTab(0, true);
                break;

            case 8:
                if (activity.categoryProgressBar != null) activity.categoryProgressBar.setVisibility(View.GONE);
                if (activity.channelProgressBar != null) activity.channelProgressBar.setVisibility(View.GONE);
                if (activity.channelAdapter3 != null) activity.channelAdapter3.submitList(new ArrayList<>());
                activity.recentChannelIds.clear();
                if (activity.epgAdapter2 != null) activity.epgAdapter2.submitList(new ArrayList<>());
                activity.activeTab = 0;
                activity.selectTab(0, true);
                break;

            case 9:
                if (activity.categoryProgressBar != null) activity.categoryProgressBar.setVisibility(View.GONE);
                if (activity.channelProgressBar != null) activity.channelProgressBar.setVisibility(View.GONE);
                activity.recentChannelIds.clear();
                if (activity.channelAdapter3 != null) activity.channelAdapter3.submitList(null);
                if (activity.epgAdapter2 != null) activity.epgAdapter2.submitList(null);
                activity.activeTab = 0;
                activity.selectTab(0, true);
                break;

            case 10:
                // The EPG panel opens, and isEpgVisible becomes true, only when no other overlay
                // is showing; otherwise nothing changes.
                if (!activity.hasVisibleOverlay()) {
                    activity.showEpgPanel();
                    activity.isEpgVisible = true;
                }
                break;

            case 11:
                activity.switchToPreviousChannel();
                break;

            case 12:
                activity.dispatchPendingDismiss();
                break;

            case 13:
                activity.onTimeZoneChanged();
                break;

            case 14:
                try {
                    AppDatabase db = AppDatabase.getInstance(activity);
                    long currentPlaylistId = activity.getActivePlaylistId();
                    // If currentChannel is null this throws, the catch below swallows it, and no
                    // follow-up task is posted.
                    String channelKey = activity.currentChannel.tvgId;

                    // A blank or missing key, or a playlist id of -1, posts case 18, which hides
                    // the connection status view.
                    if (channelKey == null || channelKey.trim().isEmpty() || currentPlaylistId == -1) {
                        activity.runOnUiThread(new TvUiTask(activity, 18));
                    } else {
                        // The query returns at most 20 rows. The loop then removes null rows and
                        // rows whose tvgId is not exactly equal (case-sensitive) to the current
                        // key.
                        ArrayList<ChaineTVEntity> relatedChannels = db.getChaineTVDao().findByTvgIdLimited(20, channelKey, currentPlaylistId);
                        Iterator<ChaineTVEntity> i = relatedChannels.iterator();
                        while (i.hasNext()) {
                            ChaineTVEntity channel = i.next();
                            // Ne conserver que les chaînes portant la même clé
                            if (channel == null || channel.tvgId == null || !channelKey.equals(channel.tvgId)) {
                                i.remove();
                            }
                        }

                        // With zero or one match, case 19 focuses the grid and today's entry in
                        // the day selector. With two or more, ViewActionTask 25 gets the list.
                        // Example: 3 rows, one with another tvgId, leaves 2 and takes the second
                        // path.
                        if (relatedChannels.size() <= 1) {
                            activity.runOnUiThread(new TvUiTask(activity, 19));
                        } else {
                            activity.runOnUiThread(new ViewActionTask(activity, relatedChannels, 25));
                        }
                    }
                } catch (Exception e) {
                    // Erreur silencieuse
                }
                break;

            case 15:
                // The group load (case 17) is scheduled only when a channel id is set.
                if (activity.channelId != null) {
                    activity.runOnBackgroundExecutor(new TvUiTask(activity, 17));
                }
                break;

            case 16:
                KeyCommand cmdOk = KeyBindings.forActivity(activity)
                        .get(KeyAction.ENTER_PRIMARY);
                KeyCommand cmdLong = KeyBindings.forActivity(activity)
                        .get(KeyAction.ENTER_SECONDARY);
                // A retryCount of 1 uses the ENTER_PRIMARY binding, and any other value uses
                // ENTER_SECONDARY. If handleRemoteAction returns false, the controls are shown or
                // toggled instead. An unbound action (null) does nothing, but the three fields
                // below are reset in every case.
                if (activity.retryCount == 1) {
                    if (cmdOk != null && !activity.handleRemoteAction(cmdOk)) activity.showControls();
                } else {
                    if (cmdLong != null && !activity.handleRemoteAction(cmdLong)) activity.toggleControls();
                }
                activity.retryCount = 0;
                activity.lastEpgRefreshMs = 0L;
                activity.pendingChannel = null;
                break;

            case 17:

                AppDatabase db = AppDatabase.getInstance(activity);
                try {
                    ArrayList<GroupEntity> groups = activity.getVisibleGroups(db);
                    long targetGroupId = (activity.currentChannel != null && activity.currentChannel.groupId != null) ?
                            activity.currentChannel.groupId : -1;
                    // A positive saved id replaces the channel's group, and so does any saved
                    // value when the channel has no group. Example: channel group 12 with saved 0
                    // keeps 12; saved 5 gives 5; no channel and saved -999 gives -999.
                    long savedGroupId = activity.getCurrentDuration();
                    if (savedGroupId > 0 || targetGroupId <= 0) targetGroupId = savedGroupId;
                    int positionToSelect = -1;
                    GroupEntity firstGroupEntity = null;
                    for (int i = 0; i < groups.size(); i++) {
                        long currentGroupId = groups.get(i).getId();
                        // The target -999 is matched by the first group whose id is -999 or -1.
                        // Any other target needs an exact id match.
                        if (targetGroupId == -999) {
                            if (currentGroupId == -999 || currentGroupId == -1) {
                                positionToSelect = i;
                                firstGroupEntity = groups.get(i);
                                break;
                            }
                        } else {
                            if (currentGroupId == targetGroupId) {
                                positionToSelect = i;
                                firstGroupEntity = groups.get(i);
                                break;
                            }
                        }
                    }

                    // Fallback (si on n'a pas trouvé)
                    if (positionToSelect == -1 && !groups.isEmpty()) {
                        GroupEntity fallbackGroup = groups.get(0);
                        positionToSelect = 0;
                        firstGroupEntity = fallbackGroup;

                        if (targetGroupId == -1) {
                            targetGroupId = fallbackGroup.getId();
                        }
                    }

                    final int finalPositionToSelect = positionToSelect;
                    final long finalTargetGroupId = targetGroupId;
                    final GroupEntity finalFirstGroupEntity = firstGroupEntity;
                    final AppDatabase finalDb = db;
                    final ArrayList<GroupEntity> finalGroups = groups;

                    // The chosen group, its index, the full list and the database are handed to
                    // the UI thread, where they are applied.
                    activity.runOnUiThread(new ContentUpdateRunnable(activity, finalGroups, finalTargetGroupId, finalPositionToSelect, finalFirstGroupEntity, finalDb));

                } catch (Exception e) {
                    // Any failure while loading groups posts task 23, which falls to the default
                    // branch and only hides the category progress bar.
                    activity.runOnUiThread(new TvUiTask(activity, 23));
                }
                break;

            case 18:
                activity.connectionStatusView.setAlpha(1f);
                activity.connectionStatusView.setVisibility(View.GONE);
                break;

            case 19:
                activity.channelGridView.requestFocus();
                activity.focusDaySelectorToday();
                break;

            case 20:
                activity.channelListView2.requestFocus();
                break;

            case 21:
                activity.playerView.requestFocus();
                break;

            case 22:
                activity.refreshPlayerUi();
                break;

            // This is reached by 23 and by any other number without a case, including values 24
            // and up.
            default:
                activity.categoryProgressBar.setVisibility(View.GONE);
                break;
        }
    }
}
