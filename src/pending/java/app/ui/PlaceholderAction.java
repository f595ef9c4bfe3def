/*
 * Implements ActionCallback with no members of its own.
 */
package app.ui;

public final class PlaceholderAction implements ActionCallback {
}
