package app.update;

import app.onboarding.LoadM3UTask;
import app.onboarding.PremiumKeyListener;

/**
 * Progress of a playlist parse: kind 0 reports the number of entries read to an M3U refresh's progress,
 * kind 1 shows it in LoadM3UTask's modal.
 */
public final class ProgressListener {
    public final Object target;
    public final int kind;

    public ProgressListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    public void onEntriesParsed(int count) {
        if (kind == 0) {
            // An M3U refresh: the count goes to the update's progress.
            app.callback.ProgressListener progress = (app.callback.ProgressListener) target;
            progress.onProgress(5, "M3U (" + count + ")");
        }
        if (kind == 1) {
            LoadM3UTask task = (LoadM3UTask) target;
            PremiumKeyListener step = new PremiumKeyListener(15, task.activity.getString(com.myapp.wave.R.string.text_traitement_du_fichier_m3u) + " (" + count + ")");
            task.activity.runOnUiThread(() -> task.onProgressUpdate(step));
        }
    }
}
