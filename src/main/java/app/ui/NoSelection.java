/*
 * Selection state that means nothing is selected. It reports view type 0, all instances are equal,
 * and they share one fixed hash code.
 */
package app.ui;

public final class NoSelection extends SelectionState {
    @Override
    public final int getViewType() {
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof NoSelection)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return 625505653;
    }
}
