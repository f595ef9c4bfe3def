/*
 * Runs one account check each time the view is created or retry is pressed. startTest shows the
 * progress view, disables retry, and then reads the active playlist from the database on a single
 * worker thread. Without a server URL it posts ConnectionTestTask(this, 1) to the main thread.
 * Otherwise it stores an XtreamClient in connectionChecker and runs ConnectionTestTask(this, 0) on
 * the worker. showResult reads user_info from the answer, and its success path re-enables retry
 * and shows the result layout. The worker is shut down with the fragment in onDestroy.
 */
package com.albevo.wave_iptv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.myapp.wave.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import api.XtreamClient;
import app.data.SessionManager2;
import app.ui.ConnectionTestTask;

/**
 * Settings drawer section "connection test": asks the active playlist's provider for its account
 * (player_api.php) and shows the status, server, authentication and expiry date it answers.
 */
public class ConnectionTestFragment extends Fragment {
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a retry queues behind a check still running instead of racing it for
     * connectionChecker.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written on the worker thread and read by showResult for the server line.
     */
    public XtreamClient connectionChecker;
    public View progressView;
    public Button retryButton;
    public View resultLayout;
    public TextView statusText;
    public TextView networkText;
    public TextView serverText;
    public TextView authText;
    public TextView expiryText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection_test, container, false);
        progressView = view.findViewById(R.id.connection_test_progress);
        retryButton = view.findViewById(R.id.connection_test_retry);
        resultLayout = view.findViewById(R.id.connection_test_result);
        statusText = view.findViewById(R.id.connection_test_status);
        networkText = view.findViewById(R.id.connection_test_network);
        serverText = view.findViewById(R.id.connection_test_server);
        authText = view.findViewById(R.id.connection_test_auth);
        expiryText = view.findViewById(R.id.connection_test_expiry);
        retryButton.setOnClickListener(v -> startTest());
        startTest();
        return view;
    }

    /** Builds the client from the active playlist off the main thread, then runs the check. */
    public void startTest() {
        progressView.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);
        retryButton.setEnabled(false);
        // Taken on the main thread, because requireContext throws once the fragment is detached,
        // and the worker may outlive the fragment.
        Context context = requireContext().getApplicationContext();
        executor.execute(() -> {
            SessionManager2 session = SessionManager2.getInstance(context);
            PlaylistEntity playlist = session.database.getPlaylistDao().getPlaylistById(session.getActivePlaylistId());
            if (playlist == null || playlist.getServerUrl() == null || playlist.getServerUrl().isEmpty()) {
                // isAdded is checked when the post runs, because the fragment may have been
                // removed while the database was read.
                handler.post(() -> { if (isAdded()) new ConnectionTestTask(this, 1).run(); });
                return;
            }
            connectionChecker = new XtreamClient(playlist.getServerUrl(), playlist.getUsername(), playlist.getPassword());
            // Runs on the worker thread itself, not posted to the handler.
            new ConnectionTestTask(this, 0).run();
        });
    }

    /** Shows the provider's answer; an answer without auth=1 is an authentication error. */
    public void showResult(JSONObject result) {
        JSONObject user = result.optJSONObject("user_info");
        // A missing user_info or an auth other than 1 (an absent auth counts as 0) runs the same
        // task as the missing-server case instead of showing the result.
        if (user == null || user.optInt("auth", 0) != 1) {
            new ConnectionTestTask(this, 1).run();
            return;
        }
        progressView.setVisibility(View.GONE);
        retryButton.setEnabled(true);
        resultLayout.setVisibility(View.VISIBLE);
        // optString gives an empty string when status is absent.
        statusText.setText(getString(R.string.settings_connection_status_format, user.optString("status")));
        networkText.setText(getString(R.string.ui_reseau_connecte_format, networkType()));
        serverText.setText(getString(R.string.settings_connection_server_format, connectionChecker.baseUrl));
        authText.setText(getString(R.string.settings_connection_auth_ok));
        long expiry = user.optLong("exp_date", 0);
        // exp_date counts seconds, hence the factor 1000 for Date. A value of 0 or an absent one
        // shows the not-available text.
        expiryText.setText(expiry > 0
                ? getString(R.string.settings_connection_expiry_format,
                        new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(expiry * 1000)))
                : getString(R.string.btn_date_dexpiration_non_disponible));
    }

    public String networkType() {
        ConnectivityManager cm = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager or no connected network gives the none text; otherwise the
        // network's type name is shown, such as WIFI.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getTypeName() : getString(R.string.settings_network_none);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a check still in progress.
        executor.shutdownNow();
    }
}
