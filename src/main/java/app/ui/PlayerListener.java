/*
 * Callbacks that push volume, title, subtitle and display ratio updates to a listener.
 */
package app.ui;

public interface PlayerListener {
    void setVolume(float volume);

    void setTitle(String title);

    void setSubtitle(String subtitle);

    void setRatio(float ratio, int mode);
}
