/*
 * Transforms a raw rate before FrameRateEstimator checks plausibility or stores it.
 */
package app.ui2;

public interface FramerateAdjuster {
    float adjust(float fps);
}
