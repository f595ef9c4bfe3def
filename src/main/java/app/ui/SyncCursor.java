/*
 * Holds a nullable timestamp and an attempt counter as mutable fields.
 */
package app.ui;

public final class SyncCursor {
    public Long timestamp;
    public int attempts;
}
