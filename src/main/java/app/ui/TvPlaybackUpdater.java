/*
 * Applies a channel-history list to the TV player activity in one of three ways chosen by mode.
 * Mode 0 hands the list to channelRecycler only when that adapter exists and controlsLocked2 is
 * set. Mode 1 prepares the channel list, sets the channels, and scrolls the history list to the
 * first row that is currently on air. Any other mode shows the description instead of the history
 * when the list is empty, and otherwise asks the activity to refresh its history view.
 */
package app.ui;

import android.view.View;

import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.iptv.util.ProgressWindow;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.ArrayList;
import java.util.List;

public final class TvPlaybackUpdater implements Runnable {
    public final int mode;
    public final VideoPlayerActivity_TV tvActivity;
    /**
     * The list is handed on or checked as-is; it is not copied here.
     */
    public final ArrayList items;

    public TvPlaybackUpdater(VideoPlayerActivity_TV tvActivityRef, ArrayList channelHistory, int mode) {
        this.mode = mode;
        this.tvActivity = tvActivityRef;
        this.items = channelHistory;
    }

    @Override
    public final void run() {
        ArrayList itemsList = this.items;
        VideoPlayerActivity_TV activity = this.tvActivity;
        switch (this.mode) {
            case 0:
                // If there is no adapter or controlsLocked2 is false, this list is dropped.
                if (activity.channelRecycler != null && activity.controlsLocked2) {
                    activity.channelRecycler.setChannels(itemsList);
                    return;
                }
                return;
            case 1:
                System.currentTimeMillis();
                // Runs before the adapter null check, so the channel list is prepared even when
                // there is no adapter to fill.
                activity.prepareChannelList();
                ChannelHistoryAdapter adapter = activity.channelRecycler;
                if (adapter == null) {
                    return;
                }
                adapter.setChannels(itemsList);
                // Without a history RecyclerView or a LinearLayoutManager, the channels are set
                // but no scrolling happens.
                RecyclerView recyclerView = activity.historyRecyclerView;
                if (recyclerView != null) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        int positionToSelect = -1;
                        ChannelHistoryAdapter channelHistoryAdapter = activity.channelRecycler;
                        // The scan uses the list the adapter reports back, not itemsList directly.
                        List row = channelHistoryAdapter.getCurrentList();
                        if (row != null && !row.isEmpty()) {
                            VideoPlayerActivity_TV activity2 = channelHistoryAdapter.activity;
                            // Picks the first HistoryChannelItem whose time window is currently active.
                            // Other row types, and rows without an item or window, are passed
                            // over.
                            for (int i = 0; i < row.size(); i++) {
                                HistoryListItem rowItem = (HistoryListItem) row.get(i);
                                if (rowItem instanceof HistoryChannelItem) {
                                    ChannelHistoryItem channelItem = ((HistoryChannelItem) rowItem).item;
                                    if (channelItem != null) {
                                        ProgressWindow progressWindow = ProgressWindow.of(activity2, channelItem.startTime, channelItem.endTime);
                                        if (progressWindow != null && progressWindow.active) {
                                            positionToSelect = i;
                                            break;
                                        }
                                    }
                                } else {
                                    continue;
                                }
                            }
                        }
                        // With no on-air row, row 1 is chosen, or row 0 if the adapter holds a
                        // single item: a count of 5 gives min(1, 4) = 1.
                        if (positionToSelect == -1) {
                            positionToSelect = Math.min(1, activity.channelRecycler.getItemCount() - 1);
                        }
                        LinearLayoutManager layoutManager2 = (LinearLayoutManager) layoutManager;
                        // The list jumps to the row at once, and the same position is handed to a
                        // ScrollFocusTask posted 150 ms later.
                        layoutManager2.scrollToPosition(positionToSelect);
                        recyclerView.postDelayed(new ScrollFocusTask(layoutManager2, positionToSelect, recyclerView, 1), 150L);
                        return;
                    }
                    return;
                }
                return;
            default:
                // An empty history hides the list, shows the description and, when controlsLocked2
                // is set, also hides the progress overlay and turns the player controller on and
                // shows it.
                if (itemsList.isEmpty()) {
                    View view = activity.historyRecyclerView;
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    View view2 = activity.descriptionView;
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (activity.controlsLocked2) {
                        activity.hideProgressOverlay();
                        PlayerView playerView = activity.playerView;
                        if (playerView != null) {
                            playerView.setUseController(true);
                            activity.playerView.showController();
                            return;
                        }
                        return;
                    }
                    return;
                }
                // itemsList is not passed on; refreshHistoryView works from the activity's own
                // state.
                activity.refreshHistoryView();
                return;
        }
    }
}
