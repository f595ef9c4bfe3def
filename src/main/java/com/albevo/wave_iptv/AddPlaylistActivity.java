package com.albevo.wave_iptv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.myapp.wave.R;
import com.albevo.wave_iptv.viewmodels.AddPlaylistViewModel;

import ui.SeriesStreamHandler;
import app.ui.AddPlaylistClickListener;
import ui.BatchSaveCallback;
import app.ui.AddPlaylistObserver;

public class AddPlaylistActivity extends BaseActivity {
public static final int REQUEST_CODE = 0;

    public TextInputEditText nameInput, serverUrlInput, m3uUrlInput;
    public TextInputLayout nameLayout, serverUrlLayout, m3uUrlLayout;

    public RadioGroup typeGroup;
    public RadioButton m3uRadio, idRadio;
    public Button saveButton, cancelButton;

    public AddPlaylistViewModel viewModel;
    public long newUserId = -1;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);

setContentView(R.layout.fragment_edit_playlist);

        // Récupérer l'ID de l'utilisateur créé (via l'Intent)
        if (getIntent() != null && getIntent().hasExtra("new_user_id")) {
            newUserId = getIntent().getLongExtra("new_user_id", -1);
} else {
            Log.d("AddPlaylistAct", "Activité lancée pour un utilisateur existant (via Gestion Playlists).");
        }

        viewModel = (AddPlaylistViewModel) new ViewModelProvider(this).get(AddPlaylistViewModel.class);

        // Injecter l'ID de l'utilisateur dans le ViewModel si prÉsent
        if (newUserId != -1) {
            viewModel.pendingPlaylistId = newUserId;
}

        nameLayout = findViewById(R.id.tilPlaylistName);
        nameInput = findViewById(R.id.etPlaylistName);
        typeGroup = findViewById(R.id.rgPlaylistType);
        m3uRadio = findViewById(R.id.rbM3uUrl);
        idRadio = findViewById(R.id.rbId);

        serverUrlLayout = findViewById(R.id.tilServerUrl);
        serverUrlInput = findViewById(R.id.etServerUrl);

        m3uUrlLayout = findViewById(R.id.tilM3uUrl);
        m3uUrlInput = findViewById(R.id.etM3uUrl);

        saveButton = findViewById(R.id.btnSave);
        cancelButton = findViewById(R.id.btnCancel);

        // Configuration de l'interface pour la crÉation unique
        findViewById(R.id.IdFields).setVisibility(View.GONE);
        m3uUrlLayout.setVisibility(View.VISIBLE);
        m3uUrlLayout.setHint(getString(R.string.text_url_epg_optionnel));

TextView titleTextView = findViewById(R.id.tvEditPlaylistTitle);
titleTextView.setText(getString(R.string.text_ajouter_une_playlist));
saveButton.setText(getString(R.string.btn_ajouter));

        // Configurer les listeners
        nameInput.addTextChangedListener(new BatchSaveCallback(this, 0));
        serverUrlInput.addTextChangedListener(new BatchSaveCallback(this, 1));
        m3uUrlInput.addTextChangedListener(new BatchSaveCallback(this, 2));

        typeGroup.setOnCheckedChangeListener(new SeriesStreamHandler(this, 0));

        saveButton.setOnClickListener(new AddPlaylistClickListener(this, 0));
        cancelButton.setOnClickListener(new AddPlaylistClickListener(this, 1));

        // IDs pour la navigation TV/DPad

        nameInput.setNextFocusDownId(R.id.rgPlaylistType);

        // Chaîne d'IDs pour Xtream
        typeGroup.setNextFocusDownId(R.id.etServerUrl);
        serverUrlInput.setNextFocusDownId(R.id.etUsername); // Utilise l'ID de View (layout)
        findViewById(R.id.etUsername).setNextFocusDownId(R.id.etPassword); // Utilise l'ID de View (layout)
        findViewById(R.id.etPassword).setNextFocusDownId(R.id.btnCancel);

        // Chaîne d'IDs pour M3U (pointe directement vers les boutons)
        m3uUrlInput.setNextFocusDownId(R.id.btnCancel);

        // Définir les IDs de navigation latÉrale et verticale pour les boutons
        cancelButton.setNextFocusUpId(R.id.etPassword); // Annuler pointe vers le champ du bas (Xtream/Password)
        cancelButton.setNextFocusRightId(R.id.btnSave); // Annuler pivote vers Ajouter

        saveButton.setNextFocusUpId(R.id.etPassword);  // Ajouter pointe vers le champ du bas (Xtream/Password)
        saveButton.setNextFocusLeftId(R.id.btnCancel);  // Ajouter pivote vers Annuler

        // Assurer la disponibilitÉ du focus sur ces éléments prioritaires pour le RadioGroup
// Le focus sur 'rgPlaylistType' est maintenu car il est le premier élément après nameInput
typeGroup.setFocusable(true);
m3uRadio.setFocusable(true);
idRadio.setFocusable(true);

        // Observers
        viewModel.saveStatus.observe(this, new AddPlaylistObserver(this, 0));

viewModel.validationStatus.observe(this, new AddPlaylistObserver(this, 1));

        viewModel.errorStatus.observe(this, new AddPlaylistObserver(this, 2));

        viewModel.importStatus.observe(this, new AddPlaylistObserver(this, 3));

        nameInput.requestFocus();
    }

    @Override
    public final void onBackPressed() {
        Log.d("AddPlaylistAct", "onBackPressed appelé. newUserId = " + newUserId);

// Résultat d'annulation si on revient en arrière via le bouton système
        Intent resultIntent = new Intent();
        resultIntent.putExtra("success", false);
        // Ajouter l'ID de l'utilisateur (même si non crÉÉ) pour annulation
        resultIntent.putExtra("userId", newUserId);

        setResult(Activity.RESULT_CANCELED, resultIntent);

        super.onBackPressed();
    }
}
