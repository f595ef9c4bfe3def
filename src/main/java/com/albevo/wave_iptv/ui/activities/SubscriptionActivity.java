package com.albevo.wave_iptv.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.myapp.wave.R;
import com.albevo.wave_iptv.BaseActivity;
import com.albevo.wave_iptv.viewmodels.SubscriptionViewModel;

import app.ui.EditorActionHandler;
import androidx.lifecycle.ViewModelProvider;
import ui.GlobalLayoutHandler;
import app.ui.ItemFocusAction;
import ui.KeyEventHandler;

import app.iptv.TaskRunner;
import app.iptv.util.IptvUtils;
import app.iptv.util.ObjectHolder;

import app.data.CloudUser;
import app.data.RedeemState;
import data.RedeemCallback;

import app.cloudsync.PairingError;

import app.customgroups.SubscriptionClickListener;
import app.customgroups.SubscriptionStateObserver;
import app.customgroups.SubscriptionTaskRunnable;

import java.util.Locale;

/**
 * SubscriptionActivity displays the user's premium status and handles redeeming
 * and revoking Fire TV codes.
 * It extends {@link BaseActivity}.
 */
public class SubscriptionActivity extends BaseActivity {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    /**
     * RecyclerView for products; kept hidden.
     */
    public RecyclerView recyclerViewProducts;

    /**
     * RecyclerView for subscription plans; kept hidden.
     */
    public RecyclerView recyclerViewPlans;

    /**
     * TextView to display the user's current premium status.
     */
    public TextView statusHeader;

    /**
     * TextView to display the renewal or expiration date of the subscription.
     */
    public TextView renewalDate;

    /**
     * TextView shown as a fallback message in place of the billing UI.
     */
    public TextView billingFallback;

    /**
     * Label title for the subscription plans list (used for visibility adjustments).
     */
    public TextView plansTitle;

    /**
     * Button to restore previous purchases; kept hidden.
     */
    public Button restorePurchasesButton;

    /**
     * Button to manage subscriptions; kept hidden.
     */
    public Button manageSubscriptionsButton;

    /**
     * Loading indicator of the subscription list; kept hidden.
     */
    public ProgressBar loadingProgress;

    /**
     * Container view for the Fire TV redeem block.
     */
    public LinearLayout fireRedeemLayout;

    /**
     * Input field where the user enters a redeem code.
     */
    public EditText fireCodeInput;

    /**
     * Primary button to trigger the redeem flow.
     */
    public Button fireRedeemButton;

    /**
     * Trigger button for the redeem panel; kept hidden and unfocusable.
     */
    public Button fireRedeemTriggerButton;

    /**
     * Button used to revoke the current Fire redemption. Only enabled when a premium code is linked.
     */
    public Button fireRevokeButton;

    /**
     * Container that wraps the redeem input area so it can fade in.
     */
    public View fireRedeemContainer;

    /**
     * Progress indicator shown while redeeming a Fire code.
     */
    public ProgressBar fireRedeemProgress;

    /**
     * Status text shown below the Fire redeem controls (success, error, or already-linked state).
     */
    public TextView fireRedeemStatus;

    /**
     * Last Fire redeem code associated with this device.
     */
    public TextView lastRedeemCodeView;

    /**
     * Material card grouping the premium benefits.
     */
    public MaterialCardView premiumBenefitsCard;

    /**
     * Manager for the premium state and the last redeem code.
     */
    public CloudUser premiumManager;

    /**
     * ViewModel for managing subscription data and state across configuration changes.
     */
    public SubscriptionViewModel viewModel;

    /**
     * Blocks REDEEM and the input while set, but not REVOKE.
     */
    public boolean isLoading = false;

    /**
     * Flag indicating whether a redeem/revoke request is in-flight.
     */
    public boolean isWorking = false;
    /**
     * Gates the back-press interception. hideFireInput clears it.
     */
    public boolean isInputActive = false;

    public boolean layoutListenerAttached = false;

