/*
 * Says which update currently holds the guard: none, automatic or manual.
 */
package app.iptv.util;

public enum UpdateMode {
    NONE,
    AUTO,
    MANUAL
}
