package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.albevo.wave_iptv.AddEditProfileActivity;
import com.albevo.wave_iptv.viewmodels.AddEditProfileViewModel;

/**
 * {@link TextWatcher} unique discriminé par {@code kind} :
 * <ul>
 *   <li>0 — nom du profil de {@link AddEditProfileActivity} ;</li>
 *   <li>1 — champ de profil de {@link PlaylistEditHolder} selon son mode.</li>
 * </ul>
 * (Les variantes de TextInputLayout et de SearchView, internes à ces bibliothèques, ne sont plus là.)
 *
 * Le champ {@code target} est typé {@code Object} et converti selon {@code kind}.
 */
public final class TextChangeWatcher implements TextWatcher {

    public final int kind;
    public final Object target;

    /**
     * target must match kind: the casts in the callbacks throw ClassCastException otherwise.
     */
    public TextChangeWatcher(final Object target, final
    int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        switch (kind) {
            case 0 -> onTextChangedProfileName((AddEditProfileActivity) target, s);
            default -> onTextChangedAvatarOptions((PlaylistEditHolder) target, s);
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }

    private void handleChangeSlotD(final int start, final int count, final int after, final CharSequence s) {
    }

    private void handleChangeSlotE(final int start, final int count, final int after, final CharSequence s) {
    }

    private void handleChangeSlotF(final int start, final int count, final int after, final CharSequence s) {
    }

    private void handleChangeSlotG(final int start, final int count, final int after, final CharSequence s) {
    }

    private void handleChangeSlotH(final int start, final int count, final int after, final CharSequence s) {
    }

    /**
     * Transmet le texte au champ du ViewModel correspondant au mode du holder.
     */
    private void onTextChangedAvatarOptions(final PlaylistEditHolder target, final CharSequence s) {
        String v = s.toString();
        // Modes 0 to 4 write name, server URL, EPG URL, username and password; any other mode
        // writes the M3U URL. The raw text is sent, so empty strings and spaces reach the view model as
        // typed.
        switch (target.mode) {
            case 0 -> target.activity.viewModel.nameInput.setValue(v);
            case 1 -> target.activity.viewModel.serverUrlInput.setValue(v);
            case 2 -> target.activity.viewModel.epgInput.setValue(v);
            case 3 -> target.activity.viewModel.usernameInput.setValue(v);
            case 4 -> target.activity.viewModel.passwordInput.setValue(v);
            default -> target.activity.viewModel.urlInput.setValue(v);
        }
    }

    /**
     * Transmet le nom du profil au ViewModel et efface l'erreur du champ.
     */
    private void onTextChangedProfileName(final AddEditProfileActivity activity, final CharSequence s) {
        AddEditProfileViewModel viewModel = activity.viewModel;
        String v = s.toString();
        viewModel.profileName.setValue(v);
        // The field error is cleared on every edit, so a validation message disappears as soon as
        // the text changes.
        activity.nameLayout.setError(null);
    }

    private void handleAfterTextExtra(final Editable s) {
    }

    private void handleAfterText(final Editable s) {
    }

    private void handleAfterTextAlt(final Editable s) {
    }
}
