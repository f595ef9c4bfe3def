package app.onboarding;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import adapters.AvatarSelectionListener;
import app.ui.TaskRunner;
import callbacks.Action;
import callbacks.ResultConsumer;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.myapp.wave.R;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import result.ActivityResultListener;

/**
 * One object serves several callback interfaces for AppIntroActivity. kind affects only accept()
 * and run(); the other callbacks ignore it.
 */
public final class AppIntroCallback implements ActivityResultListener, OnFailureListener, AvatarSelectionListener, Action, ResultConsumer, OnSuccessListener {
    public final int kind;
    public final AppIntroActivity activity;

    public AppIntroCallback(AppIntroActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void accept(Object object) {
        final AppIntroActivity activity = this.activity;
        int kind = this.kind;
        // Every kind expects a Throwable. Both branches log and still move on: kind 4 to
        // continueToMain (task 8), others straight to FilmsActivity (task 9).
        Throwable e = (Throwable) object;
        switch (kind) {
            case 4:
                Log.e("AppIntroActivity", "Erreur lors de l'affichage du dialogue de résumé", e);
                activity.runOnUiThread(new AppIntroTask(activity, 8));
                return;
            default:
                Log.e("AppIntroActivity", "Erreur lors de l'analyse du contenu de la DB", e);
                activity.runOnUiThread(new AppIntroTask(activity, 9));
        }
    }

    @Override
    public void onAvatarSelected(int position) {
        activity.selectedAvatarPosition = position;
    }

    @Override
    public void onActivityResult(Object object) {
        Uri uri = (Uri) object;
        AppIntroActivity appIntroActivity = this.activity;
        // A null result does nothing: no loading message and no restore.
        if (uri != null) {
            // A failure to keep the grant is swallowed. The restore still runs with the access the
            // result already gave.
            try {
                // read + persistable grant on the picked backup
                appIntroActivity.getContentResolver().takePersistableUriPermission(uri, 65);
            } catch (Exception e) {
            }
            // Order matters: state is prepared and the loading message shown before the background
            // TaskRunner kind 11 starts.
            appIntroActivity.prepareRestore();
            appIntroActivity.showLoadingMessage(appIntroActivity.getString(R.string.restore_loading_message));
            appIntroActivity.runInBackground(new TaskRunner(appIntroActivity, uri, 11));
        }
    }

    @Override
    public void onFailure(Exception e) {
        Activity activity = this.activity;
        // The failure is passed to TaskRunner kind 13 on the UI thread.
        activity.runOnUiThread(new TaskRunner(activity, e, 13));
    }

    @Override
    public void onSuccess(Object object) {
        AppIntroActivity activity = this.activity;
        // Success runs AppIntroTask kind 3, which reports the import and loads the active
        // playlist.
        activity.runOnUiThread(new AppIntroTask(activity, 3));
    }

    @Override
    public void run() {
        AppIntroActivity activity = this.activity;
        // Both branches count content and post a ContentSummaryTask on the UI thread. Kind 3
        // passes mode 0 and others pass 1; apart from that only the log text differs.
        switch (kind) {
            case 3: {
                ContentCounts counts = activity.countContent();
                Log.d("AppIntroActivity", "Dialog stats - Films: " + counts.films + ", Séries: " + counts.series + ", Chaînes TV: " + counts.liveChannels);
                activity.runOnUiThread(new ContentSummaryTask(activity, counts, 0));
                return;
            }
            default: {
                ContentCounts counts = activity.countContent();
                Log.d("AppIntroActivity", "Contenu détecté - Films: " + counts.films + ", Séries: " + counts.series + ", Chaînes TV: " + counts.liveChannels);
                activity.runOnUiThread(new ContentSummaryTask(activity, counts, 1));
            }
        }
    }
}
