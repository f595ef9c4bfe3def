package androidx.leanback.widget;

/**
 * The app's cloud sync error under the name its callers use (not part of Leanback): a is 1 invalid
 * code, 2 expired, 3 rate limited, 4 not signed in or not allowed, 5 not premium, 6 network, 7 any
 * other failure.
 */
public final class t_2 {
    public final int a;

    public t_2(int a) {
        this.a = a;
    }

    /** Any other failure. */
    public static t_2 c() {
        return new t_2(7);
    }

    @Override
    public String toString() {
        return "CloudError(" + a + ")";
    }
}
