/*
 * Error callback for EPG background processing that returns null in every case. Stream format
 * errors restart processing with the next attempt number while fewer than 3 attempts have run; any
 * other error, or one that still fails on the third attempt, is sent to the activity as a failed
 * EPG status.
 */
package app.onboarding;

import android.util.Log;

import com.myapp.wave.R;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;

import java.util.function.Function;

public final class EpgErrorHandler implements Function<Throwable, Void> {
    private final AppIntroActivity activity;
    private final int index;

    public EpgErrorHandler(AppIntroActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public Void apply(Throwable t) {
        // index is the current attempt; starting from 1 this gives retries 2 and 3, and at 3 even
        // a format error falls through to the failure report below.
        if (AppIntroActivity.isStreamFormatError(t) && index < 3) {
            int nextRetry = index + 1;
            Log.w("AppIntroActivity", "EPG Background - GZIP corrompu détecté en amont, nouvelle tentative "
                    + nextRetry + "/3", t);
            activity.startEpgProcessing(nextRetry);
            return null;
        }

        Log.e("AppIntroActivity", "EPG Background - Erreur générale du traitement EPG", t);
        // A null throwable or message fills the format argument with an empty string rather than
        // "null".
        String errorMessage = activity.getString(R.string.update_error_epg_failed,
                t != null && t.getMessage() != null ? t.getMessage() : "");
        // lastProgressCount is passed as both count and total so the bar shows full, with the error flag
        // set.
        activity.sendEpgStatusUpdate(errorMessage, activity.lastProgressCount, activity.lastProgressCount, true);
        return null;
    }
}
