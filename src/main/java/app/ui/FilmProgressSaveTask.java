/*
 * Runnable that hands the stored film progress entity to the activity's updateProgress when it
 * runs.
 */
package app.ui;

import com.albevo.wave_iptv.FilmDetailsActivity;
import com.albevo.wave_iptv.entity.FilmProgressEntity;

public final class FilmProgressSaveTask implements Runnable {

    public final int type;
    public final FilmDetailsActivity activity;
    public final FilmProgressEntity progressSave;

    public FilmProgressSaveTask(FilmDetailsActivity activity, FilmProgressEntity progressSave, int type) {
        this.type = type;
        this.activity = activity;
        this.progressSave = progressSave;
    }

    /**
     * Types de Runnable
     * **/
    private final static int AUTOSAVE_PROGRESS = 0;

    @Override
    public void run() {
        // AUTOSAVE_PROGRESS and every other type value end in the same updateProgress call, so
        // type never changes the outcome.
        switch (type) {
            case AUTOSAVE_PROGRESS:
                activity.updateProgress(progressSave);
                break;
            default:
                activity.updateProgress(progressSave);
                break;
        }

    }
}
