/*
 * Sort choices: none, alphabetical ascending, or alphabetical descending.
 */
package app.ui;

public enum SortOrder {
    NONE, ALPHA_ASC, ALPHA_DESC
}
