/*
 * Saves one snapshot of a film's playback position and duration through the film DAO. It also
 * marks the film watched when the snapshot says playback finished. The values are captured at
 * construction, so the saved numbers are those from when the task was created, not from when it
 * runs.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.VideoPlayerActivity;

public final class SaveProgressRunnable implements Runnable {
    public final long position;
    public final long duration;
    public final boolean finished;
    public final VideoPlayerActivity activity;

    public SaveProgressRunnable(VideoPlayerActivity videoPlayerActivity, long j, long j2, boolean z) {
        this.activity = videoPlayerActivity;
        this.position = j;
        this.duration = j2;
        this.finished = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        long j = this.position;
        long j2 = this.duration;
        VideoPlayerActivity videoPlayerActivity = this.activity;
        // Throws NullPointerException for a null activity, and since this sits outside the try,
        // that exception is not swallowed.
        videoPlayerActivity.getClass();
        // Any exception inside, including one from a null film, is swallowed, and the success log
        // line is then skipped.
        try {
            AppDatabase appDatabaseInstance = AppDatabase.getInstance(videoPlayerActivity.getApplicationContext());
            appDatabaseInstance.getFilmDao().updateProgress(videoPlayerActivity.film.id, j);
            appDatabaseInstance.getFilmDao().updateDuration(videoPlayerActivity.film.id, j2);
            // markWatched runs only when the task reports finished and the in-memory film is not
            // yet watched. The in-memory isWatched flag is not changed here, so a later finished
            // save for the same film object calls markWatched again.
            if (this.finished) {
                if (!videoPlayerActivity.film.isWatched) {
                    appDatabaseInstance.getFilmDao().markWatched(videoPlayerActivity.film.id);
                }
            }
            Log.d("VideoPlayerActivity", "Progression du film sauvegardée dans la base de données - FilmID=" + videoPlayerActivity.filmId + ", Progress=" + j + "/" + j2);
        } catch (Exception unused) {
        }
    }
}
