/*
 * Observes LiveData for the premium trial screen. Kind 0 expects a Boolean and, on true, shows the
 * activation success toast and finishes the activity. Any other kind expects a String and shows it
 * as a long toast unless it is null or empty. The value is cast without a type check, so each
 * observer must be registered on LiveData of the matching type.
 */
package app.customgroups;

import androidx.lifecycle.Observer;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity;

/**
 * Observers de PremiumTrialPresentationActivity.
 * kind 0 : essai activé → toast de succès + fermeture activité
 * autre : message Toast si non vide
 */
public final class PremiumTrialObserver implements Observer {

    public final int kind;
    public final PremiumTrialPresentationActivity activity;

    public PremiumTrialObserver(PremiumTrialPresentationActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object value) {
        PremiumTrialPresentationActivity a = this.activity;
        switch (kind) {
            case 0: {
                Boolean activated = (Boolean) value;
                // A false value does nothing and leaves the screen open.
                if (activated) {
                    android.widget.Toast.makeText(a,
                            a.getString(R.string.trial_activation_success),
                            android.widget.Toast.LENGTH_LONG).show();
                    a.finish();
                }
                return;
            }
            default: {
                String message = (String) value;
                // Null and empty strings are skipped, so posting "" shows no toast.
                if (message != null && !message.isEmpty()) {
                    android.widget.Toast.makeText(a, message, android.widget.Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
}
