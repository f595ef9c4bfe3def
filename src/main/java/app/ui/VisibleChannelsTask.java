package app.ui;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.tasks.TaskRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * Type 0 checks that the adapter still has a view and an activity, then posts type 1 to the
 * RecyclerView so that the scan runs from the view's message queue. Type 1 (the scan) has the
 * programmes on air read for the channel rows on screen.
 */
public final class VisibleChannelsTask implements Runnable {
    public final int type;
    public final ChannelHistoryAdapter adapter;

    public VisibleChannelsTask(ChannelHistoryAdapter channelHistoryAdapter_TV, int i) {
        this.type = i;
        this.adapter = channelHistoryAdapter_TV;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                ChannelHistoryAdapter channelHistoryAdapter_TV = this.adapter;
                View view = channelHistoryAdapter_TV.recyclerView;
                if (view == null || channelHistoryAdapter_TV.activity == null) {
                    return;
                }
                view.post(new VisibleChannelsTask(channelHistoryAdapter_TV, 1));
                return;
            default:
                // The scan: the guide ids of the channel rows on screen, with their positions (two
                // parallel lists), whose programmes TaskRunnable 19 reads in the background.
                ChannelHistoryAdapter historyAdapter = this.adapter;
                RecyclerView recyclerView = historyAdapter.recyclerView;
                if (recyclerView == null || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
                    return;
                }
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int first = layoutManager.findFirstVisibleItemPosition();
                int last = layoutManager.findLastVisibleItemPosition();
                // A -1 bound leaves no rows to scan.
                if (first == -1 || last == -1) {
                    return;
                }
                ArrayList<String> ids = new ArrayList<>();
                ArrayList<Integer> positions = new ArrayList<>();
                List<HistoryListItem> rows = historyAdapter.getCurrentList();
                // The list can be shorter than the visible range.
                for (int i = first; i <= last && i < rows.size(); i++) {
                    if (rows.get(i) instanceof HistoryChannelItem) {
                        ChannelHistoryItem item = ((HistoryChannelItem) rows.get(i)).item;
                        if (item != null && item.channel != null && item.channel.tvgId != null) {
                            ids.add(item.channel.tvgId);
                            positions.add(i);
                        }
                    }
                }
                if (!ids.isEmpty()) {
                    historyAdapter.worker.execute(new TaskRunnable(historyAdapter, ids, positions, 19));
                }
                return;
        }
    }
}
