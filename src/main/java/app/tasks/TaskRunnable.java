package app.tasks;

import android.app.Activity;

import app.ui.ChannelFavManager;
import app.ui.ChannelHistoryAdapter;
import app.ui.FavoriteItem;
import app.ui.HistoryChannelItem;
import app.ui.HistoryListItem;

import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Kind 0: the guide-lock heartbeat, renewing the worker's lease every 20 s while the flag is set.
 * Kind 18: the live player's favourites panel, the programmes on air now for the rows on screen
 * (guide ids and adapter positions, parallel lists), read in the background and put in the rows.
 * Kind 19: the same for the live player's watch-history panel.
 */
public final class TaskRunnable implements Runnable {
    public final UpdateEngine engine;
    public final AtomicBoolean active;
    public final String workerId;
    public final int kind;
    public final Object owner;
    public final List<String> ids;
    public final List<Integer> positions;

    public TaskRunnable(Object owner, List<String> ids, List<Integer> positions, int kind) {
        this.engine = null;
        this.active = null;
        this.workerId = null;
        this.owner = owner;
        this.ids = ids;
        this.positions = positions;
        this.kind = kind;
    }

    public TaskRunnable(UpdateEngine engine, AtomicBoolean active, String workerId, int kind) {
        this.engine = engine;
        this.active = active;
        this.workerId = workerId;
        this.kind = kind;
        this.owner = null;
        this.ids = null;
        this.positions = null;
    }

    @Override
    public void run() {
        if (kind == 18) {
            refreshFavouriteRows((ChannelFavManager) owner);
            return;
        }
        if (kind == 19) {
            refreshHistoryRows((ChannelHistoryAdapter) owner);
            return;
        }
        while (active.get()) {
            try {
                Thread.sleep(20_000L);
            } catch (InterruptedException e) {
                return;
            }
            if (active.get()) {
                engine.renewEpgLease(workerId);
            }
        }
    }

    private void refreshHistoryRows(ChannelHistoryAdapter adapter) {
        VideoPlayerActivity_TV activity = adapter.activity;
        if (activity == null || activity.channelFavManager == null) return;
        // The same read as the favourites' rows: the programme on air on each guide id.
        HashMap<String, EPGEntity> programs = activity.channelFavManager.loadChannelDetails(ids);
        activity.runOnUiThread(() -> {
            List<HistoryListItem> rows = adapter.getCurrentList();
            for (int i = 0; i < positions.size(); i++) {
                int position = positions.get(i);
                EPGEntity program = programs.get(ids.get(i));
                // The list may have changed since the rows were read; rows no longer there are left.
                if (program != null && position < rows.size() && rows.get(position) instanceof HistoryChannelItem) {
                    ChannelHistoryAdapter.applyEpgTimes(((HistoryChannelItem) rows.get(position)).item, program);
                    adapter.notifyItemChanged(position);
                }
            }
        });
    }

    private void refreshFavouriteRows(ChannelFavManager manager) {
        HashMap<String, EPGEntity> programs = manager.loadChannelDetails(ids);
        Activity activity = manager.activity;
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            List<?> rows = manager.adapter.getCurrentList();
            for (int i = 0; i < positions.size(); i++) {
                int position = positions.get(i);
                // The list may have changed since the rows were read; rows no longer there are left.
                if (position < rows.size() && rows.get(position) instanceof FavoriteItem) {
                    ((FavoriteItem) rows.get(position)).state.applyEpg(programs.get(ids.get(i)));
                    manager.adapter.notifyItemChanged(position);
                }
            }
        });
    }
}
