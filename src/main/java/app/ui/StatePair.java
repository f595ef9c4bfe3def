/*
 * Immutable pair of two boolean flags, set once in the constructor.
 */
package app.ui;

public final class StatePair {

    public final boolean first;
    public final boolean second;

    public StatePair(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }
}
