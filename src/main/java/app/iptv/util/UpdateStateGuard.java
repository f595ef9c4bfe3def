/*
 * Lets only one update run at a time by swapping a shared UpdateMode from NONE to the requested
 * mode. tryAcquire fails for NONE, or when another mode already holds the slot. resetState returns
 * the slot to NONE only while the given mode still holds it, so one caller cannot release another
 * caller's hold.
 */
package app.iptv.util;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared lightweight guard to coordinate automatic and manual updates.
 */
public abstract class UpdateStateGuard {
    public static final AtomicReference<UpdateMode> updateState =
            new AtomicReference<>(UpdateMode.NONE);

    public static boolean tryAcquire(UpdateMode requestedMode) {
        if (requestedMode == UpdateMode.NONE) {
            return false;
        }
        while (!updateState.compareAndSet(UpdateMode.NONE, requestedMode)) {
            if (updateState.get() != UpdateMode.NONE) {
                return false;
            }
        }
        return true;
    }

    public static void resetState(UpdateMode modeToReset) {
        if (modeToReset == UpdateMode.NONE) {
            return;
        }
        while (!updateState.compareAndSet(modeToReset, UpdateMode.NONE)) {
            if (updateState.get() != modeToReset) {
                return;
            }
        }
    }
}
