package app.iptv.util;

import java.util.Date;

/** LOCAL SHIM, NOT COMMITTED: branch `start` owns IptvUtils. */
public final class IptvUtils {
    public static Date toDate(Long millis) {
        return millis == null ? null : new Date(millis);
    }

    public static Long dateToMillis(Date date) {
        return date == null ? null : date.getTime();
    }
}
