/*
 * Handles a click on a premium-gate control. Kinds 0 and 1 dismiss the premium dialog through
 * IptvUtils. Kind 2 and any other value remove the premium overlay instead. Every kind then calls
 * owner.onDialogClosed(), so the owner hears about it only after the dialog or overlay has been
 * taken down.
 */
package app.iptv.util;

import android.view.View;

/**
 * Click listener that closes the premium dialog or removes the premium overlay,
 * then notifies its owner.
 */
public class ActionClickListener implements View.OnClickListener {

    public final PremiumGateListener owner;
    public final int kind;

    public ActionClickListener(PremiumGateListener owner, int kind) {
        this.kind     = kind;
        this.owner    = owner;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0 -> {
                IptvUtils.dismissPremiumDialog();
                owner.onDialogClosed();
            }
            case 1 -> {
                IptvUtils.dismissPremiumDialog();
                owner.onDialogClosed();
            }
            case 2 -> {
                IptvUtils.removePremiumOverlay();
                owner.onDialogClosed();
            }
            default -> {
                IptvUtils.removePremiumOverlay();
                owner.onDialogClosed();
            }
        }
    }

}
