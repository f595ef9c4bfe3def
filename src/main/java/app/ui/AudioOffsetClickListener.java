package app.ui;

import android.view.View;
import android.widget.TextView;

import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * The VOD player's audio-delay dialog buttons: kind 0 lowers the pending offset by 50 ms, kind 1
 * raises it by 50 ms, any other kind resets it to 0. The value is shown at once; Apply sets it.
 */
public final class AudioOffsetClickListener implements View.OnClickListener {
    public final VideoPlayerActivity activity;
    public final TextView valueView;
    public final int kind;

    public AudioOffsetClickListener(VideoPlayerActivity activity, TextView valueView, int kind) {
        this.activity = activity;
        this.valueView = valueView;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        activity.lastPosition = kind == 0 ? activity.lastPosition - 50L : kind == 1 ? activity.lastPosition + 50L : 0L;
        VideoPlayerActivity.setDelayText(valueView, activity.lastPosition);
    }
}