    /** Tracks whether the redeem controls are currently enabled for interaction. */
    public boolean canRedeem = false;

    /** Tracks whether the device is currently linked to a premium code. */
    public boolean isLinked = false;

    /** Set once the reveal runner has been scheduled for the first time. */
    public boolean revealScheduled = false;

    /** Runnable posted to reveal the redeem panel. */
    public final TaskRunner revealRedeemRunnable = new TaskRunner(this, 11);

    public final GlobalLayoutHandler layoutListener = new GlobalLayoutHandler(this, 8);

    /** Last Fire code input by the user. */
    public String lastRedeemCode = "";

    public boolean redeemHandled = false;

    /** Set while a purchase restore waits for the store's answer; the restore UI is hidden. */
    public boolean isPendingRestore = false;

    /**
     * Back is consumed only while the redeem panel is visible and the code input is active. It
     * hides the keyboard without leaving the screen. Otherwise the activity closes as usual.
     */
    @Override
    public final void onBackPressed() {
        if (fireRedeemContainer != null &&
                fireRedeemContainer.getVisibility() == View.VISIBLE &&
                isInputActive) {
            hideFireInput();
            return; // On l’intercepte, on ne sort pas de l’activité
        }
        super.onBackPressed();
    }



    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the layout for this activity.
        setContentView(R.layout.activity_subscription);

        // Initialize UI components by finding them in the layout.
        recyclerViewProducts = findViewById(R.id.recyclerViewProducts);
        recyclerViewPlans = findViewById(R.id.recyclerViewSubscriptionPlans);
        statusHeader = findViewById(R.id.textViewStatusHeader);
        renewalDate = findViewById(R.id.textViewRenewalDate);
        billingFallback = findViewById(R.id.textViewBillingFallback);
        plansTitle = findViewById(R.id.textViewPlansTitle);
        restorePurchasesButton = findViewById(R.id.buttonRestorePurchases);
        manageSubscriptionsButton = findViewById(R.id.buttonManageSubscriptions);
        loadingProgress = findViewById(R.id.progressBarLoading);
        fireRedeemLayout = findViewById(R.id.layoutFireRedeem);
        fireCodeInput = findViewById(R.id.editTextFireCode);
        fireRedeemButton = findViewById(R.id.buttonFireRedeem);
        fireRedeemTriggerButton = findViewById(R.id.buttonFireRedeemTrigger);
        fireRevokeButton = findViewById(R.id.buttonFireRevokeDevice);
        fireRedeemContainer = findViewById(R.id.fireRedeemInputContainer);
        fireRedeemProgress = findViewById(R.id.progressFireRedeem);
        fireRedeemStatus = findViewById(R.id.textFireRedeemStatus);
        lastRedeemCodeView = findViewById(R.id.textViewLastRedeemCode);
        premiumBenefitsCard = findViewById(R.id.cardPremiumBenefits);



        //Initialize the premium manager.
        premiumManager = CloudUser.getInstance(this);

