/*
 * Runs the app-version section of the settings. onCreateView shows the installed version and wires
 * the two buttons. checkForUpdate reads the server address from IPTVPrefs, fetches version.json on
 * a single-thread executor, compares versionCode with the installed one, and posts the result to
 * the UI thread. startDownload streams the APK offered by that check into the cache, posting
 * progress as it goes. Fields such as latestApkUrl and downloadedApk are written on the executor
 * thread and read on the UI thread. Because the executor has one thread, a check and a download
 * never run at the same time.
 */
package com.albevo.wave_iptv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.myapp.wave.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.AppVersionUpdater;

/**
 * Settings drawer section "app version": shows the installed version, asks the update server
 * (IPTVPrefs "app_update_server", the address of the release host) for the latest release and
 * downloads its APK into the app's cache.
 */
public class AppVersionFragment extends Fragment {
    /**
     * This is the key under IPTVPrefs; an empty value means no server is set.
     */
    public static final String PREF_SERVER = "app_update_server";
    /**
     * A single thread runs the check and download tasks one after another in the order they were
     * submitted. onDestroy stops it.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public TextView versionText;
    public Button checkButton;
    public Button updateButton;
    public ProgressBar progressBar;
    /**
     * This flag is set when a download starts. While it is true, a check leaves the progress bar
     * alone and startDownload refuses to start another download.
     */
    public boolean isUpdating;
    public boolean isDownloading;
    /**
     * Both fields are filled by the last successful check, and startDownload needs both of them.
     */
    public String latestApkUrl;
    public String latestVersionName;
    public File downloadedApk;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_version, container, false);
        versionText = view.findViewById(R.id.app_version_text);
        checkButton = view.findViewById(R.id.app_version_check);
        updateButton = view.findViewById(R.id.app_version_update);
        progressBar = view.findViewById(R.id.app_version_progress);
        versionText.setText(getString(R.string.settings_app_version_installed, installedVersionName()));
        checkButton.setOnClickListener(v -> checkForUpdate());
        updateButton.setOnClickListener(v -> startDownload());
        return view;
    }

    /**
     * Any failure reading the package info shows "?" in place of the version name.
     */
    public String installedVersionName() {
        try {
            PackageInfo info = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * If reading the code fails it returns 0, so any positive remote versionCode then counts as
     * newer.
     */
    public long installedVersionCode() {
        try {
            return requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    public void setProgressState(int progress, boolean visible, boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
        progressBar.setProgress(progress);
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** GET <server>/app/version.json; a newer versionCode offers the download. */
    public void checkForUpdate() {
        // The default is "", which makes a missing server setting end the check with a toast.
        String server = requireContext().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).getString(PREF_SERVER, "");
        if (server.isEmpty()) {
            Toast.makeText(requireContext(), R.string.settings_app_version_server_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        checkButton.setEnabled(false);
        // During a check the bar spins with no value, unless a download is already using it.
        if (!isUpdating) setProgressState(0, true, true);
        // The installed version is read on the UI thread before the background task starts, while
        // the fragment still has a context.
        String installed = installedVersionName();
        long installedCode = installedVersionCode();
        executor.execute(() -> {
            Runnable ui;
            try {
                // Trailing slashes are stripped before the path is added, so "a/b//" becomes
                // "a/b/app/version.json". A missing versionName or versionCode throws and ends up
                // in the failure branch.
                JSONObject release = new JSONObject(new String(read(server.replaceAll("/+$", "") + "/app/version.json"), StandardCharsets.UTF_8));
                latestVersionName = release.getString("versionName");
                // apkUrl is optional. When it is absent the update button stays hidden even for a
                // newer release.
                latestApkUrl = release.optString("apkUrl", null);
                // Only versionCode decides what is newer; versionName is just shown. A remote 42
                // against an installed 41, for example, offers the update.
                boolean newer = release.getLong("versionCode") > installedCode;
                ui = () -> {
                    versionText.setText(versionText.getContext().getString(R.string.settings_app_version_latest, installed, latestVersionName));
                    updateButton.setVisibility(newer && latestApkUrl != null ? View.VISIBLE : View.GONE);
                    // getContext is checked because the fragment may have been detached while the
                    // request ran.
                    if (!newer && getContext() != null) Toast.makeText(getContext(), R.string.settings_app_version_up_to_date, Toast.LENGTH_SHORT).show();
                };
            } catch (Exception e) {
                // Any failure, whether in the network, the JSON or a missing field, replaces the
                // UI step with an AppVersionUpdater of kind 0.
                ui = new AppVersionUpdater(this, 0);
            }
            // The lambda below needs an effectively final copy, because ui is assigned in two
            // branches.
            Runnable shown = ui;
            // After the result step, an AppVersionUpdater of kind 3 always runs. If the fragment
            // is no longer added, neither step runs.
            if (isAdded()) requireActivity().runOnUiThread(() -> { shown.run(); new AppVersionUpdater(this, 3).run(); });
        });
    }

    public void startDownload() {
        // This guard blocks a second download and a download before a check has found an APK.
        if (isUpdating || latestApkUrl == null) return;
        isUpdating = true;
        isDownloading = true;
        updateButton.setEnabled(false);
        setProgressState(0, true, false);
        // The application context is taken now, so the background download does not depend on the
        // fragment staying attached.
        Context context = requireContext().getApplicationContext();
        executor.execute(() -> {
            try {
                // The file is named after latestVersionName. downloadedApk is set only when the
                // download finishes without an exception.
                File apk = downloadApk(context, latestApkUrl, "wave_iptv-" + latestVersionName + ".apk");
                downloadedApk = apk;
            } catch (Exception e) {
                // A failure posts an AppVersionUpdater of kind 2; the finally block below still
                // runs afterwards.
                if (isAdded()) requireActivity().runOnUiThread(new AppVersionUpdater(this, 2));
            } finally {
                isDownloading = false;
                // isDownloading is cleared before the kind 1 step is posted, so that step sees the
                // download as over whether it succeeded or failed.
                if (isAdded()) requireActivity().runOnUiThread(new AppVersionUpdater(this, 1));
            }
        });
    }

    public File downloadApk(Context context, String url, String name) throws Exception {
        // The result of mkdirs is ignored, so a folder that already exists is fine.
        File dir = new File(context.getCacheDir(), "updates");
        dir.mkdirs();
        // FileOutputStream replaces any earlier file with the same name.
        File out = new File(dir, name);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // A status other than 200 throws before anything is written to the file.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new java.io.IOException("HTTP " + connection.getResponseCode());
        }
        // This is -1 when the server sends no length. Progress then stays at 0 until the download
        // ends.
        long total = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream(); OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                os.write(buffer, 0, n);
                done += n;
                // The value is computed in long arithmetic, so large files do not overflow. For
                // example, 4 MiB done of 8 MiB gives 50.
                int percent = total > 0 ? (int) (done * 100 / total) : 0;
                // Each buffer read of up to 8192 bytes posts one progress update.
                if (isAdded()) requireActivity().runOnUiThread(() -> progressBar.setProgress(percent));
            }
        } finally {
            // The connection is closed after both streams, on success and on failure alike.
            connection.disconnect();
        }
        return out;
    }

    /**
     * Reads the whole response body into memory; here it fetches only the small version.json.
     */
    private static byte[] read(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running check or download, and the isAdded checks in those
        // tasks stop any later posts to the UI.
        executor.shutdownNow();
    }
}
