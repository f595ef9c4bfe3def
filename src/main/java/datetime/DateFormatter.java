package datetime;

import java.text.DateFormat;
import java.util.Date;

/** Dates as the playlist screens show them (an account's expiry). */
public final class DateFormatter {
    private DateFormatter() {
    }

    /** The day of the given time in milliseconds, in the device's locale. */
    public static String formatDate(long timeMs) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(timeMs));
    }

    /**
     * Prepares a settings dialog before it is shown: D-pad focus starts on the given view, or on
     * the dialog's positive button when none is given.
     */
    public static void styleDialog(androidx.appcompat.app.AlertDialog dialog, android.view.View focus) {
        dialog.setOnShowListener(shown -> {
            android.view.View target = focus != null ? focus : dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
            if (target != null) {
                target.requestFocus();
            }
        });
    }
}
