/*
 * Contract for a view component that attaches, detaches, refreshes and exposes its container.
 */
package app.iptv.util;

import android.view.ViewGroup;

public interface ViewHost {
    void attach();
    void detach();
    void refresh();
    ViewGroup getContainer();
}
