/*
 * Premium gate listener for the key mapping screen. Granted access marks the target fragment as
 * premium; a denial leaves it unchanged.
 */
package app.ui;

import app.iptv.util.PremiumGateListener;
import com.albevo.wave_iptv.RemoteControlMappingFragment;

/** Kind 9: the key mapping screen's paywall; granted access unlocks the screen. */
public final class PlayerControllerFactory implements PremiumGateListener {
    /**
     * Must be a RemoteControlMappingFragment, because onAccessGranted casts it.
     */
    public final Object target;
    public final int kind;

    public PlayerControllerFactory(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onAccessGranted() {
        ((RemoteControlMappingFragment) target).setPremium(true);
    }

    @Override
    public void onAccessDenied() {
    }
}
