/*
 * Chooses its work by kind only when get() runs on the async thread, casting target to the type
 * that kind expects.
 */
package app.tasks;

import com.albevo.wave_iptv.SplashActivity;

import java.util.function.Supplier;

/** Background work handed to CompletableFuture.supplyAsync. Kind 2: the splash's check of the stored session. */
public final class AsyncSupplier implements Supplier<Object> {
    public final Object target;
    public final int kind;

    public AsyncSupplier(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 2:
                return ((SplashActivity) target).session.validateSession();
            default:
                // Any kind other than 2 throws here, which completes the supplyAsync future
                // exceptionally.
                throw new IllegalStateException("Unknown supplier kind " + kind);
        }
    }
}
