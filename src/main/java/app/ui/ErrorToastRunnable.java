/*
 * Reports a playback error to the user when run, taking the activity from the error listener it
 * holds. Kind 0 shows a long toast and closes the activity. Any other kind passes the same message
 * resource to i_2.s.
 */
package app.ui;

import android.widget.Toast;

import com.myapp.wave.R;
import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * Runnable d'affichage de l'erreur de lecture.
 * <br>kind 0: VideoPlayerActivity (toast + finish)
 * <br>autre: VideoPlayerActivity (toast seul)
 */
public final class ErrorToastRunnable implements Runnable {

    public final int kind;
    public final VideoPlayerErrorListener holder;

    public ErrorToastRunnable(VideoPlayerErrorListener holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                VideoPlayerActivity activity = holder.activity;
                Toast.makeText(activity, activity.getString(R.string.toast_erreur_lors_de_la_lecture_essayez_de_redemarrer_la), Toast.LENGTH_LONG).show();
                // finish runs right after the toast is queued, so kind 0 also ends the playback
                // screen.
                activity.finish();
                break;
            }
            default: {
                VideoPlayerActivity activity = holder.activity;
                androidx.media3.transformer.i_2.s(activity,
                        R.string.toast_erreur_lors_de_la_lecture_essayez_de_redemarrer_la, activity, 0);
                break;
            }
        }
    }
}
