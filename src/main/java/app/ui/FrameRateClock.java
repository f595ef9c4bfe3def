package app.ui;

import app.ui2.FramerateSampleLimits;

/**
 * The VOD player's estimator window: the median of the last 5 measured rates, once 3 are in (the
 * live player's defaults).
 */
public final class FrameRateClock implements FramerateSampleLimits {
    @Override
    public int getMaxWindow() {
        return 5;
    }

    @Override
    public int getMinSamples() {
        return 3;
    }
}
