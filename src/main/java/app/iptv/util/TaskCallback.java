/*
 * Single-method callback whose onDone() is called when a task has finished.
 */
package app.iptv.util;

public interface TaskCallback {

    void onDone();

}
