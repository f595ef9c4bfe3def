package app.iptv.util;

/** Where a programme stands against the clock. */
public enum ProgramStatus {
    PAST,
    LIVE,
    UPCOMING
}
