/*
 * Runnable whose kind selects one small onboarding step on AppIntroActivity: styling or hiding
 * intro buttons, reporting restore or cloud-sync results, moving on, reloading the active
 * playlist, or recording whether the playlist database has entries. Steps chain through the
 * activity's executors. Kind 3 schedules kind 6 on the background executor, and kind 6 posts an
 * OnboardingTaskRunner back to the UI thread with a rebuilt import request. The thread is chosen
 * by whoever posts the task, not by the task itself.
 */
package app.onboarding;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.github.appintro.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;

public final class AppIntroTask implements Runnable {
    public final AppIntroActivity activity;
    public final int kind;

    public AppIntroTask(AppIntroActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final AppIntroActivity activity = this.activity;
        switch (kind) {
            // Kinds 0 and 1 tint the next or done button with the accent colour and make it
            // focusable; a button missing from the layout is skipped.
            case 0:
                View findViewById = activity.findViewById(R.id.next);
                if (findViewById != null) {
                    findViewById.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(com.myapp.wave.R.color.colorAccent)));
                    findViewById.setFocusable(true);
                    findViewById.setFocusableInTouchMode(true);
                    return;
                }
                return;
            case 1:
                View findViewById2 = activity.findViewById(R.id.done);
                if (findViewById2 != null) {
                    findViewById2.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(com.myapp.wave.R.color.colorAccent)));
                    findViewById2.setFocusable(true);
                    findViewById2.setFocusableInTouchMode(true);
                    // The done button ends up hidden even though it was styled first.
                    findViewById2.setVisibility(View.GONE);
                    return;
                }
                return;
            case 2:
                View findViewById3 = activity.findViewById(R.id.skip);
                if (findViewById3 != null) {
                    findViewById3.setVisibility(View.GONE);
                    return;
                }
                return;
            case 3:
                Log.d("AppIntroActivity", "[CLOUD SYNC] import success");
                // The status text is updated only if the connection menu slide exists; the reload
                // below runs either way.
                ConnectionMenuSlideFragment menuSlide = activity.connectionMenuFragment;
                if (menuSlide != null) {
                    menuSlide.setCloudSyncStatus(activity.getString(com.myapp.wave.R.string.cloud_sync_import_success), true);
                }
                try {
                    activity.runOnBackground(new AppIntroTask(activity, 6));
                    return;
                } catch (Exception e) {
                    // Only a failure to schedule the reload is caught here, and it is reported
                    // with a short generic-error toast.
                    Log.w("AppIntroActivity", "[CLOUD SYNC] failed to start LoadM3UTask after import", e);
                    Toast.makeText(activity, com.myapp.wave.R.string.cloud_sync_error_generic, Toast.LENGTH_SHORT).show();
                    return;
                }
            case 4:
                activity.hideLoadingModal();
                Toast.makeText(activity, com.myapp.wave.R.string.restore_failed, Toast.LENGTH_LONG).show();
                return;
            case 5:
                Log.d("AppIntroActivity", "========== QR ERROR DIALOG OK CLICKED ==========");
                activity.showConnectionMenu();
                return;
            case 6:
                long pid = activity.playlistHelper.getActivePlaylistId();
                // -1 means no playlist is active, so nothing is reloaded.
                if (pid == -1) {
                    Log.w("AppIntroActivity", "[CLOUD SYNC] startLoadTaskForActivePlaylist: no active playlist");
                    return;
                }
                PlaylistEntity p = activity.playlistDao.getPlaylistById(pid);
                if (p == null) {
                    Log.w("AppIntroActivity", "[CLOUD SYNC] startLoadTaskForActivePlaylist: playlist not found " + pid);
                    return;
                }
                // Type matching ignores case and a null type becomes empty, so "M3U" takes the
                // first branch while null or any other type takes the second.
                String typeLower = p.getType() != null ? p.getType().toLowerCase() : "";
                M3uImportRequest config;
                if ("m3u".equals(typeLower)) {
                    // An M3U request carries only the server URL and EPG URL; the other form
                    // repeats the server URL in two slots and adds the stored username and
                    // password.
                    config = new M3uImportRequest(p.getName(), "M3U", p.getServerUrl(), null, null, null, p.getEpgUrl());
                } else {
                    config = new M3uImportRequest(p.getName(), "id", p.getServerUrl(), p.getServerUrl(), p.getUsername(), p.getPassword(), p.getEpgUrl());
                }
                Log.d("AppIntroActivity", "[CLOUD SYNC] Starting LoadM3UTask for active playlist id=" + pid);
                // The rebuilt request goes to OnboardingTaskRunner kind 15 on the UI thread.
                activity.runOnUiThread(new OnboardingTaskRunner(activity, config, 15));
                return;
            case 7:
                try {
                    Toast.makeText(activity, activity.getString(com.myapp.wave.R.string.toast_epg_custom_url_failed), Toast.LENGTH_LONG).show();
                    return;
                } catch (Exception e) {
                    // Any failure while showing the toast is ignored.
                    return;
                }
            case 8:
                activity.navigateToNextScreen();
                return;
            case 9:
                activity.analytics.logMainInterfaceReached();
                activity.startActivity(new Intent(activity, FilmsActivity.class));
                activity.finish();
                // The fade transition is set right after startActivity and finish so it applies to
                // this switch to FilmsActivity.
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return;
            default:
                try {
                    // Default kind: counts playlists and caches the result in the wave_onboarding
                    // preferences.
                    int playlistCount = AppDatabase.getInstance(activity).getPlaylistDao().countPlaylists();
                    boolean populated = playlistCount > 0;
                    SharedPreferences.Editor ed = activity.getSharedPreferences("wave_onboarding", 0).edit();
                    ed.putLong("database_last_check", System.currentTimeMillis());
                    // The check time is always stored, but the populated flag is only ever set to
                    // true: a count of 0 writes just the timestamp and leaves an earlier true in
                    // place.
                    if (populated) {
                        ed.putBoolean("database_populated", true);
                    }
                    ed.apply();
                    if (populated) {
                        Log.d("OnboardingPreferences", "Database check (async): playlists found=" + playlistCount);
                    } else {
                        Log.d("OnboardingPreferences", "Database check (async): database still empty");
                    }
                } catch (Exception e) {
                    // Any database or preference error is only logged, so the onboarding flow
                    // continues.
                    Log.w("OnboardingPreferences", "Async playlist count failed", e);
                }
        }
    }
}
