/*
 * Declares a start and stop pair of callbacks with no arguments or results.
 */
package app.ui;

public interface PlaybackStateCallbacks {
    void start();

    void stop();
}
