/*
 * Supplies the median window size and minimum sample count; FrameRateEstimator clamps both to at
 * least 1.
 */
package app.ui2;

public interface FramerateSampleLimits {
    int getMaxWindow();

    int getMinSamples();
}
