package app.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.textfield.TextInputLayout;
import com.albevo.wave_iptv.AddEditProfileActivity;
import com.albevo.wave_iptv.viewmodels.AddEditProfileViewModel;

/**
 * {@link TextWatcher} unique discriminé par {@code kind} :
 * <ul>
 *   <li>0 — nom du profil de {@link AddEditProfileActivity} ;</li>
 *   <li>1 — champ de profil de {@link PlaylistEditHolder} selon son mode ;</li>
 *   <li>2 — {@link TextInputLayout}, après modification du texte ;</li>
 *   <li>autres valeurs — {@link SearchView}.</li>
 * </ul>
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
        // Kind 2 does nothing here; it acts in afterTextChanged.
        switch (kind) {
            case 0 -> onTextChangedProfileName((AddEditProfileActivity) target, s);
            case 1 -> onTextChangedAvatarOptions((PlaylistEditHolder) target, s);
            case 2 -> {
            }
            default -> onTextChangedSearch((SearchView) target, s);
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {
        switch (kind) {
            case 2 -> handleAfterTextF((TextInputLayout) target, s);
            default -> {
            }
        }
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
     * Met à jour l'état du {@link TextInputLayout} après modification du texte.
     */
    private void handleAfterTextF(final TextInputLayout target, final Editable s) {
        target.u(!target.C0, false);
        if (target.n) {
            target.n(s);
        }
        if (target.v) {
            target.v(s);
        }
    }

    /**
     * Transmet le texte au champ du ViewModel correspondant au mode du holder.
     */
    private void onTextChangedAvatarOptions(final PlaylistEditHolder target, final CharSequence s) {
        String v = s.toString();
        // Modes 0 to 4 write name, server URL, port, username and password; any other mode writes
        // the EPG URL. The raw text is sent, so empty strings and spaces reach the view model as
        // typed.
        switch (target.mode) {
            case 0 -> target.activity.viewModel.profileName.k(v);
            case 1 -> target.activity.viewModel.serverUrl.k(v);
            case 2 -> target.activity.viewModel.serverPort.k(v);
            case 3 -> target.activity.viewModel.username.k(v);
            case 4 -> target.activity.viewModel.password.k(v);
            default -> target.activity.viewModel.epgUrl.k(v);
        }
    }

    /**
     * Transmet le nom du profil au ViewModel et efface l'erreur du champ.
     */
    private void onTextChangedProfileName(final AddEditProfileActivity activity, final CharSequence s) {
        AddEditProfileViewModel viewModel = activity.viewModel;
        String v = s.toString();
        viewModel.profileName.k(v);
        // The field error is cleared on every edit, so a validation message disappears as soon as
        // the text changes.
        activity.nameLayout.setError(null);
    }

    /**
     * Met à jour les boutons de la {@link SearchView} et notifie son écouteur
     * lorsque la requête change.
     */
    private void onTextChangedSearch(final SearchView searchView, final CharSequence s) {
        boolean empty = TextUtils.isEmpty(searchView.d0 = searchView.s.getText());
        searchView.y(!empty);
        int visibility = View.GONE;
        if (searchView.b0 && !searchView.R && empty) {
            searchView.x.setVisibility(View.GONE);
            visibility = View.VISIBLE;
        }
        searchView.z.setVisibility(visibility);
        searchView.u();
        searchView.x();
        // The listener fires only when the text differs from the text stored by the previous call.
        if (searchView.N != null && !TextUtils.equals(s, searchView.c0)) {
            searchView.N.i(s.toString());
        }
        // Stored after the check, so the next call compares against this text.
        searchView.c0 = s.toString();
    }

    private void handleAfterTextExtra(final Editable s) {
    }

    private void handleAfterText(final Editable s) {
    }

    private void handleAfterTextAlt(final Editable s) {
    }
}
