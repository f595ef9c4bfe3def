/*
 * Supplies two separate CreationExtras.Key instances, told apart only by object identity.
 */
package androidx.lifecycle;

public final class b1_2 implements androidx.lifecycle.viewmodel.CreationExtras.Key {
    public static final b1_2 a;
    public static final b1_2 b;

    static {
        a = new b1_2();
        b = new b1_2();
    }
}
