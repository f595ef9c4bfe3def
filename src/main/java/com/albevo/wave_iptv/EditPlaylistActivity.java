/*
 * Binds the form to EditPlaylistViewModel in both directions. Edits reach the view model through
 * the text watchers, and its LiveData values come back into the fields through showText, which
 * skips equal text so the two sides do not echo each other. The type radio group and selectedField
 * are linked the same way, and selectedField also decides whether the Xtream fields or the M3U
 * field are visible. Loading starts only after all observers are attached, so the loaded values
 * land in the form. A true closeEvent ends the screen, and handleEditorDone records the field it
 * acted on in inputField.
 */
package com.albevo.wave_iptv;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.albevo.wave_iptv.viewmodels.EditPlaylistViewModel;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.myapp.wave.R;

import androidx.media3.exoplayer.audio.c_2;
import app.ui.EditPlaylistClickListener;
import app.ui.EditorActionHandler;
import app.ui.PlaylistEditHolder;
import app.ui.TextChangeWatcher;

/**
 * Edits one playlist (extra "playlist_id"): name, type, server and credentials or M3U URL. Save
 * checks changed Xtream credentials against the server before storing them; the screen closes on
 * the view model's close event with RESULT_OK.
 */
public class EditPlaylistActivity extends BaseActivity {
    public EditPlaylistViewModel viewModel;
    /** The field that last took the edit focus; focus returns to it after a dialog. */
    public TextInputEditText inputField;
    public TextInputEditText nameInput, serverUrlInput, usernameInput, passwordInput, m3uUrlInput;
    public RadioGroup typeGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_edit_playlist);
        // Scoped to the activity, so the view model and its LiveData outlive a configuration
        // change; observers registered with this are removed at destruction.
        viewModel = new ViewModelProvider(this).get(EditPlaylistViewModel.class);

        ((TextView) findViewById(R.id.tvEditPlaylistTitle)).setText(R.string.edit_playlist_title);
        nameInput = findViewById(R.id.etPlaylistName);
        typeGroup = findViewById(R.id.rgPlaylistType);
        serverUrlInput = findViewById(R.id.etServerUrl);
        usernameInput = findViewById(R.id.etUsername);
        passwordInput = findViewById(R.id.etPassword);
        m3uUrlInput = findViewById(R.id.etM3uUrl);
        // Starts at the name field until a field finishes an edit.
        inputField = nameInput;

        nameInput.addTextChangedListener(new TextChangeWatcher(new PlaylistEditHolder(this, 0), 1));
        serverUrlInput.addTextChangedListener(new TextChangeWatcher(new PlaylistEditHolder(this, 1), 1));
        usernameInput.addTextChangedListener(new TextChangeWatcher(new PlaylistEditHolder(this, 3), 1));
        passwordInput.addTextChangedListener(new TextChangeWatcher(new PlaylistEditHolder(this, 4), 1));
        m3uUrlInput.addTextChangedListener(new TextChangeWatcher(new PlaylistEditHolder(this, 5), 1));
        // All five fields share the same click and editor-action setup.
        for (TextInputEditText field : new TextInputEditText[]{nameInput, serverUrlInput, usernameInput, passwordInput, m3uUrlInput}) {
            field.setOnClickListener(new EditPlaylistClickListener(this, 0));
            field.setOnEditorActionListener(new EditorActionHandler(this, 1));
        }
        ((Button) findViewById(R.id.btnSave)).setOnClickListener(new EditPlaylistClickListener(this, 1));
        ((Button) findViewById(R.id.btnCancel)).setOnClickListener(new EditPlaylistClickListener(this, 2));
        typeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            boolean xtream = checkedId == R.id.rbId;
            // Writes only on a real change. When the observer below checks the matching button,
            // this listener finds the value already equal and stops. A null value reads as "null"
            // and so counts as M3U.
            if (xtream != "id".equalsIgnoreCase(String.valueOf(viewModel.selectedField.getValue()))) {
                viewModel.selectedField.setValue(xtream ? "id" : "M3U");
            }
        });

        // The loaded playlist fills the form; errors show on their field or as a toast.
        viewModel.nameInput.observe(this, value -> showText(nameInput, value));
        viewModel.serverUrlInput.observe(this, value -> showText(serverUrlInput, value));
        viewModel.usernameInput.observe(this, value -> showText(usernameInput, value));
        viewModel.passwordInput.observe(this, value -> showText(passwordInput, value));
        viewModel.urlInput.observe(this, value -> showText(m3uUrlInput, value));
        viewModel.selectedField.observe(this, type -> {
            // Any value other than "id" (ignoring case), null included, means the M3U form.
            boolean xtream = "id".equalsIgnoreCase((String) type);
            typeGroup.check(xtream ? R.id.rbId : R.id.rbM3uUrl);
            findViewById(R.id.IdFields).setVisibility(xtream ? View.VISIBLE : View.GONE);
            findViewById(R.id.tilM3uUrl).setVisibility(xtream ? View.GONE : View.VISIBLE);
        });
        // A null error clears the field's error.
        viewModel.nameError.observe(this, error -> ((TextInputLayout) findViewById(R.id.tilPlaylistName)).setError((String) error));
        viewModel.urlError.observe(this, error -> ((TextInputLayout) findViewById(R.id.tilServerUrl)).setError((String) error));
        // Both streams go through showMessage, which ignores null, non-text and empty values.
        viewModel.saveStatus.observe(this, this::showMessage);
        viewModel.errorMessage.observe(this, this::showMessage);
        viewModel.closeEvent.observe(this, closed -> {
            // Only TRUE closes the screen; false or null leave it open.
            if (Boolean.TRUE.equals(closed)) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // -1 when the extra is missing; the load task receives that value unchanged.
        long playlistId = getIntent().getLongExtra("playlist_id", -1L);
        // Set before the task is queued, so the loading state is already on when the work starts.
        viewModel.isLoading.setValue(true);
        viewModel.executor.execute(new c_2(viewModel, playlistId, 8));
    }

    private static void showText(TextInputEditText field, Object value) {
        String text = value == null ? "" : value.toString();
        // Equal text is left alone, because setText would fire the field's watcher again and reset
        // the cursor.
        if (!text.equals(String.valueOf(field.getText()))) {
            field.setText(text);
        }
    }

    private void showMessage(Object message) {
        if (message instanceof String && !((String) message).isEmpty()) {
            Toast.makeText(this, (String) message, Toast.LENGTH_LONG).show();
        }
    }

    /** A clicked field opens the keyboard once it has the focus. */
    public final void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT requests the keyboard as a response to the user's own action.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Done, Go or Next on a field: the keyboard closes and the field keeps its text. */
    public final void handleEditorDone(View view, boolean clearFocus) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (view instanceof TextInputEditText) {
            // Only the form's text fields are recorded here.
            inputField = (TextInputEditText) view;
        }
        if (clearFocus) {
            // With clearFocus false, the field keeps the focus while the keyboard is closed.
            view.clearFocus();
        }
    }
}
