package naming;

/**
 * Maps the 1-based state numbers of the cloud sync states and errors to their 0-based index.
 */
public final class NameSlugger {
    private NameSlugger() {
    }

    public static int indexOf(int state) {
        return state - 1;
    }
}
