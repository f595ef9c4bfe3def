/*
 * Last step of adding a playlist, run with outcome flags and the new playlist id (-1 when none).
 * It hides the loading modal, then judges success from those flags and the activity's state. On
 * success it removes the connection menu entry, logs timing, stores credentials for "id"
 * playlists, and either returns the playlist to the caller or shows the content summary. On
 * failure it cancels back to the caller or shows a toast.
 */
package app.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;




import com.myapp.wave.R;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;


/**
 * Finishes adding a playlist: updates the user preferences or reports the failure
 * Step 1: Hide the progress (loading modal)
 * Step 2: Clean up the connection menu's Firebase data
 * Step 3: Save the new credentials to AppPreferences
 * Step 4: Return the new playlist to the caller, or generate the content summary dialog
 */
public final class PlaylistAddCompletionTask implements Runnable {
    private final AppIntroActivity activity;
    private final long playlistId;
    private final boolean hasUser;
    private final boolean skipFailure;
    private final boolean allowRetry;
    private final PlaylistEntity playlist;

    public PlaylistAddCompletionTask(AppIntroActivity activity, long playlistId, boolean skipFailure,
                                     boolean allowRetry, boolean hasUser, PlaylistEntity playlist) {
        this.activity = activity;
        this.playlistId = playlistId;
        this.skipFailure = skipFailure;
        this.allowRetry = allowRetry;
        this.hasUser = hasUser;
        this.playlist = playlist;
    }

    @Override
    public void run() {
        activity.hideLoadingModal();
        // isFirst requires a known user id, a non-additional flow and a real playlist id; e.g.
        // userId 5, not additional and playlistId 42 gives true.
        boolean isFirst = this.activity.userId != -1 && !this.activity.isAdditionalPlaylist && playlistId != -1;
        // Any one clause counts as success: skipFailure alone, retry with a user, an additional
        // playlist with a real id, or isFirst with retry; e.g. additional mode with playlistId -1
        // and no other flags goes to the failure branch.
        if (skipFailure || (allowRetry && hasUser) ||  (activity.isAdditionalPlaylist && playlistId != -1) || (isFirst && allowRetry)) {
            if (activity.connectionMenuFragment != null) {
                Log.d("ConnectionMenuSlideFragment", "========== CLEANUP FIREBASE AFTER SUCCESS ==========");
                activity.connectionMenuFragment.removeUniqueIdEntry();
            }
            String configurationType = playlist != null ? playlist.getType() : "unknown";
            // Elapsed time is measured from analytics.startTimestamp; a null playlist is logged
            // with type "unknown".
            activity.analytics.logConnectionSuccess(System.currentTimeMillis() - activity.analytics.startTimestamp, configurationType);

            // Store the playlist's credentials in AppPreferences when its type is "id"
            if (playlist != null && "id".equalsIgnoreCase(playlist.getType())) {
                String serverUrl = playlist.getServerUrl();
                String username = playlist.getUsername();
                String password = playlist.getPassword();
                // The values go to the private "IdPrefs" file, and apply writes them
                // asynchronously, so the commit is not awaited before the activity finishes below.
                SharedPreferences.Editor editor = activity.getSharedPreferences("IdPrefs", Context.MODE_PRIVATE).edit();
                editor.putString("serverUrl", serverUrl);
                editor.putString("username", username);
                editor.putString("password", password);
                editor.apply();
            }

            // Both return branches start EPG processing at attempt 1, the numbering
            // EpgErrorHandler counts up to 3, before setting the result and finishing.
            if (this.activity.isAdditionalPlaylist) {
                Log.d("AppIntroActivity", "Additional playlist added successfully - starting EPG before returning to previous activity");
                this.activity.startEpgProcessing(1);
                Intent resultIntent = new Intent();
                // The extras are added only for a non-null playlist, yet RESULT_OK is still
                // returned without them.
                if (playlist != null) {
                    resultIntent.putExtra("new_playlist_id", playlist.getPlaylistId());
                    resultIntent.putExtra("new_playlist_name", playlist.getName());
                }
                this.activity.setResult(Activity.RESULT_OK, resultIntent);
                this.activity.finish();
            } else if (activity.userId != -1 && !this.activity.isAdditionalPlaylist) {
                Log.d("AppIntroActivity", "New profile playlist added successfully - starting EPG before returning to caller activity");
                this.activity.startEpgProcessing(1);
                Intent resultIntent = new Intent();
                if (playlist != null) {
                    resultIntent.putExtra("new_playlist_id", playlist.getPlaylistId());
                    resultIntent.putExtra("new_playlist_name", playlist.getName());
                }
                this.activity.setResult(Activity.RESULT_OK, resultIntent);
                this.activity.finish();
            } else {
                Log.d("AppIntroActivity", "showContentSummaryDialog() appelée");
                // Run the background task on the background scheduler, then deliver the outcome on the UI scheduler
                AppIntroCallback backgroundTask = new AppIntroCallback(activity, 3);
                com.google.firebase.perf.transport.a_2 transportCallback = new com.google.firebase.perf.transport.a_2(14);
                AppIntroCallback resultTask = new AppIntroCallback(activity, 4);
                Completable.fromAction(backgroundTask)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(resultTask, transportCallback);
            }
        } else {
            // The additional flow returns RESULT_CANCELED with no data; otherwise the activity
            // stays open and only a toast is shown.
            if (this.activity.isAdditionalPlaylist) {
                Log.d("AppIntroActivity", "Additional playlist addition failed - returning to previous activity");
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            } else {
                Toast.makeText(activity, activity.getString(R.string.text_erreur_lors_du_chargement), Toast.LENGTH_LONG).show();
            }
        }
    }
}
