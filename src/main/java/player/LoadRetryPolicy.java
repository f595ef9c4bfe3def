/*
 * Tunes ExoPlayer load error handling: media loads get more retries, retry delays are capped at
 * one second, and streams in an unrecognized format are not retried.
 */
package player;

import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class LoadRetryPolicy extends DefaultLoadErrorHandlingPolicy {
    public LoadRetryPolicy() {
    }

    @Override // androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
    public final int getMinimumLoadableRetryCount(int i) {
        // Media data loads get at least five retries. Every other data type keeps the superclass
        // count.
        if (i == C.DATA_TYPE_MEDIA) {
            return 5;
        }
        return super.getMinimumLoadableRetryCount(i);
    }

    @Override // androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy, androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
    public final long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        if (loadErrorInfo.exception instanceof UnrecognizedInputFormatException) {
            Log.w("MediaSourceFactoryProv", "Format non reconnu, flux non supporté");
            // C.TIME_UNSET means no retry, so an unsupported format fails immediately instead of
            // being retried.
            return C.TIME_UNSET;
        }
        // Example: a default delay of 3000 ms becomes 1000, while 400 stays 400. A C.TIME_UNSET
        // from the superclass is a large negative value, so min keeps it and the error stays
        // non-retryable.
        return Math.min(1000L, super.getRetryDelayMsFor(loadErrorInfo));
    }
}
