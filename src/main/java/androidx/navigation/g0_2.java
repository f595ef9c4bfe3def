package androidx.navigation;

/**
 * The app's pairing-code quota under the name its callers use (not part of Navigation): codes left
 * this hour (a) and today (b).
 */
public final class g0_2 {
    public final int a;
    public final int b;

    public g0_2(int a, int b) {
        this.a = a;
        this.b = b;
    }
}
