package app.tasks;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import model.ContentType;

/**
 * Progress sink of the background update engine (it has no screen, so progress is logged).
 * Kind 0 follows one content type and always goes on; kind 1 follows the guide import and goes
 * on until the cancel flag is set.
 */
public final class ProgressReporter implements ProgressCallback, app.update.ProgressReporter {
    public final Object target;
    public final long startTime;
    public final int kind;

    public ProgressReporter(Object target, long startTime, int kind) {
        this.target = target;
        this.startTime = startTime;
        this.kind = kind;
    }

    @Override
    public void onProgress(int percent, String message) {
        String label = kind == 0 ? ((ContentType) target).key : "epg";
        Log.d("UpdateEngine", "[" + label + "] " + percent + "% " + message + " (" + (System.currentTimeMillis() - startTime) / 1000 + "s)");
    }

    @Override
    public boolean isActive() {
        if (kind == 1) {
            AtomicBoolean cancelled = (AtomicBoolean) target;
            return cancelled == null || !cancelled.get();
        }
        return true;
    }

    @Override
    public void report(int percent, String message) {
        onProgress(percent, message);
    }
}
