/*
 * Single-value enum whose only constant is SELECTION.
 */
package app.ui;

public enum SelectionMode {
    SELECTION
}
