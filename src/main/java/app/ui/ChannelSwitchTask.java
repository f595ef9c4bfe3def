package app.ui;

import android.widget.TextView;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.EPGEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * One step of a channel change in the live player. Kind 0 records the watch history once the
 * channel has been watched long enough; kinds 1 and 5 play the next or previous channel found in
 * the zapping list; kind 3 (on the background executor) looks up the programme on air for the
 * channel overlay and shows its title.
 */
public final class ChannelSwitchTask implements Runnable {
    public final VideoPlayerActivity_TV activity;
    public final ChaineTVEntity channel;
    public final int kind;

    public ChannelSwitchTask(VideoPlayerActivity_TV activity, ChaineTVEntity channel, int kind) {
        this.activity = activity;
        this.channel = channel;
        this.kind = kind;
    }

    @Override
    public void run() {
        VideoPlayerActivity_TV a = activity;
        switch (kind) {
            case 0:
            case 2:
                a.recordWatchHistory();
                return;
            case 3: {
                EPGEntity program = a.findCurrentEpg(channel);
                if (program == null) return;
                a.runOnUiThread(() -> {
                    TextView title = a.programTitleView;
                    if (title != null) title.setText(program.title);
                });
                return;
            }
            default:
                a.switchToChannel(channel);
        }
    }
}
