/*
 * Handles a click that leaves the premium dialog for a purchase or trial flow. Kinds 0 and 1 start
 * SubscriptionActivity. Kind 2 and any other value ask CloudUser whether a trial is available,
 * then either start PremiumTrialPresentationActivity or show the trial-already-used dialog. In
 * every branch the next screen or dialog is opened first, IptvUtils then closes the premium
 * dialog, and owner.onDialogClosed() runs last.
 */
package app.iptv.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.data.CloudUser;

import com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity;
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;

/**
 * Click listener that opens the subscription screen or the premium trial screen,
 * then closes the premium dialog and notifies its owner.
 */
public class SubscriptionClickListener implements View.OnClickListener {

    public final Activity activity;
    public final PremiumGateListener owner;
    public final int kind;

    public SubscriptionClickListener(Activity activity, PremiumGateListener owner, int kind) {
        this.activity = activity;
        this.kind     = kind;
        this.owner    = owner;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0 -> {
                activity.startActivity(new Intent(activity, SubscriptionActivity.class));
                // The activity is started before the premium dialog is dismissed, and the owner
                // callback comes after both, so it runs once the next screen has already been
                // requested.
                IptvUtils.dismissPremiumDialog();
                owner.onDialogClosed();
            }
            case 1 -> {
                activity.startActivity(new Intent(activity, SubscriptionActivity.class));
                IptvUtils.dismissPremiumDialog();
                owner.onDialogClosed();
            }
            case 2 -> {
                Activity ctx = activity;
                // Availability is read from CloudUser at click time, not when the listener is
                // built. When it reports false, the trial screen is not started and the
                // already-used dialog is shown instead, while the premium dialog is still closed
                // and the owner still notified.
                if (CloudUser.getInstance(ctx).isTrialAvailable()) {
                    activity.startActivity(new Intent(activity, PremiumTrialPresentationActivity.class));
                    IptvUtils.dismissPremiumDialog();
                    owner.onDialogClosed();
                } else {
                    IptvUtils.showTrialAlreadyUsedDialog(ctx);
                    IptvUtils.dismissPremiumDialog();
                    owner.onDialogClosed();
                }
            }
            default -> {
                Activity ctx = activity;
                if (CloudUser.getInstance(ctx).isTrialAvailable()) {
                    activity.startActivity(new Intent(activity, PremiumTrialPresentationActivity.class));
                    IptvUtils.dismissPremiumDialog();
                    owner.onDialogClosed();
                } else {
                    IptvUtils.showTrialAlreadyUsedDialog(ctx);
                    IptvUtils.dismissPremiumDialog();
                    owner.onDialogClosed();
                }
            }
        }
    }

}
