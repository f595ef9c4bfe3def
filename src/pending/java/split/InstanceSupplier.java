/*
 * Wraps one fixed object that get always returns. Equality and hashing depend only on that object,
 * and the wrapper is serializable.
 */
package split;

import objects.TextFieldUtils;

import java.io.Serializable;
import java.util.Arrays;

public final class InstanceSupplier implements ContentStatusRunnable, Serializable {
    private static final long serialVersionUID = 0;
    public final Object instance;

    public InstanceSupplier(Object obj) {
        this.instance = obj;
    }

    public final boolean equals(Object obj) {
        // Wrapped values are compared with TextFieldUtils.equal. Any object that is not an
        // InstanceSupplier is unequal.
        if (obj instanceof InstanceSupplier) {
            InstanceSupplier instanceSupplier = (InstanceSupplier) obj;
            return TextFieldUtils.equal(this.instance, instanceSupplier.instance);
        }
        return false;
    }

    public final Object get() {
        return this.instance;
    }

    public final int hashCode() {
        // Hashes a one-element array, so a null instance gives 31 instead of throwing.
        return Arrays.hashCode(new Object[]{this.instance});
    }

    public final String toString() {
        return "Suppliers.ofInstance(" + this.instance + ")";
    }
}
