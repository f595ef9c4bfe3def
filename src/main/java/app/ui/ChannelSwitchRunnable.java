/*
 * Defers a channel switch on the TV player activity. It carries the target channel, plus its index
 * and the channel list so the log line can report the position as index/size. Mode 0 logs a move
 * to the next channel and any other mode logs a move to the previous one. Both branches then pass
 * the same stored channel to switchToChannel.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.List;

public final class ChannelSwitchRunnable implements Runnable {
    public final int mode;
    public final VideoPlayerActivity_TV activity;
    public final int index;
    public final List channels;
    public final ChaineTVEntity channel;

    public ChannelSwitchRunnable(VideoPlayerActivity_TV videoPlayerActivity_TV, int i, List list, ChaineTVEntity chaineTVEntity, int i2) {
        this.mode = i2;
        this.activity = videoPlayerActivity_TV;
        this.index = i;
        this.channels = list;
        this.channel = chaineTVEntity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ChaineTVEntity chaineTVEntity = this.channel;
        List list = this.channels;
        int i = this.index;
        VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
        // The mode changes only the log text. The list is read only for its size in that message,
        // so it must not be null or the log line throws before the switch.
        switch (this.mode) {
            case 0:
                Log.d("VideoPlayerActivity_TV", "switchToNextChannel: Changement vers chaîne suivante - Groupe: " + videoPlayerActivity_TV.currentChannelName + ", Index: " + i + "/" + list.size());
                videoPlayerActivity_TV.switchToChannel(chaineTVEntity);
                break;
            default:
                Log.d("VideoPlayerActivity_TV", "switchToPreviousChannel: Changement vers chaîne précédente - Groupe: " + videoPlayerActivity_TV.currentChannelName + ", Index: " + i + "/" + list.size());
                videoPlayerActivity_TV.switchToChannel(chaineTVEntity);
                break;
        }
    }
}
