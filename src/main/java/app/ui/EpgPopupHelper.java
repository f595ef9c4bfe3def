package app.ui;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.ArrayList;

/**
 * The live player's listener for its programme list and its history list: the lists reach the
 * activity through it (programme clicks are handled by the list's click handler, which reads
 * activity); the history's "clear" row empties the watched-channel history.
 */
public final class EpgPopupHelper implements MarkerInterface2, ChannelHistoryClickListener {
    public final VideoPlayerActivity_TV activity;

    public EpgPopupHelper(VideoPlayerActivity_TV activity) {
        this.activity = activity;
    }

    @Override
    public void onClearHistoryRequested() {
        DatabaseHolder history = DatabaseHolder.getInstance(activity);
        for (ChaineTVEntity channel : new ArrayList<>(history.getHistory())) {
            history.removeChannel(channel);
        }
        activity.refreshHistoryView();
    }
}
