package app.update;

import app.onboarding.LoadM3UTask;
import app.onboarding.PremiumKeyListener;

/** Progress of a playlist parse: kind 1 shows the number of entries read in LoadM3UTask's modal. */
public final class ProgressListener {
    public final Object target;
    public final int kind;

    public ProgressListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    public void onEntriesParsed(int count) {
        if (kind == 1) {
            LoadM3UTask task = (LoadM3UTask) target;
            PremiumKeyListener step = new PremiumKeyListener(15, task.activity.getString(com.myapp.wave.R.string.text_traitement_du_fichier_m3u) + " (" + count + ")");
            task.activity.runOnUiThread(() -> task.onProgressUpdate(step));
        }
    }
}
