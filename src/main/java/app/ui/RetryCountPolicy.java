/*
 * Keeps media3's default load error handling but requires at least five retries of a failing load
 * before the error is reported, for every data type.
 */
package app.ui;

import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

public final class RetryCountPolicy extends DefaultLoadErrorHandlingPolicy {
    @Override // androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy, androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
    public final int getMinimumLoadableRetryCount(int dataType) {
        return 5;
    }
}
