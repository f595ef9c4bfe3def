/*
 * Runs one of several jobs for a ChannelFavManager, picked by switching_field when the task is
 * built, so one Runnable class serves several executor and main-thread posts. Case 0 clears the
 * favourites in the database, and case 3 and the default branch load them; all three then post
 * their result to the main looper. Cases 2 and 4 touch the UI only while the activity is still
 * alive. Case 5 reads the visible rows and passes their EPG ids to the manager's executor. Case 1
 * updates progress only while the manager's isActive flag is set.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.myapp.wave.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import app.tasks.TaskRunnable;
import app.data.SessionManager2;

import java.util.ArrayList;

public final class FavoriteChannelTask implements Runnable {
    /**
     * Selects the branch in run(): 0 clears all favourites, 1 is a progress tick, 2 uses the error
     * string resource, 3 is the initial load, 4 refreshes the adapter, 5 refreshes the EPG of
     * visible rows, and any other value does a background reload.
     */
    public final int switching_field;
    public final ChannelFavManager manager;

    public FavoriteChannelTask(ChannelFavManager channelFavManager, int i) {
        this.switching_field = i;
        this.manager = channelFavManager;
    }

    @Override
    public final void run() {
        switch (this.switching_field) {
            case 0: {
                ChannelFavManager channelFavManager = this.manager;
                // Both ids come from the session and -1 means that id is not set; in that case the
                // delete is skipped and z stays false.
                long profileId = SessionManager2.getInstance(channelFavManager.activity.getApplicationContext()).getProfileId();
                long playlistId = SessionManager2.getInstance(channelFavManager.activity.getApplicationContext()).getPlaylistId();
                boolean z = false;
                if (profileId != -1 && playlistId != -1) {
                    try {
                        // Deletes the favourites of this profile and playlist pair only; z becomes
                        // true only if the call returns without throwing.
                        channelFavManager.database.getChaineFavoriteDao().deleteAllFavoriteChannels(profileId, playlistId);
                        z = true;
                    } catch (Exception e) {
                        Log.e("ChannelFavManager", "Erreur lors de la suppression de tous les favoris", e);
                    }
                }
                // The success flag goes to the main looper together with the manager, so the
                // outcome is reported even when the delete threw or was skipped.
                new Handler(Looper.getMainLooper()).post(new androidx.media3.exoplayer.audio.g_2(4, channelFavManager, z));
                return;
            }
            case 1: {
                ChannelFavManager channelFavManager = this.manager;
                try {
                    // When the manager is inactive the tick does nothing, and any exception is
                    // logged and swallowed so it never leaves run().
                    if (channelFavManager.isActive) {
                        channelFavManager.updateProgress();
                    }
                } catch (Exception e2) {
                    Log.e("ChannelFavManager", "Erreur dans la t\u00e2che de mise \u00e0 jour EPG/Progression favoris", e2);
                }
                return;
            }
            case 2: {
                VideoPlayerActivity_TV videoActivity = this.manager.activity;
                // Skipped once the activity is finishing or destroyed.
                if (!videoActivity.isFinishing() && !videoActivity.isDestroyed()) {
                    androidx.media3.transformer.i_2.t(videoActivity, R.string.toast_erreur_lors_de_la, videoActivity, 0);
                }
                return;
            }
            case 3: {
                ChannelFavManager channelFavManager = this.manager;
                // Times the database load; the elapsed milliseconds and the number of favourites
                // go only to the debug log.
                long startTime = System.currentTimeMillis();
                ArrayList<ChannelProgramState> states = ChannelFavManager.toProgramStates(channelFavManager.loadFavorites());
                Log.d("ChannelFavManager", "[PERF-PRELOAD] Chargement initial favoris (base): " + (System.currentTimeMillis() - startTime) + "ms, nb favoris: " + states.size());
                // ChannelSyncTask mode 3 receives the initial list on the main thread; the default
                // branch posts the same kind of list with mode 0.
                new Handler(Looper.getMainLooper()).post(new ChannelSyncTask(channelFavManager, states, 3));
                return;
            }
            case 4: {
                ChannelFavManager channelFavManager = this.manager;
                Activity activity = channelFavManager.activity;
                // notifyDataSetChanged runs only while the activity is alive, so a post that
                // arrives after teardown has no effect.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    channelFavManager.adapter.notifyDataSetChanged();
                }
                return;
            }
            case 5: {
                // Collects the EPG ids of the visible channel rows and refreshes them in the background
                ChannelFavManager channelFavManager = this.manager;
                // Nothing is refreshed when no layout manager is set or when either visible
                // position is -1, which means no row is shown.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) channelFavManager.recyclerView.getLayoutManager();
                if (linearLayoutManager != null) {
                    int first = linearLayoutManager.findFirstVisibleItemPosition();
                    int last = linearLayoutManager.findLastVisibleItemPosition();
                    if (first != -1 && last != -1) {
                        // arrayList collects the EPG ids and arrayList2 the adapter positions they
                        // came from; both grow together, so the same index refers to the same row.
                        ArrayList arrayList = new ArrayList();
                        ArrayList arrayList2 = new ArrayList();
                        ArrayList<ChannelProgramState> currentStates = ChannelFavManager.toChannelStates(channelFavManager.adapter.getCurrentList());
                        for (int i = first; i <= last; i++) {
                            // Only rows of view type 1 are looked up; all other view types are
                            // skipped.
                            if (channelFavManager.adapter.getItemViewType(i) == 1) {
                                // A header at position 0 shifts the data index by one
                                int i2 = channelFavManager.adapter.getItemViewType(0) == 0 ? i - 1 : i;
                                // Example: with a header at position 0, visible positions 1 to 4
                                // map to states 0 to 3; the bounds check drops any index that
                                // falls outside the current list.
                                if (i2 >= 0 && i2 < currentStates.size()) {
                                    ChannelProgramState channelProgramState = currentStates.get(i2);
                                    if (channelProgramState != null) {
                                        // Channels without a tvgId are left out of both lists.
                                        String epgChannelId = channelProgramState.channel.tvgId;
                                        if (epgChannelId != null) {
                                            arrayList.add(epgChannelId);
                                            arrayList2.add(Integer.valueOf(i));
                                        }
                                    }
                                }
                            }
                        }
                        // TaskRunnable mode 18 receives the ids and positions on the manager's
                        // executor; no task is queued when no visible row qualifies.
                        if (!arrayList.isEmpty()) {
                            TaskRunnable taskRunnable = new TaskRunnable(channelFavManager, arrayList, arrayList2, 18);
                            channelFavManager.executor.execute(taskRunnable);
                        }
                    }
                }
                return;
            }
            default: {
                // Same load as case 3, but it is logged as a background refresh and posted with
                // ChannelSyncTask mode 0.
                ChannelFavManager channelFavManager = this.manager;
                long startTime = System.currentTimeMillis();
                ArrayList<ChannelProgramState> states = ChannelFavManager.toProgramStates(channelFavManager.loadFavorites());
                Log.d("ChannelFavManager", "[PERF] Refresh background favoris: " + (System.currentTimeMillis() - startTime) + "ms");
                new Handler(Looper.getMainLooper()).post(new ChannelSyncTask(channelFavManager, states, 0));
                return;
            }
        }
    }
}
