/*
 * Handles clicks on the onboarding connection menu. One listener class serves many buttons: the
 * mode passed to the constructor picks the action that onClick runs. Modes 2 to 6 log the chosen
 * connection method through the fragment's analytics, then switch the fragment's section or start
 * a file pick. Mode 0 checks a cloud pairing code, sends it to a callable cloud function and
 * reports progress through the view model's restoreStatus LiveData. Mode 7 and the default branch
 * check the URL or Xtream form fields and hand the cleaned values to the host AppIntroActivity.
 */
package onboarding.listeners;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.leanback.widget.t_2;
import androidx.lifecycle.MutableLiveData;

import com.myapp.wave.R;
import com.renvavo.w.a.v.e.RTXSpinner;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;
import com.albevo.wave_iptv.viewmodels.CloudSyncViewModel;

import app.cloudsync.CloudSyncRepository;
import app.cloudsync.PairingResultContinuation;
import app.data.CloudUser;
import app.iptv.util.ObjectHolder;
import app.iptv.util.UrlUtils;
import validation.UrlValidationResult;
import viewmodel.ConfirmPairingState;
import viewmodel.PairingCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class ConnectionMenuClickListener implements View.OnClickListener {
    /**
     * Selects the branch of onClick: 0 to 7 are distinct actions, and any other value runs the
     * Xtream form submission in the default branch.
     */
    public final int mode;
    public final ConnectionMenuSlideFragment fragment;

    public ConnectionMenuClickListener(ConnectionMenuSlideFragment fragment, int i) {
        mode = i;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            // Cloud pairing confirmation. Nothing happens unless the fragment has a view model.
            // Each failed precondition posts a state with code 4 and stops before any network
            // call.
            case 0: {
                ConnectionMenuSlideFragment menu = this.fragment;
                String code = "";
                if (menu.cloudSyncViewModel != null) {
                    // The code input may be absent or have no text; the code then stays empty and
                    // is rejected below.
                    if (menu.cloudCodeInput != null && menu.cloudCodeInput.getText() != null) {
                        code = menu.cloudCodeInput.getText().toString().trim();
                    }

                    CloudSyncViewModel viewModel = menu.cloudSyncViewModel;
                    ObjectHolder pairing = menu.deviceIdentity;
                    MutableLiveData status = viewModel.restoreStatus;
                    if (code == null || code.trim().isEmpty()) {
                        status.postValue(new ConfirmPairingState(4, null, new t_2(1)));
                        return;
                    }

                    // deviceIdentity supplies the target device id (primary) and the device info
                    // map (secondary) that are sent with the code.
                    if (pairing == null) {
                        status.postValue(new ConfirmPairingState(4, null, t_2.c()));
                        return;
                    }

                    // Signed in either through Firebase or through a stored cloud user
                    boolean signedIn = true;
                    // A current Firebase user is enough; otherwise a stored CloudUser with a
                    // non-empty user id also counts as signed in.
                    if (viewModel.firebaseAuth.getCurrentUser() == null) {
                        CloudUser user = viewModel.preferences;
                        if (user == null || TextUtils.isEmpty(user.getUserId())) {
                            signedIn = false;
                        }
                    }

                    if (!signedIn) {
                        status.postValue(new ConfirmPairingState(4, null, new t_2(4)));
                        return;
                    }

                    // Locale.ROOT keeps the upper-casing independent of the device language; for
                    // example " ab12 " becomes "AB12".
                    String normalizedCode = code.trim().toUpperCase(Locale.ROOT);
                    String deviceId = (String) pairing.primary;
                    Log.d("CloudSyncViewModel", "confirmPairingCode() code=" + normalizedCode + " device=" + deviceId);
                    // State code 2 is posted before the request starts, so observers see it before
                    // any result arrives.
                    status.postValue(new ConfirmPairingState(2, null, null));
                    CloudSyncRepository repository = viewModel.cloudRepository;
                    HashMap payload = new HashMap();
                    payload.put("code", normalizedCode);
                    payload.put("targetDeviceId", deviceId);
                    // deviceInfo gets a new HashMap built from the identity's map, so the payload
                    // does not share the stored map object.
                    payload.put("deviceInfo", new HashMap((HashMap) pairing.secondary));
                    // The auth context is added to the payload in place, before the payload is
                    // logged and sent.
                    CloudSyncRepository.attachAuthContext(payload);
                    Log.d("CloudSyncRepository", "confirmPairingCode() code=" + normalizedCode + " payload=" + payload);
                    // Calls the confirmSyncPairing callable with the payload. The result passes
                    // through PairingResultContinuation in mode 1; then PairingCallback mode 4
                    // runs on success and mode 5 on failure, both bound to the view model.
                    repository.functions.getHttpsCallable("confirmSyncPairing").call(payload).continueWith(new PairingResultContinuation(repository, 1)).addOnSuccessListener(new PairingCallback(viewModel, 4)).addOnFailureListener(new PairingCallback(viewModel, 5));
                }
                return;
            }

            case 1: {
                ConnectionMenuSlideFragment menu = this.fragment;
                CloudSyncViewModel viewModel = menu.cloudSyncViewModel;
                if (viewModel != null) {
                    // Passes the sign-in-unavailable text to the view model's clearError; without
                    // a view model the click does nothing.
                    viewModel.clearError(menu.getString(R.string.cloud_sync_sign_in_unavailable));
                }
                return;
            }

            case 2: {
                // Modes 2 to 4 record the chosen method for analytics before switching the
                // fragment to the QR, Xtream ID or URL section.
                ConnectionMenuSlideFragment menu = this.fragment;
                menu.onboardingAnalytics.logConnectionMethodSelected("qr");
                menu.selectQrMethod();
                return;
            }

            case 3: {
                ConnectionMenuSlideFragment menu = this.fragment;
                menu.onboardingAnalytics.logConnectionMethodSelected("xtream");
                menu.selectIdMethod();
                return;
            }

            case 4: {
                ConnectionMenuSlideFragment menu = this.fragment;
                menu.onboardingAnalytics.logConnectionMethodSelected("url");
                menu.selectUrlMethod();
                return;
            }

            case 5: {
                ConnectionMenuSlideFragment menu = this.fragment;
                menu.onboardingAnalytics.logConnectionMethodSelected("cloud_sync");
                // The cloud sync section is shown first. The short toast with the generic cloud
                // sync text appears only when the host activity is set.
                menu.showCloudSyncSection();
                if (menu.onboardingActivity != null) {
                    Toast.makeText(menu.onboardingActivity, R.string.cloud_sync_error_generic, Toast.LENGTH_SHORT).show();
                }
                return;
            }

            case 6: {
                ConnectionMenuSlideFragment menu = this.fragment;
                // The analytics event is logged even when the activity is missing, but the picker
                // only launches with an activity, using its result launcher and accepted MIME
                // types array.
                menu.onboardingAnalytics.logConnectionMethodSelected("local_backup_restore");
                AppIntroActivity activity = menu.onboardingActivity;
                if (activity != null) {
                    String[] mimeTypes = AppIntroActivity.ACCEPTED_MIME_TYPES;
                    activity.resultLauncher.launch(mimeTypes);
                }
                return;
            }

            case 7: {
                // URL submission. Old errors on both fields are cleared first, so only errors from
                // this attempt stay visible. urlInput must be non-null here; urlEpgInput may be
                // null.
                ConnectionMenuSlideFragment menu = this.fragment;
                ConnectionMenuSlideFragment.clearFieldError(menu.urlInput);
                ConnectionMenuSlideFragment.clearFieldError(menu.urlEpgInput);
                String epgText = "";
                String url;
                if (menu.urlInput.getText() != null) {
                    url = menu.urlInput.getText().toString().trim();
                } else {
                    url = "";
                }

                // An empty URL gets error_url_empty. A non-empty one must pass validateUrl; on
                // failure, that result's error message is shown on urlInput.
                if (!url.isEmpty()) {
                    UrlValidationResult urlResult = UrlUtils.validateUrl(url);
                    if (!urlResult.valid) {
                        ConnectionMenuSlideFragment.setFieldError(menu.urlInput, (String) urlResult.errorMessage);
                        return;
                    }

                    // The EPG URL is optional: a missing field or blank text gives null, while
                    // non-blank text must validate and its cleaned form is used.
                    String epgUrl;
                    if (menu.urlEpgInput != null) {
                        if (menu.urlEpgInput.getText() != null) {
                            epgText = menu.urlEpgInput.getText().toString().trim();
                        }

                        if (!epgText.isEmpty()) {
                            UrlValidationResult epgResult = UrlUtils.validateUrl(epgText);
                            if (!epgResult.valid) {
                                ConnectionMenuSlideFragment.setFieldError(menu.urlEpgInput, (String) epgResult.errorMessage);
                                return;
                            }

                            epgUrl = (String) epgResult.cleanedUrl;
                        } else {
                            epgUrl = null;
                        }
                    } else {
                        epgUrl = null;
                    }

                    if (menu.onboardingActivity != null) {
                        Log.d("AppIntroActivity", "URL method selected");
                    }

                    // Without a host activity the form passes validation but nothing is submitted.
                    // Both URLs go through maskCredentials before they are logged.
                    if (menu.onboardingActivity != null) {
                        String normalizedUrl = (String) urlResult.cleanedUrl;
                        Log.d("ConnectionMenuSlideFragment", "Processing URL connection: " + UrlUtils.maskCredentials(normalizedUrl));
                        AppIntroActivity activity = menu.onboardingActivity;
                        Log.d("AppIntroActivity", "URL connection requested: " + UrlUtils.maskCredentials(normalizedUrl) + ", epgUrl=" + (epgUrl == null ? "null" : UrlUtils.maskCredentials(epgUrl)));
                        // The cleaned URL from validateUrl, not the raw text, is passed along with
                        // the optional EPG URL.
                        activity.processUrlConnection(normalizedUrl, epgUrl);
                    }
                } else {
                    ConnectionMenuSlideFragment.setFieldError(menu.urlInput, menu.getString(R.string.error_url_empty));
                }

                return;
            }

            default: {
                // Xtream submission for any mode outside 0 to 7. Errors on all four fields are
                // cleared first.
                ConnectionMenuSlideFragment menu = this.fragment;
                ConnectionMenuSlideFragment.clearFieldError(menu.serverInput);
                ConnectionMenuSlideFragment.clearFieldError(menu.usernameInput);
                ConnectionMenuSlideFragment.clearFieldError(menu.passwordInput);
                ConnectionMenuSlideFragment.clearFieldError(menu.xtreamEpgInput);
                String epgText = "";
                String server;
                // The server comes from the static RTXSpinner.SELECTED_URL rather than
                // serverInput's text; a null value counts as empty.
                if (RTXSpinner.SELECTED_URL != null) {
                    server = RTXSpinner.SELECTED_URL.trim();
                } else {
                    server = "";
                }

                String username;
                if (menu.usernameInput.getText() != null) {
                    username = menu.usernameInput.getText().toString().trim();
                } else {
                    username = "";
                }

                String password;
                if (menu.passwordInput.getText() != null) {
                    password = menu.passwordInput.getText().toString().trim();
                } else {
                    password = "";
                }

                ArrayList missingFields = new ArrayList();
                String epgUrl = null;
                String serverError;
                // An empty server is listed as missing. Otherwise a full Xtream URL is built from
                // it with fixed test credentials and validated, so the result does not depend on
                // the typed username or password.
                if (server.isEmpty()) {
                    missingFields.add(menu.getString(R.string.text_serveur));
                    serverError = null;
                } else {
                    // Validate the server with placeholder credentials
                    UrlValidationResult serverResult = UrlUtils.validateUrl(UrlUtils.buildXtreamUrl(server, "test", "test"));
                    if (!serverResult.valid) {
                        serverError = (String) serverResult.errorMessage;
                    } else {
                        serverError = null;
                    }
                }

                if (username.isEmpty()) {
                    missingFields.add(menu.getString(R.string.text_nom_utilisateur));
                }

                if (password.isEmpty()) {
                    missingFields.add(menu.getString(R.string.text_mot_de_passe));
                }

                // Missing fields take priority over a server error. One missing field uses
                // error_field_required with its label; several use error_fields_required with the
                // labels joined by ", ". For example, an empty username and password give
                // "<username label>, <password label>".
                if (!missingFields.isEmpty()) {
                    String message;
                    if (missingFields.size() == 1) {
                        message = menu.getString(R.string.error_field_required, missingFields.get(0));
                    } else {
                        message = menu.getString(R.string.error_fields_required, TextUtils.join(", ", missingFields));
                    }

                    menu.showError(message);
                } else if (serverError != null) {
                    menu.showError(serverError);
                } else {
                    // The EPG URL is checked only after the required fields and the server pass.
                    // An invalid one is shown on xtreamEpgInput and stops the submission; blank
                    // text leaves it null.
                    if (menu.xtreamEpgInput != null) {
                        if (menu.xtreamEpgInput.getText() != null) {
                            epgText = menu.xtreamEpgInput.getText().toString().trim();
                        }

                        if (!epgText.isEmpty()) {
                            UrlValidationResult epgResult = UrlUtils.validateUrl(epgText);
                            if (!epgResult.valid) {
                                ConnectionMenuSlideFragment.setFieldError(menu.xtreamEpgInput, (String) epgResult.errorMessage);
                                return;
                            }

                            epgUrl = (String) epgResult.cleanedUrl;
                        }
                    }

                    if (menu.onboardingActivity != null) {
                        Log.d("AppIntroActivity", "ID method selected");
                    }

                    if (menu.onboardingActivity != null) {
                        Log.d("ConnectionMenuSlideFragment", "Processing Xtream connection: " + server + ", " + username);
                        AppIntroActivity activity = menu.onboardingActivity;
                        StringBuilder logMessage = new StringBuilder("Xtream connection requested: ").append(server).append(" (epgUrl=");
                        String maskedEpgUrl;
                        if (epgUrl == null) {
                            maskedEpgUrl = "null";
                        } else {
                            maskedEpgUrl = UrlUtils.maskCredentials(epgUrl);
                        }

                        Log.d("AppIntroActivity", logMessage.append(maskedEpgUrl).append(")").toString());
                        // The trimmed server, username and password are passed as typed, with the
                        // optional EPG URL; the last argument is always false from this listener.
                        activity.processXtreamConnection(server, username, password, epgUrl, false);
                    }
                }

                return;
            }
        }
    }
}
