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

/**
 * Runs one favourite-channel job chosen by switching_field. Values 0 to 5 pick the cases below,
 * and any other value reloads the favourites.
 */
public final class FavoriteChannelTask implements Runnable {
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
                // A profile or playlist id of -1 means nothing is chosen. Nothing is then deleted,
                // and false is reported.
                long profileId = SessionManager2.getInstance(channelFavManager.activity.getApplicationContext()).getProfileId();
                long playlistId = SessionManager2.getInstance(channelFavManager.activity.getApplicationContext()).getPlaylistId();
                boolean z = false;
                if (profileId != -1 && playlistId != -1) {
                    try {
                        channelFavManager.database.getChaineFavoriteDao().deleteAllFavoriteChannels(profileId, playlistId);
                        z = true;
                    } catch (Exception e) {
                        Log.e("ChannelFavManager", "Erreur lors de la suppression de tous les favoris", e);
                    }
                }
                // The outcome goes to the main thread even when the delete was skipped or threw,
                // so the caller always gets a result.
                new Handler(Looper.getMainLooper()).post(new androidx.media3.exoplayer.audio.g_2(4, channelFavManager, z));
                return;
            }
            case 1: {
                ChannelFavManager channelFavManager = this.manager;
                try {
                    // Progress is only updated while the manager is active. Exceptions are logged
                    // here so they never leave run().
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
                // The toast is skipped once the activity is finishing or destroyed.
                if (!videoActivity.isFinishing() && !videoActivity.isDestroyed()) {
                    androidx.media3.transformer.i_2.t(videoActivity, R.string.toast_erreur_lors_de_la, videoActivity, 0);
                }
                return;
            }
            case 3: {
                ChannelFavManager channelFavManager = this.manager;
                long startTime = System.currentTimeMillis();
                // Favourites load on the calling thread. Only the handoff to ChannelSyncTask is
                // posted to the main thread, with mode 3 here and 0 in the default branch.
                ArrayList<ChannelProgramState> states = ChannelFavManager.toProgramStates(channelFavManager.loadFavorites());
                Log.d("ChannelFavManager", "[PERF-PRELOAD] Chargement initial favoris (base): " + (System.currentTimeMillis() - startTime) + "ms, nb favoris: " + states.size());
                new Handler(Looper.getMainLooper()).post(new ChannelSyncTask(channelFavManager, states, 3));
                return;
            }
            case 4: {
                ChannelFavManager channelFavManager = this.manager;
                Activity activity = channelFavManager.activity;
                // The adapter is not notified for a finishing or destroyed activity.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    channelFavManager.adapter.notifyDataSetChanged();
                }
                return;
            }
            default: {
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
