/*
 * Tasks posted to scroll or move focus within the TV player's lists. The mode chooses the list and
 * the action, and position is the adapter position to target. Two modes run in two steps: mode 0
 * scrolls channelGridView and posts mode 5 after 25 ms, and mode 1 scrolls it to the top and posts
 * mode 3 after 100 ms. The second step then looks up the bound view holder and focuses it, because
 * an item is only found by findViewHolderForAdapterPosition once the scroll has been laid out.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

public final class ListScrollRunnable implements Runnable {

    /**
     * Modes 0 to 7 have their own cases; any other value does a plain scroll of
     * channelsRecyclerView.
     */
    public final int mode;

    public final VideoPlayerActivity_TV activity;

    public final int position;

    public ListScrollRunnable(VideoPlayerActivity_TV videoPlayerActivity_TV, int position, int mode) {
        this.mode = mode;
        this.activity = videoPlayerActivity_TV;
        this.position = position;
    }

    @Override
    public final void run() {
        int position = this.position;
        VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
        switch (this.mode) {
            case 0: {
                RecyclerView recyclerView = videoPlayerActivity_TV.channelGridView;
                if (recyclerView != null) {
                    // The cast assumes a LinearLayoutManager. The null check covers a list that
                    // has no layout manager attached.
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (linearLayoutManager != null) {
                        linearLayoutManager.scrollToPosition(position);
                    }
                    // Mode 0 posts through a main-looper Handler and mode 1 posts through the view
                    // itself; either way the follow-up runs on the main thread after the delay.
                    new Handler(Looper.getMainLooper()).postDelayed(new ListScrollRunnable(videoPlayerActivity_TV, position, 5), 25L);
                    return;
                }
                return;
            }
            case 1: {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) videoPlayerActivity_TV.channelGridView.getLayoutManager();
                if (linearLayoutManager != null) {
                    // Offset 0 places the target item at the top edge of the list.
                    linearLayoutManager.scrollToPositionWithOffset(position, 0);
                }
                videoPlayerActivity_TV.channelGridView.postDelayed(new ListScrollRunnable(videoPlayerActivity_TV, position, 3), 100L);
                return;
            }
            case 2: {
                // Does nothing once the activity is finishing or destroyed, so a late post does
                // not touch a torn-down view tree.
                if (!videoPlayerActivity_TV.isFinishing() && !videoPlayerActivity_TV.isDestroyed()) {
                    RecyclerView recyclerView = videoPlayerActivity_TV.categoryListView;
                    if (recyclerView != null) {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        if (linearLayoutManager != null) {
                            View view = linearLayoutManager.findViewByPosition(position);
                            // If the item is not laid out, for example because it is off screen,
                            // focus goes to the list itself.
                            if (view != null) {
                                view.requestFocus();
                            } else {
                                videoPlayerActivity_TV.categoryListView.requestFocus();
                            }
                        }
                    }
                }
                return;
            }
            case 3: {
                // Focus is left unchanged if the holder is not yet bound.
                RecyclerView.ViewHolder viewHolder = videoPlayerActivity_TV.channelGridView.findViewHolderForAdapterPosition(position);
                if (viewHolder != null) {
                    View itemView = viewHolder.itemView;
                    if (itemView != null) {
                        itemView.requestFocus();
                    }
                }
                return;
            }
            case 4:
                videoPlayerActivity_TV.channelListView.scrollToPosition(position);
                return;
            case 5: {
                RecyclerView recyclerView = videoPlayerActivity_TV.channelGridView;
                if (recyclerView != null) {
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
                    if (viewHolder != null) {
                        View itemView = viewHolder.itemView;
                        if (itemView != null) {
                            itemView.requestFocus();
                            return;
                        }
                    }
                    // Mode 5 falls back to focusing the whole grid and logs a warning when the
                    // holder is missing.
                    Log.w("VideoPlayerActivity_TV", "focusDaySelectorToday: ViewHolder non trouv\u00e9 pour aujourd'hui, focus sur RecyclerView.");
                    videoPlayerActivity_TV.channelGridView.requestFocus();
                }
                return;
            }
            case 6: {
                RecyclerView.LayoutManager layoutManager = videoPlayerActivity_TV.channelsRecyclerView.getLayoutManager();
                // Scrolling with an offset needs a LinearLayoutManager. Other managers fall back
                // to scrollToPosition, which only brings the item into view.
                if (layoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
                    return;
                } else {
                    videoPlayerActivity_TV.channelsRecyclerView.scrollToPosition(position);
                    return;
                }
            }
            case 7: {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) videoPlayerActivity_TV.epgRecyclerView.getLayoutManager();
                if (linearLayoutManager != null) {
                    // Item height defaults to 60 dp in pixels when the item is not laid out, which
                    // is 120 px at a density of 2.0.
                    int itemHeight = (int) (videoPlayerActivity_TV.getResources().getDisplayMetrics().density * 60.0f);
                    View view = linearLayoutManager.findViewByPosition(position);
                    if (view != null) {
                        // For example, an 800 px list and a 120 px item give an offset of 400 - 60
                        // = 340 px from the top.
                        itemHeight = view.getHeight();
                    }
                    // 让目标项在列表中垂直居中
                    linearLayoutManager.scrollToPositionWithOffset(position, (videoPlayerActivity_TV.epgRecyclerView.getHeight() / 2) - (itemHeight / 2));
                    return;
                }
                return;
            }
            default:
                videoPlayerActivity_TV.channelsRecyclerView.scrollToPosition(position);
                return;
        }
    }
}
