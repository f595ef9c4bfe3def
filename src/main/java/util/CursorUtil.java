/*
 * Turns a DialogConfig into a shown AlertDialog, adding the icon and each button only when the
 * config supplies them. It also unwraps a SurfaceView into its Surface for callers that need a
 * render target.
 */
package util;

import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import dialog.DialogConfig;

/** Shows the dialogs that a {@link DialogConfig} describes. */
public final class CursorUtil {
    private CursorUtil() {
    }

    /** Builds and shows the dialog; the positive button runs the config's action, if any. */
    public static AlertDialog showDialog(Activity activity, DialogConfig config) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(config.title).setMessage(config.message);
        if (config.icon != null) {
            builder.setIcon(config.icon);
        }
        if (config.positiveText != null) {
            // positiveAction is checked when the button is pressed, so a button with no action
            // just closes the dialog.
            builder.setPositiveButton(config.positiveText, (dialog, which) -> {
                if (config.positiveAction != null) {
                    config.positiveAction.run();
                }
            });
        }
        if (config.negativeText != null) {
            // A null listener means the negative button only dismisses the dialog.
            builder.setNegativeButton(config.negativeText, null);
        }
        return builder.show();
    }

    public static Surface toSurface(View view) {
        if (!(view instanceof SurfaceView)) return null;
        Surface surface = ((SurfaceView) view).getHolder().getSurface();
        // A surface that is missing or not yet valid yields null, the same as a view that is not a
        // SurfaceView.
        return surface != null && surface.isValid() ? surface : null;
    }
}
