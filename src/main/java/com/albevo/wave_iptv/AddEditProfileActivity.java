package com.albevo.wave_iptv;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.myapp.wave.R;
import com.albevo.wave_iptv.viewmodels.AddEditProfileViewModel;

import androidx.activity.result.ActivityResultLauncher;

import app.callback.TaggedCallback;
import app.iptv.util.IptvUtils;
import ui.ListFactory;
import app.ui.ListSelectionAdapter;
import app.ui.ParseTargets;
import app.ui.ItemFocusAction;
import app.ui.EditorActionHandler;
import app.ui.TextChangeWatcher;
import ui.DialogButtonListener;

import adapters.AvatarSelectionListener;

import viewmodel.ProfileTask;

import java.util.ArrayList;

public class AddEditProfileActivity extends BaseActivity implements AvatarSelectionListener {
    public static final int REQUEST_CODE = 0;

    public TextView titleView;
    public TextInputLayout nameLayout;
    public TextInputEditText nameInput;
    public RecyclerView avatarList;
    public Button saveButton, cancelButton;

    public AddEditProfileViewModel viewModel;
    public ListSelectionAdapter avatarAdapter;

    // Lanceur de résultats pour la sélection d'avatar
    public ActivityResultLauncher<Intent> avatarPickerLauncher;

    // État et données
    public long userId = -1;
    public long originalUserId = -1;
    public boolean isEditingName = false;

    public boolean useLegacyInput = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_add_edit_profile);

        // Récupérer l'ID utilisateur depuis l'intent
        if (getIntent() != null && getIntent().hasExtra("user_id")) {
            userId = getIntent().getLongExtra("user_id", -1);
        }

        // Initialiser le ViewModel
        viewModel = (AddEditProfileViewModel) new ViewModelProvider(this).get(AddEditProfileViewModel.class);

        // Détection de l'appareil TV
        try {
            useLegacyInput = IptvUtils.isTvDevice(this);
        } catch (Exception ignored) {
            useLegacyInput = false;
        }

        // Initialisation des flags
        isEditingName = false;

        // Initialiser les composants de la vue

        titleView = findViewById(R.id.tvAddEditProfileTitle);

        nameLayout = findViewById(R.id.tilProfileName);
        nameInput = findViewById(R.id.etProfileName);
        avatarList = findViewById(R.id.rvAvatars);
        saveButton = findViewById(R.id.btnSaveProfile);
        cancelButton = findViewById(R.id.btnCancelProfile);

        // Configurer le RecyclerView pour la sélection d'avatar
        avatarAdapter = new ListSelectionAdapter(new ArrayList<>(), this);
        LinearLayoutManager avatarLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        avatarList.setLayoutManager(avatarLayoutManager);
        avatarList.setAdapter(avatarAdapter);
        avatarList.setHasFixedSize(true);

        // Définir les identifiants pour la navigation D-pad
        avatarList.setNextFocusUpId(R.id.etProfileName);
        avatarList.setNextFocusDownId(R.id.btnCancelProfile);

        // Configurer les listeners de mise à jour du nom
        nameInput.addTextChangedListener(new TextChangeWatcher(this, 0));

        // Configurer les boutons d'action
        saveButton.setOnClickListener(new ListFactory(this, 2));
        cancelButton.setOnClickListener(new ListFactory(this, 0));

        // Configurer la navigation TV
        cancelButton.setNextFocusUpId(R.id.rvAvatars);
        cancelButton.setNextFocusRightId(R.id.btnSaveProfile);

        saveButton.setNextFocusUpId(R.id.rvAvatars);
        saveButton.setNextFocusLeftId(R.id.btnCancelProfile);

        // Configurer le champ du nom
        if (nameInput != null) {

            nameInput.setFocusable(true);
            nameInput.setFocusableInTouchMode(true);

            nameInput.setOnFocusChangeListener(new ItemFocusAction(this, 0));

            nameInput.setOnClickListener(new ListFactory(this, 1));

            nameInput.setOnEditorActionListener(new EditorActionHandler(this, 0));

            nameInput.setOnKeyListener(new ParseTargets(this, 0));
        }

        // Initialiser le lanceur de résultats

        avatarPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new TaggedCallback(this, 24)
        );


        // Observer l'état de sauvegarde
        viewModel.isSaving.observe(this, new DialogButtonListener(this, 0));

        // Observer les mises à jour du nom du profil
        viewModel.profileName.observe(this, new DialogButtonListener(this, 1));

        // Observer les options d'avatar
        viewModel.avatarOptions.observe(this, new DialogButtonListener(this, 2));

        // Observer l'avatar choisi
        viewModel.avatarResId.observe(this, new DialogButtonListener(this, 3));

        // Observer les résultats de suppression
        viewModel.deleteStatus.observe(this, new DialogButtonListener(this, 4));
        // Observer les résultats de validation
        viewModel.validationStatus.observe(this, new DialogButtonListener(this, 5));
        // Observer les résultats de sauvegarde
        viewModel.saveStatus.observe(this, new DialogButtonListener(this, 6));
        // Observer les résultats de sauvegarde d'avatar
        viewModel.avatarStatus.observe(this, new DialogButtonListener(this, 7));

        // Charger les données uniquement si on a un userId valide
        if (userId != -1) {
            // Edition de profil
            viewModel.executor.execute(new ProfileTask(viewModel, userId, 0));
        } else {
            // Création d'un nouveau profil
            Log.d("AddEditProfileAct", "getString(R.string.log_mode_creation_de_profil)");
        }

        // Focus sur le champ du nom
        nameInput.requestFocus();

        // Ajustement du SoftInput sur TV
        if (nameInput != null && useLegacyInput) {
            // Retirer le flag FLAG_ALT_FOCUSABLE_IM
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // Afficher le clavier et décaler la fenêtre pour garder le champ visible
            getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    public final void clearNameFocus() {
        if (nameInput == null) return;

// Masquer le clavier correctement
hideKeyboard(nameInput, true);
}

    // Fonction utilitaire pour masquer le clavier
    public final void hideKeyboard(View view, boolean clearFocus) {
        if (view == null) return;

        InputMethodManager imm =
                (InputMethodManager) getSystemService(
                        android.content.Context.INPUT_METHOD_SERVICE
                );
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Réinitialiser le curseur de EditText
        if (view instanceof TextView) {
            ((TextView) view).setCursorVisible(false);
        }

        // Supprimer le focus s'il est bien présent
        if (clearFocus && view.isFocused()) {
            view.clearFocus();
        }

        // Réinitialiser l'état d'édition
        isEditingName = false;
    }

@Override
    public final void onAvatarSelected(int position) {
// Effectuer la sélection via le ViewModel
viewModel.avatarResId.setValue((Integer) avatarAdapter.items.get(position));
}

    @Override
    public final void onBackPressed() {
        // Gérer le retour en appuyant sur la touche Retour selon l'état
        if (isEditingName) {
            clearNameFocus();
            return;
        }

        // Fermer l'activité

        super.onBackPressed();
    }
}
