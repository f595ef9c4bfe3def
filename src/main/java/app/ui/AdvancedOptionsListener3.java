/*
 * Reacts to a toggle whose option picks one of four player settings: tunneling (0), native
 * resolution (1), auto resolution (2) or, for any other value, stream format. Every path returns
 * early when isChecked equals state[0]. Otherwise it writes the new value into state[0], refreshes
 * statusView, stores the setting and applies it. Tunneling and stream format restart the stream
 * only while a player exists, auto resolution always calls restartPlayerForDecoder, and native
 * resolution adjusts the video surface in place.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import app.iptv.util.ObjectHolder;

import com.myapp.wave.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * Advanced Options Listener for toggle options (tunneling, resolution, stream format)
 * Only applies changes if the value actually changed
 */
public final class AdvancedOptionsListener3 implements CompoundButton.OnCheckedChangeListener {
    public final VideoPlayerActivity_TV activity;
    /**
     * Only index 0 is used. It holds the last applied value, and because the caller keeps the same
     * array, the listener's updates are visible to it.
     */
    public final boolean[] state;
    /**
     * May be null, in which case only the setting itself changes.
     */
    public final TextView statusView;
    public final int option;

    public AdvancedOptionsListener3(VideoPlayerActivity_TV activity, boolean[] state, TextView statusView, int option) {
        this.activity = activity;
        this.state = state;
        this.statusView = statusView;
        this.option = option;
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (option == 0) {
            // Only apply tunneling if value actually changed
            if (state[0] == isChecked) {
                return;
            }

            // Recorded before any side effect, so a second callback carrying the same value during
            // the restart below returns at the first check.
            state[0] = isChecked;
            if (statusView != null) {
                int messageResId = isChecked ? R.string.advanced_option_state_active : R.string.advanced_option_state_inactive;
                statusView.setText(activity.getString(messageResId));
            }
            Log.d("VideoPlayerActivity_TV", "AdvancedOptions: tunneling toggled to " + isChecked);

            // Tunneling is stored by passing the ObjectHolder preferences, key and value to i_2.r,
            // while options 1 and 2 write the same preferences through edit().apply().
            SharedPreferences prefs = (SharedPreferences) ObjectHolder.getInstance(activity).primary;
            androidx.media3.transformer.i_2.r(prefs, "audio_tunneling_enabled", isChecked);

            DefaultTrackSelector ts = activity.trackSelector;
            if (ts != null) {
                // Starts from the selector's current parameters, so every other track setting is
                // kept and only tunneling changes.
                DefaultTrackSelector.Parameters.Builder pb = ts.getParameters().buildUpon();
                pb.setTunnelingEnabled(isChecked);
                activity.trackSelector.setParameters(pb.build());
            }

            // With no player, the value is only stored and set on the selector.
            if (activity.player != null) {
                activity.restartStream("tunneling-toggle");
            }
        } else if (option == 1) {
            // Only apply resolution mode if value actually changed
            if (state[0] == isChecked) {
                return;
            }

            state[0] = isChecked;
            if (statusView != null) {
                int messageResId = isChecked ? R.string.advanced_option_state_active : R.string.advanced_option_state_inactive;
                statusView.setText(activity.getString(messageResId));
            }
            ((SharedPreferences) ObjectHolder.getInstance(activity).primary)
                    .edit()
                    .putBoolean("native_resolution_enabled", isChecked)
                    .apply();

            // Keeps the in-memory settings object in step with the stored preference.
            activity.getPlayerSettings().nativeResolutionEnabled = isChecked;

            PlayerView pv = activity.playerView;
            // The surface is touched only when both the player view and its surface view exist;
            // otherwise only the stored values change.
            if (pv != null) {
                View videoSurface = pv.getVideoSurfaceView();
                if (videoSurface != null) {
                    if (!isChecked) {
                        activity.getPlayerSettings().clearVideoSurface(videoSurface);
                    } else {
                        Player currentPlayer = activity.player;
                        if (currentPlayer != null) {
                            activity.getPlayerSettings().applyVideoSize(currentPlayer.getVideoSize());
                        } else {
                            // Without a player there is no current video size, so null is passed
                            // on.
                            activity.getPlayerSettings().applyVideoSize(null);
                        }
                    }
                }
            }
        } else if (option == 2) {
            // Only apply auto resolution if value actually changed
            if (state[0] == isChecked) {
                return;
            }

            state[0] = isChecked;
            if (statusView != null) {
                int messageResId = isChecked ? R.string.advanced_option_state_active : R.string.advanced_option_state_inactive;
                statusView.setText(activity.getString(messageResId));
            }
            ((SharedPreferences) ObjectHolder.getInstance(activity).primary)
                    .edit()
                    .putBoolean("auto_resolution_enabled", isChecked)
                    .apply();

            // Unlike options 0 and 3, the restart that follows runs whether or not a player
            // exists.
            activity.getPlayerSettings().autoResolution = isChecked;

            // Restart player
            activity.restartPlayerForDecoder();
        } else {
            if (state[0] == isChecked) {
                return;
            }

            state[0] = isChecked;
            if (statusView != null) {
                statusView.setText(activity.getString(
                        isChecked ? R.string.advanced_option_state_hls
                                : R.string.advanced_option_state_ts));
            }
            // Checked means HLS and unchecked means TS, matching the status text chosen just
            // above.
            String newFormat = isChecked ? "hls" : "ts";
            Log.d("VideoPlayerActivity_TV", "AdvancedOptions: stream format toggled to " + (isChecked ? "HLS" : "TS"));

            // Save preference and restart stream
            SharedPreferences prefs = activity.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
            // Written to the IPTVPrefs file, not to the ObjectHolder preferences that the other
            // three options use.
            prefs.edit().putString("stream_delivery_format", newFormat).apply();

            if (activity.player != null) {
                activity.restartStream("stream-format-toggle");
            }
        }
    }
}
