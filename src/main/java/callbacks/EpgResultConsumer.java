/*
 * Handles the result of the guide download. A null stream means there is no guide and marks the
 * guide step done. Otherwise the stream is imported in the background and then marked done. An
 * import failure is rethrown as a CompletionException so that the surrounding future chain
 * completes exceptionally.
 */
package callbacks;

import android.util.Log;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;

import java.io.InputStream;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

/** Imports the downloaded XMLTV guide; a failure goes on to the EPG error handler (retries a bad gzip). */
public final class EpgResultConsumer implements Consumer<Object> {
    private final AppIntroActivity activity;
    private final int attempt;

    public EpgResultConsumer(AppIntroActivity activity, int attempt, int kind) {
        this.activity = activity;
        this.attempt = attempt;
    }

    @Override
    public void accept(Object stream) {
        if (stream == null) {
            Log.w("AppIntroActivity", "EPG Background - no guide for this playlist (attempt " + attempt + ")");
            // The step counts as done even without a guide, so the flow does not wait for one.
            activity.epgDone = true;
            return;
        }
        try {
            activity.processEpgInBackground((InputStream) stream);
            // The step is marked done only after the import returns; when it throws, the flag is
            // left as it was.
            activity.epgDone = true;
        } catch (Exception e) {
            // Consumer.accept cannot throw checked exceptions, so the error is wrapped to reach
            // the next exceptional stage.
            throw new CompletionException(e);
        }
    }
}
