/*
 * Restarts playback on a new stream address for the activity reached through a
 * VideoPlayerErrorListener. Both modes release the current ExoPlayer, write the address into the
 * activity intent's videoUrl extra and then call setSourceUrl with it.
 */
package app.ui;

import androidx.media3.exoplayer.ExoPlayer;

import com.albevo.wave_iptv.VideoPlayerActivity;

public final class VideoPlayerRestartTask implements Runnable {
    public final int mode;
    public final VideoPlayerErrorListener holder;
    public final String url;
    public VideoPlayerRestartTask(VideoPlayerErrorListener holder, String url, int mode) {
        super();
        this.mode = mode;
this.holder = holder;
this.url = url;
    }

    @Override
public final void run() {
        switch(this.mode) {
            case 0: {
                VideoPlayerActivity activity = this.holder.activity;
                ExoPlayer player = activity.player;
                // Mode 0 also clears the field, so code that checks activity.player for null sees
                // the released player as gone.
                if(player != null) {
                    player.release();
                    activity.player = null;
                }

                // Storing the address in the intent makes later reads of the videoUrl extra return
                // the new stream.
                activity.getIntent().putExtra("videoUrl", this.url);
                activity.setSourceUrl(this.url);
                return;
            }
            default: {
                VideoPlayerActivity activity = this.holder.activity;
                // Here a failing release is ignored so the intent update and reload still happen.
                try {
                                    ExoPlayer player = activity.player;
                                    if (player != null) {
                                        player.release();
                                    }
                                } catch (Exception ignored) {}
                activity.getIntent().putExtra("videoUrl", this.url);
                activity.setSourceUrl(this.url);
                return;
            }
        }
    }
}
