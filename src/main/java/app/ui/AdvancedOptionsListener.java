/*
 * Reacts to one advanced-options switch in the TV player, with mode choosing which decoder or
 * stream setting the switch controls. Every branch first compares the switch state with
 * checkedFlags[0] and stops there when they already match. On a real change it records the new
 * state in that array, updates the optional label text, and hands a mode-specific preference key,
 * the new value and prefs.primary on for storage. It then restarts playback through the activity;
 * the strict IDR branch clears the cached media source factory and restarts the stream instead.
 */
package app.ui;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;
import app.iptv.util.ObjectHolder;
import player.DataSourceProvider;

public final class AdvancedOptionsListener implements CompoundButton.OnCheckedChangeListener {
// Déclarations des champs
		public final int mode;
		/**
		 * Only element 0 is read or written. The array is held by reference, so whoever created it
		 * sees the last applied state.
		 */
		public final boolean[] checkedFlags;
		public final VideoPlayerActivity_TV activity;
		public final TextView label;
		/**
		 * prefs.primary is cast to SharedPreferences in every branch, so it must hold one;
		 * otherwise the first real change throws ClassCastException.
		 */
		public final ObjectHolder prefs;

		public AdvancedOptionsListener(VideoPlayerActivity_TV activity, boolean[] checkedFlags,
				TextView label, ObjectHolder preferenceController, int flag) {
			this.mode = flag;
			this.activity = activity;
			this.checkedFlags = checkedFlags;
			this.label = label;
			this.prefs = preferenceController;
		}

		@Override
		public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
			// Values 0 to 3 select decoder-related keys. Any other value falls to the strict IDR
			// start branch, which resets the media source factory rather than calling
			// restartPlayerForDecoder.
			switch (mode) {
				case 2: {
					int idx = 0;
					// If the switch reports the state already recorded, nothing is stored and the
					// player is not restarted.
					if (checkedFlags[idx] != isChecked) {
						checkedFlags[idx] = isChecked;
						// label may be null; the setting still changes, only the text update is
						// skipped.
						if (label != null) {
							label.setText(activity.getString(isChecked ? R.string.advanced_option_state_active : R.string.advanced_option_state_inactive));
						}
						
						androidx.media3.transformer.i_2.r((SharedPreferences) prefs.primary, "prefer_software_video_decoders", isChecked);
						if (isChecked) {
							// The caution resource is passed on only when the option is turned on;
							// turning it off adds nothing.
							androidx.media3.transformer.i_2.t(activity, R.string.advanced_option_caution_video_software, activity, 0);
						}
						// The restart comes after the value is handed on, so a restart that reads
						// this preference sees the new value.
						activity.restartPlayerForDecoder();
					}
					break;
				}
				
				case 1: {
					int idx = 0;
					if (checkedFlags[idx] != isChecked) {
						checkedFlags[idx] = isChecked;
						if (label != null) {
							label.setText(activity.getString(isChecked ? R.string.advanced_option_state_active : R.string.advanced_option_state_inactive));
						}
						
						androidx.media3.transformer.i_2.r((SharedPreferences) prefs.primary, "prefer_software_audio_decoders", isChecked);
						if (isChecked) {
							androidx.media3.transformer.i_2.t(activity, R.string.advanced_option_caution_audio_software, activity, 0);
						}
						activity.restartPlayerForDecoder();
					}
					break;
				}
				
				case 0: {
					int idx = 0;
					if (checkedFlags[idx] != isChecked) {
						checkedFlags[idx] = isChecked;
						if (label != null) {
							label.setText(activity.getString(isChecked ? R.string.advanced_option_state_active : R.string.advanced_option_state_inactive));
						}
						
						// Mode 0 writes directly with edit().putBoolean(...).apply(). apply
						// updates the in-memory preferences at once and saves to disk in the
						// background, so the restart below already reads the new value.
						Log.d("VideoPlayerActivity_TV", "AdvancedOptions: decoder reuse disabled=" + isChecked);
						((SharedPreferences) prefs.primary).edit().putBoolean("decoder_reuse_disabled", isChecked).apply();
						activity.restartPlayerForDecoder();
					}
					break;
				}
				
				case 3: {
					int idx = 0;
					if (checkedFlags[idx] != isChecked) {
						checkedFlags[idx] = isChecked;
						if (label != null) {
							label.setText(activity.getString(isChecked ? R.string.advanced_option_state_active : R.string.advanced_option_state_inactive));
						}
						androidx.media3.transformer.i_2.r((SharedPreferences) prefs.primary, "disable_hevc_hardware_decoders", isChecked);
						if (isChecked) {
							androidx.media3.transformer.i_2.t(activity, R.string.advanced_option_caution_hevc_hw, activity, 0);
						}
						activity.restartPlayerForDecoder();
					}
					break;
				}
				
				default: {
					int idx = 0;
					if (checkedFlags[idx] != isChecked) {
						checkedFlags[idx] = isChecked;
						if (label != null) {
							label.setText(activity.getString(isChecked ? R.string.advanced_option_state_active : R.string.advanced_option_state_inactive));
						}
						Log.d("VideoPlayerActivity_TV", "AdvancedOptions: strict IDR start=" + isChecked);
						androidx.media3.transformer.i_2.r((SharedPreferences) prefs.primary, "strict_idr_start_enabled", isChecked);
					 
						// A provider is created if absent so that mediaSourceFactory can be
						// cleared even before any playback has run.
						if (activity.dataSourceProvider == null) {
							activity.dataSourceProvider = new DataSourceProvider(activity);
						}
						activity.dataSourceProvider.mediaSourceFactory = null;
						// With no player yet, only the preference and the factory are reset; the
						// stream restart, tagged "strict-idr-toggle", runs only when a player
						// exists.
						if (activity.player != null) {
							activity.restartStream("strict-idr-toggle");
						}
					}
					break;
				}
			}
		}
	}
