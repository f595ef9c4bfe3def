package com.albevo.wave_iptv;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.myapp.wave.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.data.SessionManager2;
import app.onboarding.M3uImportRequest;
import app.ui.ListSelectionAdapter;
import app.ui.LoadingDialogClickListener;
import app.ui.M3ULoadingRunnable;
import app.ui.M3uConfirmListener;
import app.ui.M3uParseException;
import app.ui.Marker2;
import app.ui.PlaylistManager;
import app.ui.ViewActionTask;

/**
 * The loading screen that the onboarding's Skip opens. With an active playlist it looks it up and
 * goes on to the films (when the playlist has films) or the live guide; a session playlist that is
 * gone is reported and the screen closes. Without one it offers the three ways to add a playlist,
 * one tab each (QR pairing, Xtream login, direct M3U URL), and loads the one given (PlaylistManager)
 * with the loading modal, then names the first profile and routes by the content it brought.
 */
public class M3ULoadingActivity extends BaseActivity implements Marker2 {
    public static final int DEFAULT_MODE = 0;
    public static final int DEFAULT_STATE = 0;
    public static final int REQUEST_CODE = 1001;

    public AppDatabase database;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Set by the stop button; the running load reads it. */
    public final AtomicBoolean cancelFlag = new AtomicBoolean(false);

