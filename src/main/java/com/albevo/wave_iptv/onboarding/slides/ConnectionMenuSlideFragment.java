/*
 * Builds the onboarding slide where a user chooses how to connect a playlist: QR pairing through
 * Firebase, a typed playlist URL, server credentials in the Xtream container, or a cloud sync
 * code. onCreateView inflates the layout and setupViews wires it, initialises Firebase, selects
 * the QR method and generates a QR code for a pushed database key. startListening then watches
 * that key's node with a value listener and arms a 15 minute timeout on the main handler. The
 * select methods swap which input container is shown and restyle the three method cards through
 * styleMethodCard. Listener, observer and callback objects built with this share the fragment's
 * public fields, and onDestroy detaches the listener and deletes the key's node.
 */
package com.albevo.wave_iptv.onboarding.slides;

import androidx.appcompat.app.AlertDialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.myapp.wave.R;
import com.renvavo.w.a.v.e.RTXSpinner;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.albevo.wave_iptv.viewmodels.CloudSyncViewModel;

import app.ui.CallbackDispatcher;
import app.ui.HideKeyboardRunnable;
import app.ui.KeyConsumeListener;

import app.iptv.util.DeviceIdentityProvider;
import app.iptv.util.UrlUtils;
import app.iptv.util.ObjectHolder;
import app.iptv.util.ConfigHolder;
import app.iptv.util.DialogButtonClickListener;


import viewmodel.GeneratePairingState;
import viewmodel.ConfirmPairingState;

import java.util.Map;


import app.onboarding.OnboardingAnalytics;

import onboarding.listeners.FadeOutEndAction;
import onboarding.listeners.CloudSyncObserver;
import onboarding.listeners.ConnectionMenuClickListener;
import onboarding.listeners.ConnectionMenuFocusListener;
import onboarding.listeners.ConnectionKeyListener;
import onboarding.listeners.ConnectionMenuBackCallback;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.WriterException;

/**
 * Fields are public so the listener, observer and callback objects constructed with this can read
 * and change the fragment's views and pairing state.
 */
public class ConnectionMenuSlideFragment extends Fragment {

    private static final String TAG = "ConnectionMenuSlideFragment";
    /**
     * Prefix of the text encoded in the QR code; generateAndDisplayQr appends ?id= and the pushed
     * key to it.
     */
    private static final String FIREBASE_URL = "https://pairing.example/";

    // Views
    public CardView qrMethodCard;
    public CardView idMethodCard;
    public CardView urlMethodCard;

    /**
     * The select methods and showCloudSyncSection hide all of these containers except the one that
     * belongs to the chosen method.
     */
    public LinearLayout qrCodeView;
    public LinearLayout urlInputView;
    public LinearLayout xtreamInputView;
    public LinearLayout cloudSyncView;

    public View cloudAuthContainer;
    public View cloudContentContainer;
    public Button cloudGoogleSignInButton;
    public TextView cloudAuthError;
    public ProgressBar cloudAuthProgress;

    public TextInputEditText cloudCodeInput;
    public Button cloudValidateButton;
    public Button cloudSyncImportButton;
    public Button restoreBackupButton;
    public TextView cloudSyncStatus;
    public ProgressBar cloudSyncProgress;

    /**
     * Taken from the activity-scoped ViewModelProvider in initCloudSyncSection, so the instance is
     * shared with other fragments of the same activity.
     */
    public CloudSyncViewModel cloudSyncViewModel;
    /**
     * Resolved once in initCloudSyncSection from the application context; it stays null if that
     * section fails or the layout has no cloud sync view.
     */
    public ObjectHolder deviceIdentity;

    public ImageView qrCodeImage;
    public TextView qrStatusText;
    public TextInputEditText urlInput;
    public TextInputEditText serverInput;
    public TextInputEditText usernameInput;
    public TextInputEditText passwordInput;
    public TextInputEditText urlEpgInput;
    public TextInputEditText xtreamEpgInput;

    public TextInputLayout passwordInputLayout;
    /**
     * Found under passwordInputLayout in setupViews and made focusable so a remote can reach the
     * password toggle.
     */
    public View endIconView;

    public Button urlLoadButton;
    public Button xtreamLoadButton;

    // Firebase
    public DatabaseReference mDatabase;
    /**
     * Key made by push() under the m3uLinks node; null until the first QR generation, then kept so
     * later calls encode the same node.
     */
    public String uniqueId;
    /**
     * Value listener for the node of uniqueId; startListening creates it when null and
     * stopListening drops it back to null.
     */
    public ConfigHolder m3uListener;
    /**
     * Records whether m3uListener is registered, so it is removed before being added again and is
     * not registered twice on the same node.
     */
    public boolean isListenerAttached = false;
    /**
     * Bound to the main looper so the posted timeout runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Timeout runnable posted by startListening; kept so a later posting or stopListening can
     * cancel it.
     */
    public FadeOutEndAction pendingTimeout;

