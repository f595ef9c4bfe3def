/*
 * Onboarding callback that serves several asynchronous APIs at once, choosing its work from the
 * kind fixed at construction and from which interface method is called. A picked document URI
 * starts a background restore behind a loading dialog, and an avatar pick is stored on the
 * activity. Task success or failure is forwarded to a UI-thread task, and the Action and error
 * paths either read content counts or continue navigation. Each path hands its work to
 * AppIntroTask, OnboardingTaskRunner or ContentSummaryTask through the activity's runOnUiThread or
 * runOnBackground.
 */
package app.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import android.util.Log;

import adapters.AvatarSelectionListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.myapp.wave.R;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;

public final class AppIntroCallback implements ActivityResultCallback<Uri>, OnFailureListener, AvatarSelectionListener, Action, Consumer<Throwable>, OnSuccessListener {
    public final int kind;
    public final AppIntroActivity activity;

    public AppIntroCallback(AppIntroActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Errors do not stop onboarding: kind 4 logs and continues with AppIntroTask kind 8, which
     * goes to the next screen, and every other kind logs and runs kind 9, which opens
     * FilmsActivity and finishes this activity.
     */
    @Override
    public void accept(Throwable object) {
        final AppIntroActivity activity = this.activity;
        int kind = this.kind;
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
        // position must be a valid index into OnboardingTaskRunner.AVATARS, and both fields are
        // written together so the position and its drawable id stay paired.
        activity.selectedAvatarPosition = position;
        activity.selectedAvatarResId = OnboardingTaskRunner.AVATARS[position];
    }

    @Override
    public void onActivityResult(Uri object) {
        Uri uri = (Uri) object;
        AppIntroActivity appIntroActivity = this.activity;
        // A null URI does nothing: no dialog is shown and no restore starts.
        if (uri != null) {
            try {
                // keep the read grant on the picked backup
                appIntroActivity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
            }
            // The loading dialog is shown and labelled on this thread before the restore starts in
            // the background; a failed permission grant above is ignored and the restore still
            // runs.
            appIntroActivity.showLoadingDialog();
            appIntroActivity.updateLoadingMessage(appIntroActivity.getString(R.string.restore_loading_message));
            appIntroActivity.runOnBackground(new OnboardingTaskRunner(appIntroActivity, uri, 11));
        }
    }

    @Override
    public void onFailure(Exception e) {
        Activity activity = this.activity;
        // The exception is not handled here but passed to OnboardingTaskRunner kind 13 on the UI
        // thread.
        activity.runOnUiThread(new OnboardingTaskRunner(activity, e, 13));
    }

    @Override
    public void onSuccess(Object object) {
        AppIntroActivity activity = this.activity;
        // The success result itself is ignored; only AppIntroTask kind 3 is queued.
        activity.runOnUiThread(new AppIntroTask(activity, 3));
    }

    @Override
    public void run() {
        AppIntroActivity activity = this.activity;
        // Both counting branches count content and post a ContentSummaryTask on the UI thread. Kind 3
        // passes mode 0 and kind 5 passes 1; apart from that only the log text differs.
        switch (kind) {
            case 4:
            case 6:
                // The completions of kinds 3 and 5, delivered on the main thread: the counts and the
                // summary or navigation are done by then, and Room refuses queries on the main thread.
                return;
            case 3: {
                PlaylistCounts counts = activity.getContentCounts();
                Log.d("AppIntroActivity", "Dialog stats - Films: " + counts.filmsCount + ", Séries: " + counts.seriesCount + ", Chaînes TV: " + counts.channelsCount);
                activity.runOnUiThread(new ContentSummaryTask(activity, counts, 0));
                return;
            }
            default: {
                PlaylistCounts counts = activity.getContentCounts();
                Log.d("AppIntroActivity", "Contenu détecté - Films: " + counts.filmsCount + ", Séries: " + counts.seriesCount + ", Chaînes TV: " + counts.channelsCount);
                activity.runOnUiThread(new ContentSummaryTask(activity, counts, 1));
            }
        }
    }
}
