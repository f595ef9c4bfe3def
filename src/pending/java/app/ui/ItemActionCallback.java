/*
 * Callback that takes a view, an action string and a payload and returns a boolean.
 */
package app.ui;

import android.view.View;

public interface ItemActionCallback {
    boolean onItemAction(android.view.View view, String action, ActionPayload data);
}
