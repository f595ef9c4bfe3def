/*
 * Receives accepted rate estimates, which FrameRateEstimator posts on the main looper.
 */
package app.ui2;

public interface FramerateCallback {
    void onFrameRate(float fps);
}
