/*
 * Handles the clicks of the premium trial presentation screen, and the kind passed at construction
 * picks the behaviour. Kind 0 moves the activity's pager forward and, once it reaches the last
 * page, tries to activate the trial through the activity's view model, reporting results through
 * its LiveData fields. Any other kind builds an exit confirmation dialog from a custom layout that
 * cannot be cancelled. The listener reads the activity's current page, pager and view model only
 * when clicked, so they are taken at their values at that moment.
 */
package app.customgroups;

import androidx.appcompat.app.AlertDialog;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity;
import com.albevo.wave_iptv.viewmodels.PremiumTrialViewModel;

import app.data.CloudUser;
import app.iptv.util.DialogKeyListener;
import app.ui.DialogViewClickListener;

/**
 * Listeners de PremiumTrialPresentationActivity.
 * kind 0 = page suivante ou activation de l'essai, autre = dialog de confirmation de sortie.
 */
public final class PremiumTrialClickListener implements View.OnClickListener {

    /**
     * Chooses the branch in onClick: 0 for the next/activate action, any other value for the exit
     * dialog.
     */
    public final int kind;
    public final PremiumTrialPresentationActivity activity;

    public PremiumTrialClickListener(PremiumTrialPresentationActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        PremiumTrialPresentationActivity a = this.activity;
        switch (kind) {
            case 0:
                // Étape suivante ou activation de l'essai
                if (a.currentPage < 2) {
                    a.viewPager.setCurrentItem(a.currentPage + 1);
                } else {
                    // The first availability check uses CloudUser obtained from the activity. If
                    // the trial is already used, the user sees the message and the screen closes
                    // without touching the view model.
                    if (!CloudUser.getInstance(a).isTrialAvailable()) {
                        Toast.makeText(a, a.getString(R.string.trial_already_used_message), Toast.LENGTH_LONG).show();
                        a.finish();
                    } else {
                        PremiumTrialViewModel vm = a.viewModel;
                        MutableLiveData purchaseState = vm.purchaseState;
                        CloudUser preferences = vm.preferences;
                        MutableLiveData restoreState = vm.restoreState;
                        // restoreState is set to true before the checks and back to false in every
                        // branch below, including the catch, so it acts as a busy flag around the
                        // attempt.
                        restoreState.postValue(true);
                        try {
                            // The checks run in this order: trial availability, then an existing
                            // premium, then activation. Only a successful activation posts true to
                            // trialState.
                            if (!preferences.isTrialAvailable()) {
                                purchaseState.postValue(vm.getApplication().getString(R.string.trial_already_used_message));
                                restoreState.postValue(false);
                            } else if (preferences.isPremium()) {
                                purchaseState.postValue("Vous avez déjà un accès Premium actif.");
                                restoreState.postValue(false);
                            } else {
                                preferences.activateTrial();
                                vm.trialState.postValue(true);
                                restoreState.postValue(false);
                            }
                        } catch (Exception e) {
                            purchaseState.postValue("Erreur lors de l'activation du test : " + e.getMessage());
                            restoreState.postValue(false);
                        }
                    }
                }
                return;

            default:
                // Dialog de confirmation de sortie
                PremiumTrialPresentationActivity act = a;
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                View dialogView = act.getLayoutInflater().inflate(R.layout.dialog_trial_exit_confirmation, null);
                builder.setView(dialogView);
                // Because the dialog cannot be cancelled, back presses and outside touches do not
                // close it, and only the button listeners can.
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                // getWindow may return null, hence the guard. The transparent background lets the
                // custom layout draw its own shape.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.getWindow().addFlags(128);
                }
                final Button btnStay = dialogView.findViewById(R.id.btnStay);
                final Button btnExit = dialogView.findViewById(R.id.btnExit);
                btnStay.setOnClickListener(new DialogViewClickListener(dialog, 12));
                btnExit.setOnClickListener(new app.ui.ActionClickListener3(act, dialog, 17));
                // The key listener and the show listener both receive the dialog and both buttons,
                // but in opposite order: exit first for the key listener, stay first for the show
                // listener.
                dialogView.setOnKeyListener(new DialogKeyListener(dialog, btnExit, btnStay, 1));
                dialog.setOnShowListener(new app.iptv.util.DialogShowListener(dialogView, btnStay, btnExit, 1));
                dialog.show();
        }
    }
}
