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
}
