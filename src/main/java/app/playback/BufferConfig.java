package app.playback;

/**
 * The live player's buffer durations (from the IPTVPrefs buffer_* settings), with the live window
 * derived from them: the target offset is half the minimum buffer, the maximum offset the
 * maximum buffer. Equal when all four durations are equal.
 */
public final class BufferConfig {
    public final int bufferForPlaybackMs;
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackAfterRebufferMs;
    public final long liveTargetOffsetMs;
    public final long liveMaxOffsetMs;

    public BufferConfig(int bufferForPlaybackMs, int minBufferMs, int maxBufferMs, int bufferForPlaybackAfterRebufferMs) {
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
        this.liveTargetOffsetMs = minBufferMs / 2L;
        this.liveMaxOffsetMs = maxBufferMs;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BufferConfig)) {
            return false;
        }
        BufferConfig config = (BufferConfig) other;
        return bufferForPlaybackMs == config.bufferForPlaybackMs && minBufferMs == config.minBufferMs
                && maxBufferMs == config.maxBufferMs
                && bufferForPlaybackAfterRebufferMs == config.bufferForPlaybackAfterRebufferMs;
    }

    @Override
    public int hashCode() {
        return ((bufferForPlaybackMs * 31 + minBufferMs) * 31 + maxBufferMs) * 31 + bufferForPlaybackAfterRebufferMs;
    }
}
