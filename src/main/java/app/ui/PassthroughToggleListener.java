package app.ui;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.albevo.wave_iptv.VideoPlayerActivity;
import com.myapp.wave.R;

/**
 * The passthrough dialog's switch: shows the state the switch now asks for. OK saves and applies
 * it; the switch alone changes nothing.
 */
public final class PassthroughToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final android.app.Activity activity;
    public final TextView statusView;
    public final int kind;

    public PassthroughToggleListener(android.app.Activity activity, TextView statusView, int kind) {
        this.activity = activity;
        this.statusView = statusView;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        statusView.setText(activity.getString(checked ? R.string.audio_passthrough_status_enabled : R.string.audio_passthrough_status_disabled));
    }
}
