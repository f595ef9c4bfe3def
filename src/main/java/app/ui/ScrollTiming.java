/*
 * An immutable pair of a scroll duration and a focus delay in milliseconds, compared and hashed on
 * both fields.
 */
package app.ui;

public final class ScrollTiming {
    public final long scrollDurationMs;
    public final long focusDelayMs;

    public ScrollTiming(long scrollDurationMs, long focusDelayMs) {
        this.scrollDurationMs = scrollDurationMs;
        this.focusDelayMs = focusDelayMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScrollTiming)) {
            return false;
        }
        ScrollTiming other = (ScrollTiming) obj;
        return this.scrollDurationMs == other.scrollDurationMs
            && this.focusDelayMs == other.focusDelayMs;
    }

    @Override
    public final String toString() {
        return "ScrollTiming(scrollDurationMs=" + this.scrollDurationMs
            + ", focusDelayMs=" + this.focusDelayMs + ")";
    }

    @Override
    public final int hashCode() {
        // Uses 31 times the hash of the first field plus the hash of the second, which matches
        // equals, since equals compares the same two fields.
        return (Long.hashCode(this.scrollDurationMs) * 31)
            + Long.hashCode(this.focusDelayMs);
    }
}
