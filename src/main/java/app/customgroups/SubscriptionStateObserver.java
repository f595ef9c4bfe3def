/*
 * Reacts to the subscription screen's LiveData, with the kind choosing what is expected. Kind 0
 * takes the premium Boolean and redraws the status badge and renewal line. Kind 1 takes a status
 * message and shows it as a toast. Kind 2 takes a RedeemState and drives the code-redemption
 * status area. Any other kind takes a working flag. The branches share activity state: kinds 0 and
 * 1 clear isPendingRestore, which re-enables the restore button and hides the progress bar, while
 * the isLoading and isWorking values set here feed updateButtonStates.
 */
package app.customgroups;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.LiveData;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;

import app.cloudsync.PairingError;
import app.data.RedeemState;
import app.iptv.util.ObjectHolder;
import naming.NameSlugger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import android.view.View;

public final class SubscriptionStateObserver implements Observer {
    public final int kind;
    public final SubscriptionActivity activity;

    public SubscriptionStateObserver(SubscriptionActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object value) {
        SubscriptionActivity activity = this.activity;
        switch (kind) {
            case 0: {
                // Null is treated as not premium: the badge shows the free plan and the line is
                // hidden, and updateFireRedeemUi receives false.
                Boolean isPremium = (Boolean) value;
                if (isPremium != null && isPremium) {
                    activity.statusHeader.setText(activity.getString(R.string.ui_formule_premium));
                    activity.statusHeader.setTextColor(activity.getResources().getColor(R.color.accent_color));
                    activity.statusHeader.setBackgroundResource(R.drawable.badge_premium_background);
                    SharedPreferences prefs = (SharedPreferences) activity.viewModel.preferences.sharedPreferences;
                    // A lifetime flag skips the expiry lookup, which leaves expiry at -1 so that
                    // no date is formatted.
                    boolean isLifetime = prefs.getBoolean("isLifetimePremium", false);
                    long expiry = -1L;
                    // true ^ isLifetime equals !isLifetime.
                    if (true ^ isLifetime) {
                        expiry = prefs.getLong("subscriptionExpiryDateMillis", -1L);
                    }
                    String formattedDate = null;
                    // Only a positive value is formatted. The default -1, or 0, leaves
                    // formattedDate null and falls through to the product check below.
                    if (expiry > 0L) {
                        try {
                            Date expiryDate = new Date(expiry);
                            // The pattern gives day/month/year and uses the device's default
                            // locale.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                            formattedDate = dateFormat.format(expiryDate);
                        } catch (Exception e) {
                            // A formatting failure is only logged. formattedDate stays null, so
                            // the product check decides what is shown.
                            Log.e("SubscriptionManager", "Erreur lors du formatage de la date d'expiration", e);
                        }
                    }
                    // Without a date, the active product id decides: the lifetime product shows
                    // the lifetime text, and any other id, including null, hides the renewal line.
                    if (formattedDate != null) {
                        activity.renewalDate.setText(activity.getString(R.string.ui_renouvellement_le) + " " + formattedDate);
                        activity.renewalDate.setVisibility(View.VISIBLE);
                    } else {
                        String productId = (String) ((LiveData) activity.viewModel.preferences.activeProductId).getValue();
                        if ("wave_iptv_lifetime_premium".equals(productId)) {
                            activity.renewalDate.setText(activity.getString(R.string.ui_abonnement_a_vie));
                            activity.renewalDate.setVisibility(View.VISIBLE);
                        } else {
                            activity.renewalDate.setVisibility(View.GONE);
                        }
                    }
                } else {
                    activity.statusHeader.setText(activity.getString(R.string.ui_formule_gratuite));
                    activity.statusHeader.setTextColor(activity.getResources().getColor(R.color.text_secondary));
                    activity.statusHeader.setBackgroundResource(R.drawable.badge_premium_background);
                    activity.renewalDate.setVisibility(View.GONE);
                }
                // The code is passed as null along with the raw premium flag, which may itself be
                // null.
                activity.updateLastRedeemCode(null, isPremium);
                if (isPremium != null) {
                    activity.updateFireRedeemUi(isPremium);
                } else {
                    activity.updateFireRedeemUi(false);
                }
                // A premium update ends a pending restore: the restore button is re-enabled and
                // the progress bar hidden, each only if the view exists.
                if (activity.isPendingRestore) {
                    activity.isPendingRestore = false;
                    if (activity.restorePurchasesButton != null) {
                        activity.restorePurchasesButton.setEnabled(true);
                    }
                    if (activity.loadingProgress != null) {
                        activity.loadingProgress.setVisibility(View.GONE);
                    }
                }
                return;
            }
            case 1: {
                String message = (String) value;
                // Null messages are ignored. Empty messages skip both the restore reset and the
                // toast.
                if (message != null) {
                    String malRestoring = activity.getString(R.string.status_connexion_service_facturation);
                    if (!message.isEmpty()) {
                        // While a restore is pending, the billing-connection status text leaves it
                        // pending, and any other non-empty message ends it. The toast is shown in
                        // either case.
                        if (!activity.isPendingRestore || !message.equals(malRestoring)) {
                            if (activity.isPendingRestore) {
                                activity.isPendingRestore = false;
                                if (activity.restorePurchasesButton != null) {
                                    activity.restorePurchasesButton.setEnabled(true);
                                }
                                if (activity.loadingProgress != null) {
                                    activity.loadingProgress.setVisibility(View.GONE);
                                }
                            }
                        }
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        CharSequence devModeText = activity.getString(R.string.text_mode_developpement_actif);
                        // When the message contains the developer-mode text,
                        // SubscriptionTaskRunnable with kind 2 is posted to the UI thread, which
                        // falls to its developer-mode dialog branch.
                        if (message.contains(devModeText)) {
                            activity.runOnUiThread(new SubscriptionTaskRunnable(activity, 2));
                        }
                    }
                }
                return;
            }
            case 2: {
                RedeemState resp = (RedeemState) value;
                // Nothing happens without the redeem layout or a state, and updateButtonStates
                // runs only inside this guard.
                if (activity.fireRedeemLayout != null && resp != null) {
                    // The status is mapped through NameSlugger.indexOf. Index 0 hides the status
                    // text, 1 shows loading, 2 is success, 3 is an error, and any other value only
                    // clears isLoading.
                    int status = NameSlugger.indexOf(resp.status);
                    if (status == 0) {
                        activity.isLoading = false;
                        if (activity.fireRedeemStatus != null) {
                            activity.fireRedeemStatus.setVisibility(View.GONE);
                        }
                    } else if (status == 1) {
                        activity.isLoading = true;
                        activity.showRedeemStatus(R.color.text_secondary, activity.getString(R.string.fire_redeem_loading));
                    } else if (status == 2) {
                        activity.isLoading = false;
                        if (activity.fireCodeInput != null) {
                            activity.fireCodeInput.setText("");
                        }
                        activity.hideFireInput();
                        String code = null;
                        // On success the code shown is lastRedeemCode if it is not empty, or else
                        // the premium manager's access code. If neither gives a code, the success
                        // message is shown without one.
                        if (!activity.lastRedeemCode.isEmpty()) {
                            code = activity.lastRedeemCode;
                        } else if (activity.premiumManager != null) {
                            code = activity.premiumManager.getAccessCode();
                        }
                        if (code != null && !code.isEmpty()) {
                            activity.showRedeemStatus(R.color.accent_color, activity.getString(R.string.fire_redeem_status_success_with_code, code));
                        } else {
                            activity.showRedeemStatus(R.color.accent_color, activity.getString(R.string.fire_redeem_status_success));
                        }
                        // The success path records the code and passes TRUE as the premium flag.
                        activity.updateLastRedeemCode(code, Boolean.TRUE);
                    } else if (status != 3) {
                        activity.isLoading = false;
                    } else {
                        activity.isLoading = false;
                        activity.hideFireInput();
                        ObjectHolder error = resp.error;
                        String message = null;
                        // A state with no error object shows the generic error text.
                        if (error == null) {
                            message = activity.getString(R.string.fire_redeem_status_error_generic);
                        } else {
                            // The PairingError ordinal picks the message: 0 invalid, 1 not found,
                            // 2 revoked, 3 quota, 4 expired, 5 cooldown. Because these cases
                            // follow the enum's declaration order, reordering PairingError changes
                            // which text appears.
                            switch (((PairingError) error.primary).ordinal()) {
                                case 0:
                                    message = activity.getString(R.string.fire_redeem_status_error_invalid);
                                    break;
                                case 1:
                                    message = activity.getString(R.string.fire_redeem_status_error_not_found);
                                    break;
                                case 2:
                                    message = activity.getString(R.string.fire_redeem_status_error_revoked);
                                    break;
                                case 3:
                                    message = activity.getString(R.string.fire_redeem_status_error_quota);
                                    break;
                                case 4:
                                    message = activity.getString(R.string.fire_redeem_status_error_expired);
                                    break;
                                case 5:
                                    message = activity.getString(R.string.fire_redeem_status_error_cooldown);
                                    break;
                                // Any other ordinal uses the error's secondary value as the
                                // message, and falls back to the generic text when that value is
                                // null or empty.
                                default:
                                    String safeDetail = (String) error.secondary;
                                    message = safeDetail;
                                    if (safeDetail == null || safeDetail.isEmpty()) {
                                        message = activity.getString(R.string.fire_redeem_status_error_generic);
                                    }
                                    break;
                            }
                        }
                        activity.showRedeemStatus(R.color.error_color, message);
                    }
                    activity.updateButtonStates();
                }
                return;
            }
            default: {
                // Only TRUE sets isWorking. Null and FALSE both leave it false.
                Boolean working = (Boolean) value;
                activity.isWorking = Boolean.TRUE.equals(working);
                activity.updateButtonStates();
            }
        }
    }
}