        // Show the billing fallback message and hide the purchase UI.
        if (billingFallback != null) {
            billingFallback.setVisibility(View.VISIBLE);
        }
        recyclerViewProducts.setVisibility(View.GONE);
        recyclerViewPlans.setVisibility(View.GONE);
        restorePurchasesButton.setVisibility(View.GONE);
        manageSubscriptionsButton.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
        if (fireRedeemLayout != null) {
            fireRedeemLayout.setVisibility(View.VISIBLE);
        }
        if (plansTitle != null) {
            plansTitle.setVisibility(View.GONE);
        }
        if (premiumBenefitsCard != null) {
            ViewGroup.LayoutParams layoutParams = premiumBenefitsCard.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                // 8 dp converted to pixels, for example 16 px at a density of 2.0. The margin is
                // only ever reduced, never enlarged.
                int compactTopMargin = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        8,
                        getResources().getDisplayMetrics()
                );
                if (marginParams.topMargin > compactTopMargin) {
                    marginParams.topMargin = compactTopMargin;
                    premiumBenefitsCard.setLayoutParams(marginParams);
                }
            }
        }
        // viewModel is still null here because it is assigned further down, so hasPremium is
        // always null. updateLastRedeemCode then treats premium as false and hides the last-code
        // view until a later update.
        SubscriptionViewModel currentVm = viewModel;
        Boolean hasPremium = currentVm != null ? currentVm.preferences.premiumStatus.getValue() : null;
        updateLastRedeemCode(null, hasPremium);


        // Check if the device is a TV.
        if (IptvUtils.isTvDevice(this)) {
            // If running on a TV, hide the products RecyclerView.
            if (recyclerViewProducts != null) recyclerViewProducts.setVisibility(View.GONE);
        }

        // Initialize ViewModel
        viewModel = new ViewModelProvider(this).get(SubscriptionViewModel.class);

        // Observe ViewModel LiveData
        viewModel.preferences.premiumStatus.observe(this, new SubscriptionStateObserver(this, 0));
        viewModel.preferences.statusMessage.observe(this, new SubscriptionStateObserver(this, 1));
        viewModel.preferences.redeemState.observe(this, new SubscriptionStateObserver(this, 2));
        viewModel.preferences.isLoading.observe(this, new SubscriptionStateObserver(this, 3));
        // The revoke's progress and its answer.
        viewModel.preferences.revokeInProgress.observe(this, new SubscriptionStateObserver(this, 3));
        viewModel.preferences.revokeMessage.observe(this, new SubscriptionStateObserver(this, 1));

        if (fireRedeemLayout != null) {
            CloudUser manager = premiumManager;
            if (manager == null) {
                manager = CloudUser.getInstance(this);
            }

            // A premium manager shows the premium badge instead of a renewal date, along with the
            // stored code.
            if (manager.isPremium()) {
                statusHeader.setText(getString(R.string.ui_formule_premium));
                statusHeader.setTextColor(getResources().getColor(R.color.accent_color));
                statusHeader.setBackgroundResource(R.drawable.badge_premium_background);
                renewalDate.setVisibility(View.GONE);
                updateLastRedeemCode(manager.getAccessCode(), Boolean.TRUE);
            }


            fireRedeemLayout.setVisibility(View.VISIBLE);
            fireRedeemLayout.setFocusable(true);
            fireRedeemLayout.setFocusableInTouchMode(true);
            fireRedeemLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            // The flag makes sure the layout listener is added only once, and only if the observer
            // is alive. onDestroy removes it only when this flag is set.
            if (!layoutListenerAttached) {
                final ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
                if (observer != null && observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(layoutListener);
                    layoutListenerAttached = true;
                }
            }

            // The panel is reset to GONE with full alpha and no running fade, but
            // updateFireRedeemUi at the end of this block makes it VISIBLE again.
            if (fireRedeemContainer != null) {
                // Always start collapsed.
                fireRedeemContainer.setVisibility(View.GONE);
                fireRedeemContainer.setAlpha(1f);
                fireRedeemContainer.animate().cancel();
            }
            this.isInputActive = false;

            if (fireRedeemStatus != null) {
                fireRedeemStatus.setVisibility(View.GONE);
            }
            if (fireRedeemProgress != null) {
                fireRedeemProgress.setVisibility(View.GONE);
            }

            if (fireRedeemTriggerButton != null) {
                fireRedeemTriggerButton.setVisibility(View.GONE);
                fireRedeemTriggerButton.setFocusable(false);
                fireRedeemTriggerButton.setFocusableInTouchMode(false);
            }

            if (fireRedeemButton != null) {
                fireRedeemButton.setOnClickListener(new SubscriptionClickListener(this, 0));
                fireRedeemButton.setVisibility(View.VISIBLE);
            }

            if (fireRevokeButton != null) {
                fireRevokeButton.setOnClickListener(new SubscriptionClickListener(this, 1));
                fireRevokeButton.setVisibility(View.VISIBLE);
            }
            // Both left and right on each button point to the other one, so the D-pad moves
            // between REDEEM and REVOKE in either direction.
            if (fireRedeemButton != null && fireRevokeButton != null) {
                // Remote Fire TV = Droite va au bouton REVOKE
                fireRedeemButton.setNextFocusRightId(R.id.buttonFireRevokeDevice);
                fireRedeemButton.setNextFocusLeftId(R.id.buttonFireRevokeDevice);

                // Remote Fire TV = Gauche va au bouton REDEEM
                fireRevokeButton.setNextFocusRightId(R.id.buttonFireRedeem);
                fireRevokeButton.setNextFocusLeftId(R.id.buttonFireRedeem);
            }

            if (fireCodeInput != null) {
                fireCodeInput.setFocusable(true);
                fireCodeInput.setFocusableInTouchMode(true);
                fireCodeInput.setSelectAllOnFocus(true);
                fireCodeInput.setOnFocusChangeListener(new ItemFocusAction(this, 18));
                fireCodeInput.setOnClickListener(new SubscriptionClickListener(this, 2));
                fireCodeInput.setOnEditorActionListener(new EditorActionHandler(this, 2));
                fireCodeInput.setOnKeyListener(new KeyEventHandler(this, 21));
            }

            // The redeem state is reset on every creation, so a result from an earlier instance is
            // not shown again.
            if (viewModel != null) {
                // Reset the redeem state
                viewModel.preferences.redeemState.setValue(new RedeemState(1, null));
            }
            final boolean premiumActive = premiumManager != null && premiumManager.isPremium();

            // We update the UI, but focus logic will be centralized in updateButtonStates
            boolean isPremiumUI = viewModel != null && viewModel.preferences.premiumStatus.getValue() != null
                    ? viewModel.preferences.premiumStatus.getValue()
                    : premiumActive;
            updateFireRedeemUi(isPremiumUI);
        }
    }

    @Override
    public final void onDestroy() {
        // The listener is removed and any pending reveal is cancelled before teardown, so neither
        // runs against a destroyed activity.
        if (layoutListenerAttached) {
            final ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
            if (observer != null && observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(layoutListener);
            }
            layoutListenerAttached = false;
        }
        if (fireRedeemLayout != null) {
            fireRedeemLayout.removeCallbacks(revealRedeemRunnable);
        }
        super.onDestroy();
    }

    public final void redeemFireCode() {
        if (viewModel == null || fireCodeInput == null) {
            return;
        }
        // A null text is treated as an empty string.
        final String raw = fireCodeInput.getText() != null ? fireCodeInput.getText().toString() : "";
        final String trimmed = raw != null ? raw.trim() : "";
        // Blank input shows the invalid-code error and sends nothing. The failure counter and
        // attempt time stay untouched.
        if (trimmed.isEmpty()) {
            hideFireInput();
            showRedeemStatus(R.color.error_color,
                    getString(R.string.fire_redeem_status_error_invalid));
            return;
        }

        // Locale.ROOT keeps the uppercasing independent of the device language.
        lastRedeemCode = trimmed.toUpperCase(Locale.ROOT);
        hideFireInput();

        // We clear focus so it doesn't reopen later
        fireCodeInput.clearFocus();


        Log.d("SubscriptionActivity", "Fire TV redeem button clicked");
        final String code = lastRedeemCode;
        final CloudUser repository = viewModel.preferences;
        final SharedPreferences prefs = repository.sharedPreferences;
        // The failure count is only read and reset in this method, never incremented. Six or more
        // failures block a new attempt for 60000 ms (one minute) after the last recorded attempt.
        // An attempt stamped at 10:00:00.000 blocks until 10:01:00.000 inclusive.
        final int failureCount = prefs.getInt("fireRedeemFailureCount", 0);
        // After too many failures, further attempts are refused within one minute of the last one
        if (failureCount >= 6) {
            final long lastAttempt = prefs.getLong("fireRedeemLastAttempt", 0L);
            final long now = System.currentTimeMillis();
            if (lastAttempt != 0L && now - lastAttempt <= 60000L) {
                repository.redeemState.setValue(new RedeemState(4,
                        new ObjectHolder(PairingError.TOO_MANY_ATTEMPTS, null, false, 29)));
                return;
            }
            // Once the one-minute window has passed, or no attempt time was ever stored (0), the
            // counter restarts at 0, so the next six failures are needed before blocking again.
            prefs.edit().putInt("fireRedeemFailureCount", 0).apply();
        }

        // Hyphens and whitespace are stripped after uppercasing, so " ab-12 cd " becomes "AB12CD"
        // for the request. lastRedeemCode keeps the "AB-12 CD" form.
        final String sanitized = code == null
                ? null
                : code.trim().replaceAll("[-\\s]", "").toUpperCase(Locale.US);
        // Input made only of hyphens and spaces, such as "- -", passes the empty check above but
        // ends up empty here and is reported as INVALID_FORMAT without a request.
        if (TextUtils.isEmpty(sanitized)) {
            repository.redeemState.setValue(new RedeemState(4,
                    new ObjectHolder(PairingError.INVALID_FORMAT, null, false, 29)));
        } else {
            Log.d("SubscriptionManager", "Redeem request (sanitized)");
            // The identity is fetched lazily and cached on the repository. A null result is not
            // cached, so the next redeem tries the provider again.
            if (repository.cachedIdentity == null) {
                repository.cachedIdentity = repository.identityProvider.resolveDeviceId();
            }
            final ObjectHolder identity = repository.cachedIdentity;
            if (identity == null) {
                repository.redeemState.setValue(new RedeemState(4,
                        new ObjectHolder(PairingError.UNKNOWN, "identity_unavailable", false, 29)));
            } else {
                // The attempt time is stored only when a request is actually sent. Format and
                // identity errors do not start the one-minute window.
                prefs.edit().putLong("fireRedeemLastAttempt", System.currentTimeMillis()).apply();
                repository.redeemState.setValue(new RedeemState(2, null));
                final RedeemCallback callback = new RedeemCallback(repository, identity, sanitized, 0);
                repository.syncService.redeem(sanitized, identity, callback);
            }
        }
    }

    /**
     * Hides only the soft keyboard and the cursor. The panel stays as it is, so a later back press
     * exits because isInputActive is now false.
     */
    public final void hideFireInput() {
        if (fireCodeInput == null) return;

        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(
                    fireCodeInput.getWindowToken(),
                    0
            );
        }

        fireCodeInput.setCursorVisible(false);
        isInputActive = false;
    }
    /**
     * Opening fades the panel in from alpha 0 to 1 over 150 ms, then runs the end action. Toggling
     * an already visible panel dismisses it.
     */
    public final void toggleFireInput() {
        if (fireRedeemContainer == null) return;
        if (fireRedeemContainer.getVisibility() == View.VISIBLE) {
            dismissFireInput();
            return;
        }
        fireRedeemContainer.setVisibility(View.VISIBLE);
        fireRedeemContainer.setAlpha(0f);
        fireRedeemContainer.animate()
                .alpha(1f)
                .setDuration(150)
                .withEndAction(new SubscriptionTaskRunnable(this, 1))
                .start();
    }

    /**
     * Dismissing a hidden panel opens it instead. toggleFireInput only calls back here when the
     * panel is visible, so the two methods cannot recurse into each other.
     */
    public final void dismissFireInput() {
        if (fireCodeInput == null) return;
        if (fireRedeemContainer != null && fireRedeemContainer.getVisibility() != View.VISIBLE) {
            toggleFireInput();
            return;
        }
        fireCodeInput.post(new SubscriptionTaskRunnable(this, 0));
    }

    /**
     * colorRes is a color resource id, not a color value. A null message leaves the status
     * unchanged.
     */
    public final void showRedeemStatus(int colorRes, String message) {
        if (fireRedeemStatus == null || message == null) return;
        fireRedeemStatus.setVisibility(View.VISIBLE);
        fireRedeemStatus.setText(message);
        fireRedeemStatus.setTextColor(ContextCompat.getColor(this, colorRes));
    }

    /**
     * Applies the current premium state to the redeem card.
     * Les boutons (REDEEM / REVOKE / INPUT) restent visibles mais sont activés ou grisés
     * en fonction de l’état de redémption.
     *
     * - Si Premium est déjà lié à un code, REDEEM et la zone de saisie sont désactivés et REVOKE est activé.
     * - Sinon, REDEEM et la zone de saisie sont activés et REVOKE est désactivé.
     */
    public final void updateFireRedeemUi(final boolean isPremium) {
        if (fireRedeemLayout == null) {
            return;
        }

        // This card itself is always visible
        fireRedeemLayout.setVisibility(View.VISIBLE);

        final String lastCode =
                premiumManager != null ? premiumManager.getAccessCode() : null;
        final String owner =
                premiumManager != null
                        ? premiumManager.sharedPreferences.getString("remotePremiumOwnerUid", null)
                        : null;
        final String currentId =
                premiumManager != null ? CloudUser.getDeviceId() : null;

        final boolean hasLastCode = !TextUtils.isEmpty(lastCode);
        final boolean hasOwner = !TextUtils.isEmpty(owner);
        final boolean hasDeviceId = !TextUtils.isEmpty(currentId);

        // ---------------------------------------------------------
        // 1) Inner panel: REDEEM / REVOKE / INPUT are ALWAYS visible
        // ---------------------------------------------------------
        if (fireRedeemContainer != null) {
            fireRedeemContainer.setVisibility(View.VISIBLE);
            fireRedeemContainer.setFocusable(false);
            fireRedeemContainer.setFocusableInTouchMode(false);
        }

        if (fireRedeemButton != null) {
            fireRedeemButton.setVisibility(View.VISIBLE);
        }
        if (fireRevokeButton != null) {
            fireRevokeButton.setVisibility(View.VISIBLE);
        }
        if (fireCodeInput != null) {
            fireCodeInput.setVisibility(View.VISIBLE);
            if (isPremium) {
                fireCodeInput.clearFocus();
            }
        }

        if (fireRedeemStatus != null) {
            fireRedeemStatus.setFocusable(false);
            fireRedeemStatus.setFocusableInTouchMode(false);
        }
        if (lastRedeemCodeView != null) {
            lastRedeemCodeView.setFocusable(false);
            lastRedeemCodeView.setFocusableInTouchMode(false);
        }

        // ---------------------------------------------------------
        // 2) Always compute this (do NOT return early)
        // ---------------------------------------------------------
        // linked = Premium active + un code enregistré
        final boolean linked = isPremium && hasLastCode;

        isLinked = linked;
        // Redeeming is allowed exactly when not linked. updateButtonStates further gates it on the
        // loading flags.
        canRedeem = !linked;

        if (fireRedeemStatus != null) {
            if (isPremium && hasLastCode) {
                fireRedeemStatus.setVisibility(View.VISIBLE);
                fireRedeemStatus.setText(
                        getString(R.string.fire_redeem_status_already_linked));
                fireRedeemStatus.setTextColor(
                        ContextCompat.getColor(this, R.color.white));
            } else {
                // Hiding the status when not linked also clears any earlier error shown by
                // showRedeemStatus.
                fireRedeemStatus.setVisibility(View.GONE);
            }
        }

        // 3) Boutons REDEEM / REVOKE (centralisé)
        updateButtonStates();

        // ---------------------------------------------------------
        // 4) Reveal runner (centralisé) - différé de 220 ms la première fois, immédiat ensuite
        // ---------------------------------------------------------
        if (!revealScheduled) {
            // The first reveal waits 220 ms and later calls post it immediately. Removing pending
            // callbacks first keeps at most one reveal queued.
            revealScheduled = true;
            if (fireRedeemLayout != null) {
                fireRedeemLayout.removeCallbacks(revealRedeemRunnable);
                fireRedeemLayout.postDelayed(
                        revealRedeemRunnable,
                        Math.max(0L, 220L)
                );
            }
        } else {
            if (fireRedeemLayout != null) {
                fireRedeemLayout.removeCallbacks(revealRedeemRunnable);
                fireRedeemLayout.post(revealRedeemRunnable);
            }
        }
    }

    public final void updateLastRedeemCode(final String code, Boolean premiumActive) {

        if (lastRedeemCodeView == null) {
            return;
        }

        // A null premium flag falls back to the ViewModel value. A missing ViewModel or an unset
        // value counts as not premium.
        if (premiumActive == null) {
            premiumActive = Boolean.TRUE.equals(viewModel != null ? viewModel.preferences.premiumStatus.getValue() : false);
        }

        // The last code is shown only for premium users.
        if (!premiumActive) {
            lastRedeemCodeView.setVisibility(View.GONE);
            return;
        }

        String displayCode = code;
        // An empty or null code falls back to the code stored by the manager. The view hides if
        // neither is available.
        if (displayCode == null || displayCode.isEmpty()) {
            displayCode = premiumManager != null
                    ? premiumManager.getAccessCode()
                    : null;
        }

        if (displayCode == null || displayCode.isEmpty()) {
            lastRedeemCodeView.setVisibility(View.GONE);
        } else {
            lastRedeemCodeView.setText(
                    getString(R.string.fire_redeem_last_code, displayCode));
            lastRedeemCodeView.setVisibility(View.VISIBLE);
        }
    }

    public final void updateButtonStates() {
        // Redeem and the input are blocked while either flag is set. REVOKE depends only on
        // isWorking, so it stays usable while isLoading alone is true.
        boolean loading = isLoading || isWorking;

        // 1) Progress spinner : visible seulement en chargement
        if (fireRedeemProgress != null) {
            fireRedeemProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }

        // 2) REDEEM + INPUT : activés seulement si canRedeem ET non en chargement
        boolean redeemEnabled = canRedeem && !isLoading && !isWorking;

        if (fireRedeemButton != null) {
            fireRedeemButton.setEnabled(redeemEnabled);
            fireRedeemButton.setAlpha(redeemEnabled ? 1f : 0.5f);

            // Un bouton désactivé ne doit pas garder le focus
            if (!redeemEnabled && fireRedeemButton.hasFocus()) {
                fireRedeemButton.clearFocus();
            }
        }

        if (fireCodeInput != null) {
            fireCodeInput.setEnabled(redeemEnabled);
            fireCodeInput.setAlpha(redeemEnabled ? 1f : 0.5f);

            // L’EditText ne doit pas rester focalisé en état inactif
            if (!redeemEnabled && fireCodeInput.hasFocus()) {
                fireCodeInput.clearFocus();
            }
        }

        // 3) REVOKE : activé seulement si lié ET aucune requête en cours
        boolean revokeEnabled = isLinked  && !isWorking;

        if (fireRevokeButton != null) {
            fireRevokeButton.setEnabled(revokeEnabled);
            fireRevokeButton.setAlpha(revokeEnabled ? 1f : 0.5f);

            if (!revokeEnabled && fireRevokeButton.hasFocus()) {
                fireRevokeButton.clearFocus();
            }
        }

        // 4) Reveal runner : relancé si déjà planifié et plus rien en cours
        if (!isLoading && !isWorking && revealScheduled) {
            if (fireRedeemLayout != null) {
                fireRedeemLayout.removeCallbacks(revealRedeemRunnable);
                fireRedeemLayout.post(revealRedeemRunnable);
            }
        }
    }

}