    public TabLayout tabLayout;
    public ViewPager2 viewPager;
    public QRConnectionFragment qrConnectionFragment;
    public IdFragment idFragment;
    public DirectUrlFragment directUrlFragment;
    public View initialFocusView;
    public Button stopLoadingButton;
    public Object progressListener;
    public PlaylistManager loadTask;
    /** The playlist the next load refreshes; -1 adds a new one. */
    public long loadPlaylistId = -1L;
    public int selectedAvatarIndex;
    public int selectedAvatarResId;
    public ListSelectionAdapter avatarAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m3u_loading_screen);
        database = AppDatabase.getInstance(this);
        if (SessionManager2.getInstance(this).getPlaylistId() > 0) {
            continueLoading();
            return;
        }
        qrConnectionFragment = new QRConnectionFragment();
        idFragment = new IdFragment();
        directUrlFragment = new DirectUrlFragment();
        Fragment[] pages = {qrConnectionFragment, idFragment, directUrlFragment};
        int[] titles = {R.string.onboarding_qr_method_title, R.string.onboarding_id_method_title, R.string.onboarding_url_method_title};
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        initialFocusView = findViewById(R.id.btnLoad);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return pages[position];
            }

            @Override
            public int getItemCount() {
                return pages.length;
            }
        });
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(titles[position])).attach();
        findViewById(R.id.tabsSection).setVisibility(View.VISIBLE);
        initialFocusView.setOnClickListener(v -> onLoadClicked());
        // Once the QR page's views exist: focus the current page, and the QR page shows its code.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle state) {
                // Pages restored by the pager replace the instances made above.
                if (f instanceof QRConnectionFragment) {
                    qrConnectionFragment = (QRConnectionFragment) f;
                } else if (f instanceof IdFragment) {
                    idFragment = (IdFragment) f;
                } else if (f instanceof DirectUrlFragment) {
                    directUrlFragment = (DirectUrlFragment) f;
                }
                if (f == qrConnectionFragment) {
                    handler.post(new M3ULoadingRunnable(M3ULoadingActivity.this, 7));
                }
            }
        }, false);
    }

    /** Load: the ID page logs in with its account, the direct URL page loads its M3U. */
    public final void onLoadClicked() {
        int page = viewPager.getCurrentItem();
        if (page == 1) {
            String server = idFragment.urlInput.getText().toString().trim();
            String user = idFragment.usernameInput.getText().toString().trim();
            String password = idFragment.passwordInput.getText().toString().trim();
            if (server.isEmpty() || user.isEmpty() || password.isEmpty()) {
                showError(getString(server.isEmpty() ? R.string.error_server_url_required
                        : user.isEmpty() ? R.string.error_username_required : R.string.error_password_required));
                return;
            }
            loadXtreamFromQrCode(user, password, server);
        } else if (page == 2) {
            loadM3UFromUrl(directUrlFragment.editTextDirectUrl.getText().toString().trim());
        }
    }

    /** Looks up the active playlist off the main thread, then routes on the main thread. */
    public final void continueLoading() {
        SessionManager2 session = SessionManager2.getInstance(this);
        long userId = session.getUserId();
        long playlistId = session.getPlaylistId();
        executor.execute(() -> {
            PlaylistEntity playlist = database.getPlaylistDao().getPlaylistById(playlistId);
            int films = playlist == null ? 0 : database.getFilmDao().countByUserAndPlaylist(userId, playlistId);
            runOnUiThread(() -> onActivePlaylist(playlist, films));
        });
    }

    public final void onActivePlaylist(PlaylistEntity playlist, int films) {
        if (isFinishing()) {
            return;
        }
        if (playlist == null) {
            new M3ULoadingRunnable(this, 2).run();
            return;
        }
        if (films > 0) {
            startActivity(new Intent(this, FilmsActivity.class));
        } else {
            Intent intent = new Intent(this, MainActivity2.class);
            intent.putExtra("navigateTo", "epg");
            startActivity(intent);
        }
        finish();
    }

    /** A link received by QR pairing or typed on the direct URL page: confirmed, then loaded. */
    public final void loadM3UFromUrl(String url) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.onboarding_url_method_title)
                .setMessage(url)
                .setPositiveButton(android.R.string.ok, new M3uConfirmListener(this, url, null, loadPlaylistId))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** An Xtream account: its M3U (get.php, m3u_plus) is loaded, the account kept on the playlist. */
    public final void loadXtreamFromQrCode(String username, String password, String serverUrl) {
        String server = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        try {
            validateUrl(server);
        } catch (M3uParseException e) {
            showError(e.message);
            return;
        }
        String url = server + "/get.php?username=" + encodeQueryValue(username) + "&password=" + encodeQueryValue(password) + "&type=m3u_plus&output=ts";
        startLoading(url, null, "id", server, username, password, loadPlaylistId);
    }

    private static String encodeQueryValue(String value) {
        try {
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** No MAC portal login exists in the app: the pairing is reported as unusable. */
    public final void startMacAuthentication(String macAddress) {
        showError(getString(R.string.error_url_invalide_qr_code));
    }

    public final void validateUrl(String url) throws M3uParseException {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            throw new M3uParseException(getString(R.string.error_url_invalid_format));
        }
        try {
            String host = new java.net.URL(url).getHost();
            if (host == null || host.trim().isEmpty()) {
                throw new M3uParseException(getString(R.string.error_url_invalid_format));
            }
        } catch (java.net.MalformedURLException e) {
            throw new M3uParseException(getString(R.string.error_url_invalid_format));
        }
    }

    /** Starts the load in the loading modal (ViewActionTask kind 0). */
    public final void startLoading(String url, String name, String type, String serverUrl, String username, String password, long playlistId) {
        loadPlaylistId = playlistId;
        cancelFlag.set(false);
        new ViewActionTask(this, new M3uImportRequest(name, type, url, serverUrl, username, password, null), 0).run();
    }

    public final void hideLoadingModal() {
        findViewById(R.id.loadingModal).setVisibility(View.GONE);
    }

    public final void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** BACK during a load asks whether to stop it. */
    @Override
    public void onBackPressed() {
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            View view = getLayoutInflater().inflate(R.layout.dialog_stop_loading_confirmation, null);
            AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
            view.findViewById(R.id.btnConfirm).setOnClickListener(new LoadingDialogClickListener(this, dialog, 0));
            view.findViewById(R.id.btnCancel).setOnClickListener(new LoadingDialogClickListener(this, dialog, 1));
            dialog.show();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
