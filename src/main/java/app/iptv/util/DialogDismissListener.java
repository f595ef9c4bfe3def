/*
 * Runs when the premium dialog goes away, for kind 0 and every other kind alike. It clears the
 * shared IptvUtils.premiumDialog reference and then notifies the owner. Because the reference is
 * cleared first, the owner's callback already sees no dialog registered.
 */
package app.iptv.util;

import android.content.DialogInterface;

/**
 * Dismiss listener that clears the premium dialog reference and notifies its owner.
 */
public class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final PremiumGateListener owner;
    public final int kind;

    public DialogDismissListener(PremiumGateListener owner, int kind) {
        this.kind     = kind;
        this.owner    = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (kind) {
            default -> {
                IptvUtils.premiumDialog = null;
                owner.onDialogClosed();
            }
            case 0 -> {
                IptvUtils.premiumDialog = null;
                owner.onDialogClosed();
            }
        }
    }
}
