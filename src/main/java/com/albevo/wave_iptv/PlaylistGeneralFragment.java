/*
 * Shows the held Xtream account, or an empty text, plus a progress line. generalInfo may be set
 * before the view exists: showGeneralInfo then only stores it, and onViewCreated replays it
 * through refreshContent. The account's status and expiry come later from the server and are
 * appended below the server and user lines.
 */
package com.albevo.wave_iptv;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.myapp.wave.R;

import org.json.JSONObject;

import api.XtreamClient;

/**
 * The settings drawer's "general" section (written from its callers, SettingsActivity and the
 * update-progress runnable): the active playlist's Xtream account (server, user, status, expiry
 * read from the server), or a loading/empty state, and the running update's progress.
 */
public class PlaylistGeneralFragment extends Fragment {
    /**
     * The account shown; null means no playlist, which refreshContent turns into the empty text.
     */
    public XtreamClient generalInfo;
    public TextView statusText;
    public TextView infoText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_playlist_general, container, false);
        statusText = root.findViewById(R.id.generalStatusText);
        infoText = root.findViewById(R.id.generalInfoText);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshContent();
        if (getActivity() instanceof SettingsActivity) {
            ((SettingsActivity) getActivity()).syncUpdateState();
        }
    }

    public void refreshContent() {
        if (generalInfo != null) {
            showGeneralInfo(generalInfo);
        } else {
            showEmpty();
        }
    }

    public void showGeneralInfo(XtreamClient info) {
        generalInfo = info;
        // Before onCreateView the account is only stored, to be shown once the view exists.
        if (infoText == null) return;
        infoText.setText(getString(R.string.settings_connection_server_format, info.baseUrl) + "\n"
                + getString(R.string.settings_general_user_format, info.username));
        // The callback may run off the main thread, so the append is posted to the view.
        info.getAccountInfo().whenComplete((result, error) -> infoText.post(() -> {
            // Drops a reply that arrives after the fragment is detached or after another account
            // replaced this one, so an older reply never appends to newer text.
            if (!isAdded() || generalInfo != info) return;
            JSONObject user = result == null ? null : result.optJSONObject("user_info");
            if (user == null) {
                infoText.append("\n" + getString(R.string.auth_no_user_server_info));
                return;
            }
            // exp_date is in seconds and is multiplied into milliseconds, so 1700000000 becomes
            // 1700000000000. Zero or a missing value shows the unavailable text.
            long expiry = user.optLong("exp_date", 0);
            infoText.append("\n" + getString(R.string.settings_connection_status_format, user.optString("status"))
                    + "\n" + (expiry > 0
                    ? getString(R.string.settings_connection_expiry_format, DateFormat.format("dd/MM/yyyy", expiry * 1000L))
                    : getString(R.string.btn_date_dexpiration_non_disponible)));
        }));
    }

    public void showLoading() {
        if (infoText != null) infoText.setText(R.string.settings_connection_testing);
    }

    public void showEmpty() {
        if (infoText != null) infoText.setText(R.string.settings_general_no_playlist);
    }

    /** The running update's progress; a null message keeps the text shown. */
    public void updateProgress(int progress, String message) {
        // Also skipped before the view exists.
        if (statusText == null || message == null) return;
        statusText.setText(getString(R.string.settings_general_progress_format, message, progress));
    }
}
