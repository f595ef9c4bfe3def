package app.ui;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.tasks.TaskRunnable;

import com.albevo.wave_iptv.ChaineTVEntity;

import java.util.ArrayList;

/**
 * Type 0 checks that the adapter still has a view and an activity, then posts type 1 to the
 * RecyclerView so that the scan runs from the view's message queue.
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
        }
    }
}
