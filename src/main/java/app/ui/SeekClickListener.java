/*
 * Handles the audio-offset buttons of the TV player. Mode 0 lowers the offset by 50, mode 1 raises
 * it by 50, and any other mode resets it to 0. Each click stores the new value, shows it in the
 * label and applies it to the player activity.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

public final class SeekClickListener implements View.OnClickListener {
    public final int mode;
    public final VideoPlayerActivity_TV tv;
    /**
     * One-element array holding the current offset; writing into it lets any other holder of the
     * same array see the update.
     */
    public final long[] seekPosition;
    public final TextView label;

    public SeekClickListener(VideoPlayerActivity_TV videoPlayerActivity_TV, long[] seekPosition, TextView textView, int mode) {
        this.mode = mode;
        this.tv = videoPlayerActivity_TV;
        this.seekPosition = seekPosition;
        this.label = textView;
    }

    @Override
    public final void onClick(View view) {
        TextView textView = this.label;
        long[] seekPosition = this.seekPosition;
        VideoPlayerActivity_TV videoPlayerActivity_TV = this.tv;
        switch (this.mode) {
            case 0: {
                videoPlayerActivity_TV.getClass();
                // The lowered value goes through clampOffset before it is stored. For example, 100
                // becomes clampOffset(50).
                seekPosition[0] = VideoPlayerActivity_TV.clampOffset(seekPosition[0] - 50L);
                videoPlayerActivity_TV.setOffsetText(textView, seekPosition[0]);
                videoPlayerActivity_TV.setAudioOffset(seekPosition[0]);
                break;
            }
            case 1: {
                videoPlayerActivity_TV.getClass();
                seekPosition[0] = VideoPlayerActivity_TV.clampOffset(seekPosition[0] + 50L);
                videoPlayerActivity_TV.setOffsetText(textView, seekPosition[0]);
                videoPlayerActivity_TV.setAudioOffset(seekPosition[0]);
                break;
            }
            default: {
                videoPlayerActivity_TV.getClass();
                seekPosition[0] = 0L;
                videoPlayerActivity_TV.setOffsetText(textView, seekPosition[0]);
                videoPlayerActivity_TV.setAudioOffset(seekPosition[0]);
            }
        }
    }
}
