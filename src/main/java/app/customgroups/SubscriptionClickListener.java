/*
 * Handles clicks on the subscription screen by kind: 0 starts the activity's code redemption, 1
 * asks for confirmation before revoking a device, and any other kind toggles and then dismisses
 * the code input. Kind 1 returns silently when the view model or premium manager is missing, or
 * while the preferences report a load in progress, so the confirmation is not offered during a
 * load.
 */
package app.customgroups;

import androidx.appcompat.app.AlertDialog;

import android.app.Dialog;
import android.view.View;

import androidx.lifecycle.LiveData;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;
import com.albevo.wave_iptv.viewmodels.SubscriptionViewModel;


public final class SubscriptionClickListener implements View.OnClickListener {
    public final int kind;
    public final SubscriptionActivity activity;

    public SubscriptionClickListener(SubscriptionActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SubscriptionActivity a = activity;
        switch (kind) {
            case 0: {
                a.redeemFireCode();
                return;
            }
            case 1: {
                SubscriptionActivity activity = a;
                SubscriptionViewModel viewModel = activity.viewModel;
                if (viewModel == null || activity.premiumManager == null) {
                    return;
                }
                // isLoading may still hold null. Only an explicit TRUE blocks the dialog, so null
                // counts as not loading.
                Object isActive = ((LiveData) viewModel.preferences.isLoading).getValue();
                if (Boolean.TRUE.equals(isActive)) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                builder.setTitle(R.string.fire_revoke_device_confirm_title);
                builder.setMessage(builder.getContext().getText(R.string.fire_revoke_device_confirm_message));
                // The positive button gets a handler bound to the activity. The negative button
                // has no listener, so under standard AlertDialog behaviour it only closes the
                // dialog.
                Dialog dialog = builder
                        .setPositiveButton(R.string.fire_revoke_device_confirm_positive, new app.ui.DialogClickHandler(activity, 7))
                        .setNegativeButton(R.string.fire_revoke_device_confirm_negative, null)
                        .create();
                dialog.setOnShowListener(new app.ui.DialogShowListener2(activity, dialog, 8));
                dialog.show();
                return;
            }
            default: {
                // Both calls run on every click of this kind, toggle first and then dismiss.
                a.toggleFireInput();
                a.dismissFireInput();
                return;
            }
        }
    }
}
