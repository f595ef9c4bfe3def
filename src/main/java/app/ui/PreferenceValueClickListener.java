/*
 * Turns a click on a settings value row into either a background backup or a single-choice dialog.
 * Each dialog lists labels that parallel a fixed value table, so the picked index selects both the
 * stored value and the text shown. A pick writes to the shared preferences and refreshes the row's
 * value view in the same step. The backup path runs on the fragment's background executor and
 * comes back to the UI thread only while the fragment is still attached.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.iptv.util.IptvUtils;
import com.albevo.wave_iptv.PreferencesFragment;
import com.myapp.wave.R;

import java.io.File;

/**
 * A value row of the preferences screen, by kind: 0 backs up now, 1 picks the stream format, 2 the
 * buffer preset, 3 the favourites limit, 4 the history limit, 5 the history threshold. The row's
 * value view shows the stored choice.
 */
public final class PreferenceValueClickListener implements View.OnClickListener {
    /**
     * Row order of the buffer dialog; the picked index is looked up here again, so labels and
     * presets must stay in the same order.
     */
    static final String[] BUFFER_PRESETS = {"auto", "fast", "balanced", "conservative", "custom_0", "custom_1", "custom_2", "custom_3", "custom_4"};
    static final int[] MAX_FAVORITES = {25, 50, 100, 200};
    static final int[] MAX_HISTORY = {5, 10, 20, 50};
    /**
     * Milliseconds, with -1 as the entry that turns history off.
     */
    static final long[] HISTORY_THRESHOLDS_MS = {-1L, 0L, 30_000L, 60_000L, 120_000L, 300_000L, 600_000L};

    public final PreferencesFragment fragment;
    public final SharedPreferences prefs;
    public final TextView valueView;
    public final int kind;

    public PreferenceValueClickListener(PreferencesFragment fragment, SharedPreferences prefs, TextView valueView, int kind) {
        this.fragment = fragment;
        this.prefs = prefs;
        this.valueView = valueView;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        PreferencesFragment fragment = this.fragment;
        // Built before the switch so every dialog kind shares the cancel button; kind 0 returns
        // without ever showing it.
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext(), R.style.AlertDialogTheme)
                .setNegativeButton(android.R.string.cancel, null);
        switch (kind) {
            case 0:
                // Runs the backup off the UI thread and opens no dialog.
                fragment.getBackgroundExecutor().execute(this::backup);
                return;
            case 1: {
                // formats and labels are parallel arrays, so the same index picks the stored value
                // and the displayed text.
                String[] formats = {"ts", "hls"};
                String[] labels = {fragment.getString(R.string.prefs_stream_format_ts_label), fragment.getString(R.string.prefs_stream_format_hls_label)};
                builder.setItems(labels, (dialog, which) -> {
                    prefs.edit().putString("stream_delivery_format", formats[which]).apply();
                    valueView.setText(labels[which]);
                });
                break;
            }
            case 2: {
                String[] labels = new String[BUFFER_PRESETS.length];
                // A throwaway view lets showBufferPreset, which writes into a TextView, produce
                // each preset's label; it is reused on every pass.
                TextView label = new TextView(fragment.requireContext());
                for (int i = 0; i < labels.length; i++) {
                    fragment.showBufferPreset(label, BUFFER_PRESETS[i]);
                    labels[i] = label.getText().toString();
                }
                builder.setItems(labels, (dialog, which) -> {
                    PreferencesFragment.applyBufferPreset(prefs, BUFFER_PRESETS[which]);
                    fragment.showBufferPreset(valueView, BUFFER_PRESETS[which]);
                });
                break;
            }
            case 3:
            case 4: {
                int[] values = kind == 3 ? MAX_FAVORITES : MAX_HISTORY;
                String[] labels = new String[values.length];
                for (int i = 0; i < values.length; i++) {
                    labels[i] = String.valueOf(values[i]);
                }
                // Favourites pass 0 and history passes 1 to the listener, together with the same
                // values array that the labels were built from.
                builder.setItems(labels, new MaxCountListener(values, prefs, valueView, kind == 3 ? 0 : 1));
                break;
            }
            default: {
                // -1 stands for "history disabled".
                String[] labels = new String[HISTORY_THRESHOLDS_MS.length];
                for (int i = 0; i < labels.length; i++) {
                    // The -1 entry is formatted as a zero duration with the disabled flag set;
                    // every other entry is formatted with its own value and the flag cleared.
                    labels[i] = fragment.formatHistoryThreshold(Math.max(0L, HISTORY_THRESHOLDS_MS[i]), HISTORY_THRESHOLDS_MS[i] < 0);
                }
                builder.setItems(labels, (dialog, which) -> {
                    long ms = HISTORY_THRESHOLDS_MS[which];
                    // Picking -1 stores history_disabled true with a threshold of 0. Picking
                    // 60_000 stores history_disabled false with a threshold of 60_000.
                    prefs.edit().putBoolean("history_disabled", ms < 0).putLong("history_watch_threshold_ms", Math.max(0L, ms)).apply();
                    valueView.setText(labels[which]);
                });
                break;
            }
        }
        // Reached for every kind except 0.
        builder.show();
    }

    /** Writes a backup on the fragment's executor, then shows its name and status on the UI thread. */
    void backup() {
        PreferencesFragment fragment = this.fragment;
        try {
            File file = IptvUtils.createBackup(fragment.requireContext().getApplicationContext());
            // The fragment can detach while the backup runs. Checking first avoids
            // requireActivity, which throws when the fragment is not attached.
            if (!fragment.isAdded()) return;
            fragment.requireActivity().runOnUiThread(() -> {
                String message = fragment.getString(R.string.prefs_backup_success, file.getName());
                fragment.showBackupStatus(valueView, prefs);
                Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_LONG).show();
            });
        } catch (Exception e) {
            android.util.Log.e("PreferencesFragment", "Manual backup failed", e);
            // On failure, the status update is also posted to the UI thread, and only while the
            // fragment is still attached.
            if (fragment.isAdded()) {
                fragment.requireActivity().runOnUiThread(new BackupStatsTask(fragment, valueView, 1));
            }
        }
    }
}
