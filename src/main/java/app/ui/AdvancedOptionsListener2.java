/*
 * Keeps the forced surface-workaround option in sync when its switch is toggled: it records the
 * new choice, refreshes the state label, logs, stores the choice in preferences and updates the
 * activity's isMuted flag. The option counts as active if it is forced by the user or suggested
 * for the device.
 */
package app.ui;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import app.iptv.util.ObjectHolder;

public final class AdvancedOptionsListener2 implements CompoundButton.OnCheckedChangeListener {

    public final VideoPlayerActivity_TV activity;
    /**
     * A one-element array used as a mutable flag that the caller and this listener share. It holds
     * the last applied checked value, so repeated callbacks with the same value are ignored.
     */
    public final boolean[] forcedState;
    public final TextView stateLabel;
    public final boolean deviceSuggested;
    public final ObjectHolder preferencesHolder;

    public AdvancedOptionsListener2(VideoPlayerActivity_TV activity, boolean[] forcedState, TextView stateLabel, boolean deviceSuggested, ObjectHolder preferencesHolder) {
        this.activity = activity;
        this.forcedState = forcedState;
        this.stateLabel = stateLabel;
        this.deviceSuggested = deviceSuggested;
        this.preferencesHolder = preferencesHolder;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
        videoPlayerActivity_TV.getClass();
        boolean[] state = this.forcedState;
        // Acts only on a real change, so a callback that re-delivers the current value neither
        // writes the preference nor logs again.
        if (state[0] != isChecked) {
            state[0] = isChecked;
            TextView textView = this.stateLabel;
            boolean suggested = this.deviceSuggested;
            if (textView != null) {
                // The label reads active when either flag is set. For example, with the option
                // unchecked and deviceSuggested true, it still shows the active text.
                textView.setText(videoPlayerActivity_TV.getString((isChecked || suggested) ? R.string.advanced_option_state_active : R.string.advanced_option_state_inactive));
            }
            Log.d("VideoPlayerActivity_TV", "AdvancedOptions: surface workaround forced=" + isChecked + " (deviceSuggested=" + suggested + ")");
            androidx.media3.transformer.i_2.r((SharedPreferences) this.preferencesHolder.primary, "force_surface_workaround", isChecked);
            // Uses the same rule as the label: the flag is true whenever the device suggestion or
            // the forced choice is set.
            videoPlayerActivity_TV.isMuted = suggested || isChecked;
        }
    }
}