    /**
     * Cleared in onDetach, which is why generateAndDisplayQr checks it for null and isAdded before
     * showing a toast.
     */
    public AppIntroActivity onboardingActivity;
    public OnboardingAnalytics onboardingAnalytics;
    public int currentQrStep = 0; // 0=ready/not started, 1=generating

    /**
     * The activity result launcher is registered in the constructor because
     * registerForActivityResult has to be called before the fragment reaches its created state.
     */
    public ConnectionMenuSlideFragment() {
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (androidx.activity.result.ActivityResultCallback) new CallbackDispatcher(this, 8));
    }

    /**
     * Walks two levels up because a Material TextInputEditText sits in an inner frame of its
     * TextInputLayout; if the grandparent is not a TextInputLayout, nothing is changed.
     */
    public static void setFieldError(TextInputEditText view, String error) {
        if (view != null && view.getParent() != null && view.getParent().getParent() != null) {
            ViewGroup parent = (ViewGroup) view.getParent().getParent();
            if (parent instanceof TextInputLayout) {
                TextInputLayout layout = (TextInputLayout) parent;
                layout.setError(error);
                layout.setErrorEnabled(true);
            }
        }
    }

    /**
     * Puts the card at zero alpha, 50 px lower and 90% size, then animates it back over 500 ms
     * after startDelay; animateIn passes 600, 800 and 1000 ms so the cards appear one after
     * another.
     */
    public static void animateCardIn(CardView card, long startDelay) {
        card.setAlpha(0f);
        card.setTranslationY(50f);
        card.setScaleX(0.9f);
        card.setScaleY(0.9f);
        card.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f).setDuration(500L).setStartDelay(startDelay).start();
    }

    // Consumes the key; hides the keyboard when the key is released
    public static boolean hideKeyboardOnKeyUp(View view, KeyEvent event) {
        // Consuming ACTION_DOWN as well keeps the down event from reaching default handling such
        // as focus moves; actions other than down and up fall through with false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            hideKeyboard(view);
            return true;
        }
        return false;
    }

    // Back, Escape or gamepad B
    public static boolean isBackKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE
                || keyCode == KeyEvent.KEYCODE_BUTTON_B;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext is non-null here because onCreate runs after the fragment is attached;
        // storing the application context keeps the static field from holding the activity.
        onboardingAnalytics = new OnboardingAnalytics(getContext());

        Context context = getContext();
        UrlUtils.appContext = context.getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView called - starting fragment creation");

        // Any failure is logged and then rethrown, so a missing view still fails the fragment
        // creation but leaves a log entry first.
        try {
            View view = inflater.inflate(R.layout.fragment_connection_menu_slide, container, false);
            Log.d(TAG, "Layout inflated successfully");

            // setupViews must run before setupClickListeners, which uses the card and button
            // fields it assigns.
            setupViews(view);
            Log.d(TAG, "Views setup completed");

            setupClickListeners();
            Log.d(TAG, "Click listeners setup completed");

            return view;
        } catch (Exception e) {
            Log.e(TAG, "Error creating fragment view", e);
            throw e;
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered against the view lifecycle owner, so the back callback is removed when the
        // view is destroyed and a fresh one is added when the view is recreated.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new ConnectionMenuBackCallback(this));

        TextView titleText = view.findViewById(R.id.connection_menu_title);
        TextView subtitleText = view.findViewById(R.id.connection_menu_subtitle);
        if (titleText != null) {
            titleText.setTranslationY(30f);
        }
        if (subtitleText != null) {
            subtitleText.setTranslationY(30f);
        }

        // Runs after setupViews, whose lookups of cloudSyncView and the cloud widgets this method
        // depends on.
        initCloudSyncSection();
    }

    /**
     * Finds every view into the public fields, hides the ID, QR and URL cards and the server text
     * field, fills the card texts, sets listeners and focusability, then selects the QR method,
     * generates the QR code and starts the entry animation. Most lookups are used without null
     * checks, so the layout has to contain those ids.
     */
    public final void setupViews(View view) {
        Log.d(TAG, "setupViews started");

        // Find views with logging
        TextView titleText = view.findViewById(R.id.connection_menu_title);
        TextView subtitleText = view.findViewById(R.id.connection_menu_subtitle);
        cloudSyncImportButton = view.findViewById(R.id.btn_cloud_sync_import);
        restoreBackupButton = view.findViewById(R.id.btn_restore_backup);
        Log.d(TAG, "Title and subtitle found");

        qrMethodCard = view.findViewById(R.id.qr_method_card);
        // Hide ID code card
        View idCard = view.findViewById(R.id.id_method_card);
        idCard.setVisibility(View.GONE);
        idMethodCard = (CardView) idCard;
        urlMethodCard = view.findViewById(R.id.url_method_card);
        // Hide QR code and URL cards
        qrMethodCard.setVisibility(View.GONE);
        urlMethodCard.setVisibility(View.GONE);
        Log.d(TAG, "Cards found");

        qrCodeImage = view.findViewById(R.id.qr_code_image);
        TextView qrInstructions = view.findViewById(R.id.qr_instructions);
        qrStatusText = view.findViewById(R.id.qr_status_text);
        Log.d(TAG, "QR elements found");

        qrCodeView = view.findViewById(R.id.qr_code_view);
        urlInputView = view.findViewById(R.id.url_input_view);
        xtreamInputView = view.findViewById(R.id.xtream_input_view);
        cloudSyncView = view.findViewById(R.id.cloud_sync_view);
        cloudAuthContainer = view.findViewById(R.id.cloud_auth_container);
        cloudContentContainer = view.findViewById(R.id.cloud_content_container);
        cloudAuthError = view.findViewById(R.id.tv_cloud_auth_error);
        cloudAuthProgress = view.findViewById(R.id.progress_cloud_auth);
        cloudGoogleSignInButton = view.findViewById(R.id.btn_cloud_google_sign_in);
        cloudCodeInput = view.findViewById(R.id.cloud_code_input);
        cloudValidateButton = view.findViewById(R.id.btn_cloud_validate);
        cloudSyncProgress = view.findViewById(R.id.progress_cloud_sync);
        cloudSyncStatus = view.findViewById(R.id.tv_cloud_sync_status);
        Log.d(TAG, "Container views found");

        urlInput = view.findViewById(R.id.url_input);
        urlEpgInput = view.findViewById(R.id.url_epg_input);

        // Server field stays hidden
        serverInput = view.findViewById(R.id.server_input);
        serverInput.setVisibility(View.GONE);

        // Server selector
        RTXSpinner serverInputRtx = view.findViewById(R.id.server_input_rtx);
        // Server choices come from the spinner's loadFromApi call, while serverInput stays in the
        // layout hidden and still receives a key listener and error clearing.
        serverInputRtx.loadFromApi();

        usernameInput = view.findViewById(R.id.username_input);
        passwordInput = view.findViewById(R.id.password_input);
        xtreamEpgInput = view.findViewById(R.id.xtream_epg_input);

        // Keep a reference to the password TextInputLayout
        passwordInputLayout = view.findViewById(R.id.password_input_layout);
        Log.d(TAG, "Input fields found");

        urlLoadButton = view.findViewById(R.id.url_load_button);
        xtreamLoadButton = view.findViewById(R.id.xtream_load_button);
        Log.d(TAG, "Load buttons found");

        // Set text
        titleText.setText(R.string.onboarding_connection_menu_title);
        subtitleText.setText(R.string.onboarding_connection_menu_subtitle);
        // The import button is hidden here, yet setupClickListeners still gives it a click
        // listener when it exists.
        if (cloudSyncImportButton != null) {
            cloudSyncImportButton.setVisibility(View.GONE);
        }

        // QR Method
        TextView qrTitle = qrMethodCard.findViewById(R.id.method_title);
        TextView qrDesc = qrMethodCard.findViewById(R.id.method_description);
        TextView qrRecommended = qrMethodCard.findViewById(R.id.method_recommended);
        qrTitle.setText(R.string.onboarding_qr_method_title);
        qrDesc.setText(R.string.onboarding_qr_method_desc);
        qrRecommended.setVisibility(View.GONE);

        // ID Method
        TextView idTitle = idMethodCard.findViewById(R.id.id_method_title);
        TextView idDesc = idMethodCard.findViewById(R.id.id_method_description);
        TextView idRecommended = idMethodCard.findViewById(R.id.id_method_recommended);
        idTitle.setText(R.string.onboarding_id_method_title);
        idDesc.setText(R.string.onboarding_id_method_desc);
        idRecommended.setVisibility(View.GONE);

        // URL Method
        TextView urlTitle = urlMethodCard.findViewById(R.id.url_method_title);
        TextView urlDesc = urlMethodCard.findViewById(R.id.url_method_description);
        TextView urlRecommended = urlMethodCard.findViewById(R.id.url_method_recommended);
        urlTitle.setText(R.string.onboarding_url_method_title);
        urlDesc.setText(R.string.onboarding_url_method_desc);
        urlRecommended.setVisibility(View.GONE);

        // Initialise Firebase before attaching the callbacks
        initializeFirebase();

        // Firebase is initialised before these listeners and before generateAndDisplayQr, so
        // mDatabase is usually ready; generateAndDisplayQr tries once more if it is still null.
        urlLoadButton.setOnClickListener(new ConnectionMenuClickListener(this, 7));

        xtreamLoadButton.setOnClickListener(new ConnectionMenuClickListener(this, 8));

        // Make the password visibility toggle focusable for remote navigation
        if (passwordInputLayout != null) {
            // text_input_end_icon is the Material id of the layout's end icon, here the password
            // visibility toggle, which is not focusable for D-pad navigation by default.
            endIconView = passwordInputLayout.findViewById(R.id.text_input_end_icon);
            if (endIconView != null) {
                endIconView.setFocusable(true);
                endIconView.setFocusableInTouchMode(true);

                endIconView.setOnKeyListener(new ConnectionKeyListener(this, 9));
            }
        }

        qrMethodCard.setFocusable(true);
        qrMethodCard.setFocusableInTouchMode(true);

        idMethodCard.setFocusable(true);
        idMethodCard.setFocusableInTouchMode(true);

        urlMethodCard.setFocusable(true);
        urlMethodCard.setFocusableInTouchMode(true);

        // Each field gets its own ConnectionKeyListener index; the QR card gets no key listener
        // here.
        idMethodCard.setOnKeyListener(new ConnectionKeyListener(this, 0));
        urlMethodCard.setOnKeyListener(new ConnectionKeyListener(this, 2));

        xtreamLoadButton.setOnKeyListener(new KeyConsumeListener(3));

        urlLoadButton.setOnKeyListener(new ConnectionKeyListener(this, 1));

        serverInput.setOnKeyListener(new ConnectionKeyListener(this, 3));

        usernameInput.setOnKeyListener(new ConnectionKeyListener(this, 4));

        passwordInput.setOnKeyListener(new ConnectionKeyListener(this, 5));

        if (xtreamEpgInput != null) {
            xtreamEpgInput.setOnKeyListener(new ConnectionKeyListener(this, 6));
        }

        urlInput.setOnKeyListener(new ConnectionKeyListener(this, 7));

        if (urlEpgInput != null) {
            urlEpgInput.setOnKeyListener(new ConnectionKeyListener(this, 8));
        }

        // Set initial focus to QR card
        qrMethodCard.requestFocus();

        // The QR method is the initial choice: its card gets the selected style and the Xtream
        // input container is shown.
        selectQrMethod();

        // Start QR code generation
        generateAndDisplayQr();

        animateIn(titleText, subtitleText, qrMethodCard, idMethodCard, urlMethodCard);
    }

    /**
     * Must run after setupViews has assigned the cards; the import and restore buttons may be
     * absent from the layout and are only wired when found.
     */
    public final void setupClickListeners() {
        // Focus listeners for TV navigation
        qrMethodCard.setOnFocusChangeListener(new ConnectionMenuFocusListener(this, 0));

        idMethodCard.setOnFocusChangeListener(new ConnectionMenuFocusListener(this, 1));

        urlMethodCard.setOnFocusChangeListener(new ConnectionMenuFocusListener(this, 2));

        // Click listeners
        qrMethodCard.setOnClickListener(new ConnectionMenuClickListener(this, 2));

        idMethodCard.setOnClickListener(new ConnectionMenuClickListener(this, 3));

        urlMethodCard.setOnClickListener(new ConnectionMenuClickListener(this, 4));

        if (cloudSyncImportButton != null) {
            cloudSyncImportButton.setOnClickListener(new ConnectionMenuClickListener(this, 5));
        }

        if (restoreBackupButton != null) {
            restoreBackupButton.setOnClickListener(new ConnectionMenuClickListener(this, 6));
        }
    }

    /**
     * Hides the URL, QR and cloud containers, then shows the Xtream input view and marks the QR
     * card as selected. Both the URL and QR views are set GONE just before their visibility is
     * checked, so execution reaches showXtreamInputView.
     */
    public final void selectQrMethod() {
        // Hide the other containers instantly
        urlInputView.setVisibility(View.GONE);
        qrCodeView.setVisibility(View.GONE);
        if (cloudSyncView != null) {
            cloudSyncView.setVisibility(View.GONE);
        }

        if (urlInputView.getVisibility() == View.VISIBLE) {
            urlInputView.animate()
                  .alpha(0f)
                  .setDuration(200)
                  .withEndAction(new FadeOutEndAction(this, 0))
                  .start();
        } else if (qrCodeView.getVisibility() == View.VISIBLE) {
            qrCodeView.animate()
                  .alpha(0f)
                  .setDuration(200)
                  .withEndAction(new FadeOutEndAction(this, 1))
                  .start();
        } else {
            showXtreamInputView();
        }

        // Update card styling
        styleMethodCard(qrMethodCard, false, true);
        styleMethodCard(idMethodCard, false, false);
        styleMethodCard(urlMethodCard, false, false);
    }

    public final void showXtreamInputView() {
        // Alpha goes to zero right after the view becomes visible, so it fades in over 300 ms
        // instead of appearing at full opacity.
        xtreamInputView.setVisibility(View.VISIBLE);
        xtreamInputView.setAlpha(0f);
        xtreamInputView.animate().alpha(1f).setDuration(300).start();
    }

    /**
     * Hides the Xtream, URL and cloud containers and marks the ID card as selected; anything shown
     * next comes from the fade-out end action.
     */
    public final void selectIdMethod() {
        // Hide other containers instantly, fade out the Xtream view
        xtreamInputView.setVisibility(View.GONE);
        urlInputView.setVisibility(View.GONE);
        if (cloudSyncView != null) {
            cloudSyncView.setVisibility(View.GONE);
        }

        // The end action runs once this 200 ms alpha animation finishes.
        xtreamInputView.animate()
              .alpha(0f)
              .setDuration(200)
              .withEndAction(new FadeOutEndAction(this, 3))
              .start();

        // Update card styling
        styleMethodCard(qrMethodCard, false, false);
        styleMethodCard(idMethodCard, false, true);
        styleMethodCard(urlMethodCard, false, false);
    }

    /**
     * Hides the Xtream, QR and cloud containers and marks the URL card as selected; the fade-out
     * end action decides what is shown next.
     */
    public final void selectUrlMethod() {
        // Hide other containers instantly, fade out the Xtream view
        xtreamInputView.setVisibility(View.GONE);
        qrCodeView.setVisibility(View.GONE);
        if (cloudSyncView != null) {
            cloudSyncView.setVisibility(View.GONE);
        }

        xtreamInputView.animate()
              .alpha(0f)
              .setDuration(200)
              .withEndAction(new FadeOutEndAction(this, 4))
              .start();

        // Update card styling
        styleMethodCard(qrMethodCard, false, false);
        styleMethodCard(idMethodCard, false, false);
        styleMethodCard(urlMethodCard, false, true);
    }

    /**
     * Marks the QR step as generating, makes sure a database reference exists, gets or reuses the
     * pairing key, renders the QR bitmap and starts listening on the key's node. If Firebase still
     * cannot be reached, the image is cleared and hidden, the status shows an error and, while the
     * fragment is attached, a toast is shown.
     */
    private void generateAndDisplayQr() {
        Log.d(TAG, "========== GENERATE QR CODE METHOD CALLED ==========");
        currentQrStep = 1; // Generating QR Code
        if (onboardingAnalytics != null) {
            onboardingAnalytics.logConnectionMethodSelected("qr");
        }

        if (qrStatusText != null) {
            qrStatusText.setText(R.string.qr_status_generating);
        }

        if (mDatabase == null) {
            initializeFirebase();
            if (mDatabase == null) {
                Log.w(TAG, "[QR CODE] Firebase database reference unavailable; aborting generation");
                if (qrStatusText != null) {
                    qrStatusText.setText(R.string.qr_status_error);
                }
                if (qrCodeImage != null) {
                    qrCodeImage.setImageDrawable(null);
                    qrCodeImage.setVisibility(View.INVISIBLE);
                }
                if (onboardingActivity != null && isAdded()) {
                    String message = getString(
                        R.string.toast_erreur_de_connexion_a_la_base_de_donnees,
                        getString(R.string.qr_status_error));
                    onboardingActivity.showToast(message);
                }
                return;
            }
        }

        // A key is pushed only on the first call; later calls keep uniqueId, so every QR shown
        // points at the same node.
        if (uniqueId == null) {
            // Clean previous if exists
            if (uniqueId != null && m3uListener != null) {
                mDatabase.child(uniqueId).removeEventListener(m3uListener);
            }

            // push().getKey() creates a unique, time-ordered key on the device; nothing is written
            // to the database at this step.
            uniqueId = mDatabase.push().getKey();
        }

        // With a pushed key K, the encoded text is FIREBASE_URL followed by ?id=K.
        String qrContent = FIREBASE_URL + "?id=" + uniqueId;
        try {
            // 600 by 600 is the requested size; ZXing may return a larger matrix when the code
            // needs more room, so the bitmap takes its size from the matrix.
            BitMatrix bitMatrix = new QRCodeWriter().encode(qrContent, BarcodeFormat.QR_CODE, 600, 600);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 stores two bytes per pixel, so a 600 by 600 bitmap takes 720,000 bytes, half
            // of ARGB_8888, which is enough for black and white.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    // Each module is copied pixel by pixel, which is 360,000 setPixel calls for a
                    // 600 by 600 matrix.
                    bmp.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }

            if (qrCodeImage != null) {
                qrCodeImage.setImageBitmap(bmp);
                qrCodeImage.setVisibility(View.VISIBLE);
            }
            if (qrStatusText != null) {
                qrStatusText.setText(R.string.qr_status_ready);
            }

            // Listens for the generated ID
            if (uniqueId != null) {
                startListening();
            }
            if (onboardingAnalytics != null) {
                onboardingAnalytics.logQrCodeGenerated(true);
            }

        } catch (WriterException e) {
            // Only WriterException is caught; the status shows an error and the image keeps
            // whatever it showed before.
            Log.e(TAG, "Error generating QR Code", e);
            if (qrStatusText != null) {
                qrStatusText.setText(R.string.qr_status_error);
            }
        }
    }

    /**
     * Staggers the entry: title at 200 ms, subtitle at 400 ms, then the cards at 600, 800 and 1000
     * ms, each starting 200 ms after the previous element.
     */
    private void animateIn(TextView titleText, TextView subtitleText, CardView qrCard,
                           CardView idCard, CardView urlCard) {
        titleText.setAlpha(0f);
        titleText.setTranslationY(30f);
        titleText.animate().alpha(1f).translationY(0f).setDuration(400L).setStartDelay(200L).start();

        subtitleText.setAlpha(0f);
        subtitleText.setTranslationY(30f);
        subtitleText.animate().alpha(1f).translationY(0f).setDuration(400L).setStartDelay(400L).start();

        animateCardIn(qrCard, 600L);
        animateCardIn(idCard, 800L);
        animateCardIn(urlCard, 1000L);
    }

    /**
     * Leaves mDatabase unchanged, so null on a first call, when offline or when setup throws;
     * callers check it afterwards.
     */
    public final void initializeFirebase() {
        try {
            if (!isNetworkAvailable()) {
                return;
            }
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            try {
                // Firebase throws if persistence is set after the database instance is already in
                // use, which is the case from the second call on, so that exception is ignored.
                database.setPersistenceEnabled(true);
            } catch (Exception ignored) {
            }
            database.goOnline();
            // All pairing nodes live under m3uLinks, each one keyed by a pushed uniqueId.
            mDatabase = database.getReference().child("m3uLinks");
        } catch (Exception e) {
            Log.e(TAG, "Error setting up Firebase", e);
        }
    }

    /**
     * Returns false only when a ConnectivityManager exists and reports no connected active
     * network; if the manager is missing or the check throws, it returns true and Firebase setup
     * is attempted anyway.
     */
    public final boolean isNetworkAvailable() {
        try {
            // requireContext throws when the fragment is detached; the catch below then makes the
            // method return true.
            ConnectivityManager connectivityManager =
                (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                return activeNetworkInfo != null && activeNetworkInfo.isConnected();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking network availability", e);
        }
        return true;
    }

    /**
     * Creates the listener if needed, attaches it to the key's node when online, and re-arms the
     * timeout on every call, even when the attach was skipped.
     */
    public final void startListening() {
        // Initialize listener if needed
        if (m3uListener == null) {
            m3uListener = new ConfigHolder(this, 25);
        }

        // Check network availability before attaching Firebase listener
        if (uniqueId != null && mDatabase != null && isNetworkAvailable()) {
            try {
                // Clean previous listener if exists
                if (isListenerAttached) {
                    mDatabase.child(uniqueId).removeEventListener(m3uListener);
                    isListenerAttached = false;
                }

                // Attach new listener
                mDatabase.child(uniqueId).addValueEventListener(m3uListener);
                isListenerAttached = true;
            } catch (Exception e) {
                Log.e(TAG, "Error attaching Firebase listener", e);
            }
        }

        // Set up timeout handler
        if (pendingTimeout != null) {
            mainHandler.removeCallbacks(pendingTimeout);
        }
        // Each call replaces the pending timeout, so the 900,000 ms, that is 15 × 60 × 1000, count
        // from the latest call.
        pendingTimeout = new FadeOutEndAction(this, 2);
        mainHandler.postDelayed(pendingTimeout, 900000); // 15 minutes timeout
    }

    /**
     * Detaches only when the listener, key, reference and attached flag are all set, and then
     * discards the listener so startListening builds a new one; the timeout is cancelled whenever
     * one is pending.
     */
    public final void stopListening() {
        if (m3uListener != null && uniqueId != null && isListenerAttached && mDatabase != null) {
            mDatabase.child(uniqueId).removeEventListener(m3uListener);
            isListenerAttached = false;
            m3uListener = null;
        }

        if (pendingTimeout != null) {
            mainHandler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
    }

    /**
     * Starts an asynchronous delete of the key's node, then stops listening; uniqueId itself is
     * left set.
     */
    public final void removeUniqueIdEntry() {
        if (uniqueId != null && mDatabase != null) {
            mDatabase.child(uniqueId).removeValue()
                .addOnSuccessListener(new com.google.firebase.perf.transport.a_2(16))
                .addOnFailureListener(new com.google.firebase.perf.transport.a_2(17));
        }

        stopListening();
    }

    // ===== Helper methods =====

    public final float dp(int value) { return value * getResources().getDisplayMetrics().density; }

    /**
     * Picks one of three styles, with isRecommended taking precedence over isSelected: a focus
     * drawable with 16 dp elevation, a selected accent card at 40% alpha with 8 dp, or a normal
     * card at full alpha with 4 dp. Every branch resets scale to 1 and radius to 12 dp; for
     * example on a density 2.0 screen the radius is 24 px.
     */
    public final void styleMethodCard(CardView card, boolean isRecommended, boolean isSelected) {

        if (isRecommended) {
            // Focused styling, no scale
            card.setCardBackgroundColor(getResources().getColor(android.R.color.transparent));
            card.setBackgroundResource(R.drawable.card_focus_background);
            card.setAlpha(1.0f);
            card.setCardElevation(dp(16));
            card.setRadius(dp(12));

            card.setScaleX(1.0f);
            card.setScaleY(1.0f);
            card.setSelected(false);
            card.setFocusable(true);

        } else if (isSelected) {
            // Selected styling (active/selected card) - 40% opacity, no scale
            card.setCardBackgroundColor(getResources().getColor(R.color.colorAccent));
            // Clearing the background removes any focus drawable a previous recommended style left
            // on this card.
            card.setBackground(null);
            card.setAlpha(0.4F);
            card.setCardElevation(dp(8));
            card.setRadius(dp(12));

            card.setScaleX(1.0f);
            card.setScaleY(1.0f);
            card.setSelected(true);
        } else {
            // Normal card styling (100% opacity, no scale)
            card.setCardBackgroundColor(getResources().getColor(R.color.text_disabled));
            card.setBackground(null);
            card.setAlpha(1.0f);
            card.setCardElevation(dp(4));
            card.setRadius(dp(12));

            card.setScaleX(1.0f);
            card.setScaleY(1.0f);
            card.setSelected(false);
        }
    }

    /**
     * Asks InputMethodManager to hide the keyboard for the view's window and also posts a
     * HideKeyboardRunnable to the view's message queue; the result is what hideSoftInputFromWindow
     * reported, or false when no manager or context is available.
     */
    public static boolean hideKeyboard(View view) {
        if (view == null) return false;
        Context context = view.getContext();
        if (context == null) return false;

        InputMethodManager imm =
            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            boolean hidden = imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.post(new HideKeyboardRunnable(view, 4));
            return hidden;
        }
        view.post(new HideKeyboardRunnable(view, 4));
        return false;
    }

    public final void showError(String message) {
        // Returns without a dialog when the fragment has no context; the dialog shown can be
        // closed with its button or by cancelling.
        if (getContext() == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.text_erreur);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btn_ok, new DialogButtonClickListener(3)).setCancelable(true).show();
    }

    /**
     * Reuses the existing key instead of pushing a new one, so the QR image already on screen
     * still points at the same node. It resets the QR status, clears field errors, deletes the
     * node's old data, then re-attaches the listener and restarts the timeout through
     * startListening.
     */
    public final void reactivateQrListener() {
        Log.d(TAG, "========== REACTIVATE QR CODE LISTENER ==========");

        if (uniqueId == null) {
            Log.w(TAG, "No uniqueId available, cannot reactivate listener");
            return;
        }

        Log.d(TAG, "Reactivating listener for existing uniqueId: " + uniqueId);

        // Reset the QR state
        currentQrStep = 0;
        if (qrStatusText != null) {
            qrStatusText.setText(R.string.qr_status_ready);
        }
        if (qrCodeImage != null) {
            qrCodeImage.setVisibility(View.VISIBLE);
        }

        // Clear validation errors
        resetFieldErrors();

        // Clear the old Firebase data
        if (mDatabase != null && uniqueId != null) {
            mDatabase.child(uniqueId).removeValue()
                .addOnSuccessListener(new com.google.firebase.perf.transport.a_2(18))
                .addOnFailureListener(new com.google.firebase.perf.transport.a_2(19));
        }

        // Reactivate the listener
        if (mDatabase != null) {
            try {
                // Remove existing listener if any
                if (isListenerAttached && m3uListener != null) {
                    mDatabase.child(uniqueId).removeEventListener(m3uListener);
                    isListenerAttached = false;
                }

                // Reattach listener
                startListening();
                Log.d(TAG, "Listener reactivated successfully on uniqueId: " + uniqueId);
            } catch (Exception e) {
                Log.e(TAG, "Error reactivating Firebase listener", e);
            }
        }
    }

    /**
     * Clears the error on each input field that exists; a failure while doing so is logged rather
     * than thrown.
     */
    public final void resetFieldErrors() {
        // Clear all error states
        Log.d(TAG, "Resetting error states for input fields");

        try {
            // server_input
            if (serverInput != null) {
                TextInputEditText serverField = serverInput;
                clearFieldError(serverField);
            }

            // username_input
            if (usernameInput != null) {
                TextInputEditText usernameField = usernameInput;
                clearFieldError(usernameField);
            }

            // password_input
            if (passwordInput != null) {
                TextInputEditText passwordField = passwordInput;
                clearFieldError(passwordField);
            }

            // url_input
            if (urlInput != null) {
                TextInputEditText urlField = urlInput;
                clearFieldError(urlField);
            }

            // url_epg_input
            if (urlEpgInput != null) {
                TextInputEditText urlEpgField = urlEpgInput;
                clearFieldError(urlEpgField);
            }

            // xtream_epg_input
            if (xtreamEpgInput != null) {
                TextInputEditText xtreamEpgField = xtreamEpgInput;
                clearFieldError(xtreamEpgField);
            }

            Log.d(TAG, "Error states reset successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error resetting field error states", e);
        }
    }

    /**
     * Counterpart of setFieldError: removes the error text and disables the error, which also
     * drops the space the error line took.
     */
    public static void clearFieldError(TextInputEditText view) {
        if (view != null && view.getParent() != null && view.getParent().getParent() != null) {
            ViewGroup parent = (ViewGroup) view.getParent().getParent();
            if (parent instanceof TextInputLayout) {
                TextInputLayout layout = (TextInputLayout) parent;
                layout.setError(null);
                layout.setErrorEnabled(false);
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Clean up Firebase and remove the uniqueId
        stopListening();

        removeUniqueIdEntry();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Dropping the activity reference after detach makes the toast path in
        // generateAndDisplayQr skip its toast.
        onboardingActivity = null;
    }

    // ===== Cloud Sync methods =====

    /**
     * Initialize cloud sync section: device identity and state observers.
     */
    private void initCloudSyncSection() {
        // Returns early when the layout has no cloud sync view; a failure while resolving the
        // identity or the view model is logged and leaves the section only partly set up.
        if (cloudSyncView == null) return;
        try {
            deviceIdentity = DeviceIdentityProvider.getInstance(requireContext().getApplicationContext())
                    .resolveDeviceId();

            cloudSyncViewModel = new ViewModelProvider(requireActivity()).get(CloudSyncViewModel.class);

            // Observers are bound to the view lifecycle, so they stop when the view is destroyed
            // and a recreated view gets fresh ones instead of duplicates.
            cloudSyncViewModel.signInState.observe(getViewLifecycleOwner(), new CloudSyncObserver(this, 0));
            cloudSyncViewModel.restoreStatus.observe(getViewLifecycleOwner(), new CloudSyncObserver(this, 1));

            // Initial state
            if (cloudAuthContainer != null) cloudAuthContainer.setVisibility(View.GONE);
            // The content container is shown directly and the sign-in controls are hidden, so the
            // code field can be reached without signing in.
            if (cloudContentContainer != null) cloudContentContainer.setVisibility(View.VISIBLE);
            if (cloudGoogleSignInButton != null) cloudGoogleSignInButton.setVisibility(View.GONE);
            if (cloudAuthError != null) cloudAuthError.setVisibility(View.GONE);
            if (cloudAuthProgress != null) cloudAuthProgress.setVisibility(View.GONE);

            if (cloudValidateButton != null) {
                cloudValidateButton.setOnClickListener(new ConnectionMenuClickListener(this, 0));
            }

            if (cloudGoogleSignInButton != null) {
                cloudGoogleSignInButton.setOnClickListener(new ConnectionMenuClickListener(this, 1));
            }
        } catch (Exception e) {
            Log.w(TAG, "initCloudSyncSection failed", e);
        }
    }

    /**
     * Show the cloud sync section and hide other views.
     */
    public final void showCloudSyncSection() {
        // Unlike the select methods, the other three containers are hidden at once without a fade,
        // and none of the cards is marked as selected.
        if (cloudSyncView == null) return;

        xtreamInputView.setVisibility(View.GONE);
        urlInputView.setVisibility(View.GONE);
        qrCodeView.setVisibility(View.GONE);

        cloudSyncView.setVisibility(View.VISIBLE);
        cloudSyncView.setAlpha(0f);
        cloudSyncView.animate().alpha(1f).setDuration(300).start();

        // Styling of cards
        styleMethodCard(qrMethodCard, false, false);
        styleMethodCard(idMethodCard, false, false);
        styleMethodCard(urlMethodCard, false, false);

        // Reset state
        if (cloudSyncViewModel != null) {
            // postValue hands the value to the main thread later, so observers see these reset
            // states only after this method has returned.
            cloudSyncViewModel.syncStatus.postValue(new GeneratePairingState(1, null, null));
            cloudSyncViewModel.restoreStatus.postValue(new ConfirmPairingState(1, null, null));
        }
        if (cloudCodeInput != null) cloudCodeInput.setText(null);
        if (cloudSyncStatus != null) cloudSyncStatus.setText(R.string.cloud_sync_description);
        if (cloudSyncProgress != null) cloudSyncProgress.setVisibility(View.GONE);

        // Focus: if the content container is shown, focus the TV code field.
        if (cloudContentContainer != null
                && cloudContentContainer.getVisibility() == View.VISIBLE) {
            if (cloudCodeInput != null) {
                cloudCodeInput.requestFocus();
            }
        } else if (cloudGoogleSignInButton != null) {
            // The sign-in button receives focus only when the content container is missing or not
            // visible.
            cloudGoogleSignInButton.requestFocus();
        }
    }

    /**
     * Hides the progress bar, then shows the message; a non-empty message wins regardless of
     * success. For example, an empty message with success true shows the import success text, and
     * a null message with success false shows the generic error.
     */
    public final void setCloudSyncStatus(String message, boolean success) {
        if (cloudSyncProgress != null) {
            cloudSyncProgress.setVisibility(View.GONE);
        }
        if (cloudSyncStatus != null) {
            if (!TextUtils.isEmpty(message)) {
                cloudSyncStatus.setText(message);
            } else if (success) {
                cloudSyncStatus.setText(R.string.cloud_sync_import_success);
            } else {
                cloudSyncStatus.setText(R.string.cloud_sync_error_generic);
            }
        }
    }

    /**
     * Returns the device name, falling back to the model, then to a generic label.
     */
    public final String getDeviceName(Map<String, Object> data) {
        // Empty strings and non-String values are skipped; for example deviceName empty with model
        // TV-1 gives TV-1, while a numeric model gives the unknown label.
        if (data == null || data.isEmpty()) return getString(R.string.cloud_sync_device_unknown);
        Object deviceName = data.get("deviceName");
        if (deviceName instanceof String && !((String) deviceName).isEmpty()) {
            return (String) deviceName;
        }
        Object model = data.get("model");
        if (model instanceof String && !((String) model).isEmpty()) {
            return (String) model;
        }
        return getString(R.string.cloud_sync_device_unknown);
    }

    /** Firebase listener retries made after a retryable error (at most 3). */
    public int firebaseRetryCount = 0;
}
