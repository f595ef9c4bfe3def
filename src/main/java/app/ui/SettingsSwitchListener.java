/*
 * Reacts to the switches and checkboxes of a playlist settings fragment, with the mode picking
 * which control is served: mode 0 and the default mode serve two auto-update switches that turn
 * each other off, mode 1 a startup-update switch, and mode 2 the four content category checkboxes.
 * All state lives on the fragment; the listener reads and writes its switches, its
 * programmaticChange flag and its per-playlist settings map, and stores flags in the IPTVPrefs
 * shared preferences. When the mode-0 switch turns on, it builds a dialog listing every playlist
 * with a checkbox and a time, and hands the collected states to the dialog's OK listener.
 */
package app.ui;

import androidx.appcompat.app.AlertDialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.myapp.wave.R;
import com.albevo.wave_iptv.PlaylistSettingsFragment;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import datetime.DateFormatter;
import ui.MultiUpdateOkListener;
import ui.PlaylistState;
import ui.ViewClickListener;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class SettingsSwitchListener implements CompoundButton.OnCheckedChangeListener {
    // Selects which switch or checkbox of the fragment this listener serves
    public final int mode;
    public final PlaylistSettingsFragment fragment;
    public SettingsSwitchListener(PlaylistSettingsFragment fragment, int mode) {
        this.mode = mode;
this.fragment = fragment;
    }

    @Override
public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch(this.mode) {
            case 0: {
                // When a branch flips this switch in code, programmaticChange is true and the
                // change must not rerun the whole handler.
                if(this.fragment.programmaticChange) {
                    return;
                }

                if(isChecked) {
                    // The flag is raised around setChecked so the other switch's listener, if it
                    // is this class, returns early instead of saving or rescheduling; it must be
                    // cleared right after, or real user taps would be ignored.
                    this.fragment.programmaticChange = true;
                    if(this.fragment.activeOnlySwitch != null) {
                        this.fragment.activeOnlySwitch.setChecked(false);
                    }

                    this.fragment.programmaticChange = false;
                    // Saves the preference pair (false, true), the reverse of what the default
                    // mode saves when checked, and cancels scheduled work before the dialog opens.
                    this.fragment.saveAutoUpdatePrefs(false, true);
                    this.fragment.disableAutoUpdateWork();
                    // A null context means the fragment is detached; then the switch stays on and
                    // no dialog is shown.
                    Context context = this.fragment.getContext();
                    if(context != null) {
                        // Read before loadMultiPlaylistSettings runs and passed to the cancel
                        // listener.
                        boolean multiWasChecked = this.fragment.multiSwitch != null && this.fragment.multiSwitch.isChecked();
                        this.fragment.loadMultiPlaylistSettings();
                        List playlists = this.fragment.getPlaylists();
                        // With no playlist to choose from, the switches are put back under the
                        // guard flag, with activeOnlySwitch on, and the auto-update row is shown
                        // again.
                        if(playlists.isEmpty()) {
                            Toast.makeText(context, this.fragment.getString(R.string.error_aucune_playlist_trouvee), Toast.LENGTH_SHORT).show();
                            this.fragment.programmaticChange = true;
                            if(this.fragment.multiSwitch != null) {
                                this.fragment.multiSwitch.setChecked(false);
                            }

                            if(this.fragment.activeOnlySwitch != null) {
                                this.fragment.activeOnlySwitch.setChecked(true);
                            }

                            this.fragment.programmaticChange = false;
                            this.fragment.setAutoUpdateRowVisible(true);
                        }
                        else {
                            ScrollView scrollView = new ScrollView(context);
                            LinearLayout container = new LinearLayout(context);
                            container.setOrientation(1);
                            // Converts 16dp to pixels; at density 2.0 this gives 32, so rows get
                            // 16 vertically and the time label 10 (integer division of 32 by 3).
                            int padding = ((int)(16f * this.fragment.getResources().getDisplayMetrics().density));
                            container.setPadding(padding, padding, padding, padding);
                            HashMap states = new HashMap();
                            for(Object item: playlists) {
                                PlaylistEntity playlist = (PlaylistEntity)item;
                                long playlistId = playlist.getPlaylistId();
                                // Looked up by playlist id; a playlist with no saved entry starts
                                // disabled at hour 4, minute 0.
                                PlaylistState saved = (PlaylistState)this.fragment.playlistSettingsMap.get(playlistId);
                                // Edits made in the dialog go to this new object, not to the saved
                                // entry it copies from.
                                PlaylistState state = new PlaylistState();
                                if(saved != null) {
                                    state.enabled = saved.enabled;
                                    state.hour = saved.hour;
                                    state.minute = saved.minute;
                                }
                                else {
                                    state.enabled = false;
                                    state.hour = 4;
                                    state.minute = 0;
                                }

                                playlist.getName();
                                // One state per playlist id becomes the OK listener's input; a
                                // duplicate id would keep only the last playlist's state.
                                states.put(playlistId, state);
                                LinearLayout row = new LinearLayout(context);
                                row.setOrientation(0);
                                row.setBackgroundResource(R.drawable.checkbox_background_selector);
                                int halfPadding = padding / 2;
                                row.setPadding(padding, halfPadding, padding, halfPadding);
                                // Gravity 16 is vertical centering, lining up the checkbox, name
                                // and time in the row.
                                row.setGravity(16);
                                CheckBox checkBox = new CheckBox(context);
                                checkBox.setChecked(state.enabled);
                                checkBox.setOnCheckedChangeListener(new CheckedStateListener(state, 1));
                                row.addView(checkBox);
                                TextView nameView = new TextView(context);
                                // Width 0 with weight 1 lets the name take all space left beside
                                // the checkbox and time; -2 is wrap content for the height.
                                nameView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
                                nameView.setText(playlist.getName());
                                nameView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.Settings_text_primary));
                                // Unit 2 is scaled pixels, so the text follows the user's font
                                // size setting.
                                nameView.setTextSize(2, 16f);
                                // The name is kept out of focus navigation; its click listener is
                                // given the row's state and checkbox.
                                nameView.setFocusable(false);
                                nameView.setFocusableInTouchMode(false);
                                nameView.setOnClickListener(new ViewClickListener(state, checkBox, 21));
                                row.addView(nameView);
                                TextView timeView = new TextView(context);
                                Object[] timeArgs = new Object[]{state.hour, state.minute};
                                // Zero-padded to two digits each, so hour 4 and minute 5 show as
                                // 04:05.
                                timeView.setText(String.format(Locale.getDefault(), "%02d:%02d", timeArgs));
                                timeView.setBackgroundResource(R.drawable.time_selector_background);
                                int thirdPadding = padding / 3;
                                timeView.setPadding(halfPadding, thirdPadding, halfPadding, thirdPadding);
                                timeView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.Settings_text_primary));
                                timeView.setTextSize(2, 15f);
                                // The time label's listener receives the fragment, the context,
                                // the row's state and this label itself.
                                timeView.setOnClickListener(new ActionClickListener2(2, this.fragment, context, state, timeView));
                                row.addView(timeView);
                                container.addView(row);
                            }

                            scrollView.addView(container);
                            // OK passes the per-playlist states to MultiUpdateOkListener; Cancel
                            // gets the switch state read before the playlists were loaded.
                            AlertDialog dialog = new AlertDialog.Builder(this.fragment.requireContext(), R.style.AlertDialogTheme).setTitle(this.fragment.getString(R.string.ui_auto_update_multi_dialog_title)).setMessage(this.fragment.getString(R.string.ui_auto_update_multi_dialog_subtitle)).setView(scrollView).setPositiveButton(android.R.string.ok, new MultiUpdateOkListener(this.fragment, states, context, 0)).setNegativeButton(android.R.string.cancel, new MultiUpdateCancelListener(this.fragment, multiWasChecked)).create();
                            DateFormatter.styleDialog(dialog, null);
                            dialog.show();
                        }
                    }

                    return;
                }

                // Turning the switch off clears per-playlist updates and saves (false, false);
                // work is cancelled only when no other auto-update switch is still on.
                this.fragment.clearMultiAutoUpdate();
                this.fragment.saveAutoUpdatePrefs(false, false);
                if(!this.fragment.isAnyAutoUpdateChecked()) {
                    this.fragment.disableAutoUpdateWork();
                }

                break;
            }
            case 1: {
                Context context = this.fragment.getContext();
                if(context != null) {
                    // Mode 0 is MODE_PRIVATE; a detached fragment saves nothing.
                    SharedPreferences.Editor editor = context.getSharedPreferences("IPTVPrefs", 0).edit();
                    editor.putBoolean("update_on_startup", isChecked);
                    editor.apply();
                }

                break;
            }
            case 2: {
                // isChecked is not used here: all four category flags are rewritten from the
                // current checkbox states, so one listener can serve each category checkbox.
                // Nothing is saved until all four views exist.
                if(this.fragment.filmsCheckBox != null && this.fragment.seriesCheckBox != null && this.fragment.channelsCheckBox != null && this.fragment.epgCheckBox != null) {
                                // Any exception while saving or logging is swallowed; if it
                                // happens before apply, the stored flags stay as they were.
                                try {
                                    Context context = this.fragment.getContext();
                                    if (context != null) {
                                        SharedPreferences.Editor prefs = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit();
                                        prefs.putBoolean("update_films", this.fragment.filmsCheckBox.isChecked());
                                        prefs.putBoolean("update_series", this.fragment.seriesCheckBox.isChecked());
                                        prefs.putBoolean("update_channels", this.fragment.channelsCheckBox.isChecked());
                                        prefs.putBoolean("update_epg", this.fragment.epgCheckBox.isChecked());
                                        prefs.apply();

                                        Log.d("FadeMove", "Préférences de catégories sauvegardées: Films=" + this.fragment.filmsCheckBox.isChecked() +
                                                ", Séries=" + this.fragment.seriesCheckBox.isChecked() +
                                                ", Chaînes=" + this.fragment.channelsCheckBox.isChecked() +
                                                ", EPG=" + this.fragment.epgCheckBox.isChecked());
                                    }
                                } catch (Exception ignored) {
                                }
                }

                break;
            }
            default: {
                // Same guard as mode 0: a change made in code must not reschedule or cancel work.
                if(this.fragment.programmaticChange) {
                    return;
                }

                if(isChecked) {
                    this.fragment.programmaticChange = true;
                    if(this.fragment.multiSwitch != null) {
                        this.fragment.multiSwitch.setChecked(false);
                    }

                    this.fragment.programmaticChange = false;
                    // Turning this on makes the two switches exclusive: the other is turned off
                    // silently, its per-playlist data cleared, and the single update saved,
                    // flagged and scheduled.
                    this.fragment.clearMultiAutoUpdate();
                    this.fragment.saveAutoUpdatePrefs(true, false);
                    this.fragment.autoUpdateScheduled = true;
                    this.fragment.scheduleAutoUpdate(true);
                }
                else {
                    // Turning off keeps the other switch's current state in the saved pair; work
                    // is stopped and the scheduled flag reset only when nothing else is checked.
                    boolean multiChecked = this.fragment.multiSwitch != null && this.fragment.multiSwitch.isChecked();
                    this.fragment.saveAutoUpdatePrefs(false, multiChecked);
                    if(!this.fragment.isAnyAutoUpdateChecked()) {
                        this.fragment.autoUpdateScheduled = false;
                        this.fragment.disableAutoUpdateWork();
                    }
                }

                break;
            }
        }
    }
}
