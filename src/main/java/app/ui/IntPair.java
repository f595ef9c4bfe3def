package app.ui;

/**
 * Petite classe pour stocker une paire d'entiers.
 */
public final class IntPair {
    public final int first;
    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
