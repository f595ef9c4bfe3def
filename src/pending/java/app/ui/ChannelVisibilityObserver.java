package app.ui;

import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ChannelVisibilityListFragment;

/**
 * Observateur LiveData de {@link com.albevo.wave_iptv.ChannelVisibilityListFragment},
 * discriminé par {@code kind} :
 *
 * <ul>
 *   <li>{@code FOCUSED_GROUP} — groupe reçu + dernier groupe connu du ViewModel,
 *       puis rafraîchissement ;</li>
 *   <li>autres valeurs — état de tri + mise à jour du libellé
 *       "A-Z/Z-A" du bouton de tri.</li>
 * </ul>
 */
public final class ChannelVisibilityObserver implements Observer {

    /**
     * With kind 0 the value is cast to Long; with any other kind it is cast to ChannelSortMode. A
     * value of the wrong type throws ClassCastException.
     */
    static final int FOCUSED_GROUP = 0;

    public final int kind;
    public final ChannelVisibilityListFragment fragment;

    public ChannelVisibilityObserver(final ChannelVisibilityListFragment fragment, final int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Object value) {
        switch (kind) {
            case FOCUSED_GROUP -> onChangedFocusedGroup((Long) value);
            default -> onChangedSortMode((ChannelSortMode) value);
        }
    }

    /**
     * Mémorise le groupe reçu (-1 si absent) et le dernier groupe connu du
     * ViewModel (-1 si absent), puis rafraîchit la liste.
     */
    private void onChangedFocusedGroup(final Long id) {
        ChannelVisibilityListFragment f = fragment;
        // A null id is stored as -1.
        long newValue = (id != null) ? id : -1;
        f.focusedGroupId = newValue;
        // The view model's selected group is read once, at the moment of this change.
        Long lastGroupId = (Long) f.viewModel.selectedGroupId.getValue();
        if (lastGroupId != null) {
            f.lastGroupId = lastGroupId;
        } else {
            f.lastGroupId = -1;
        }
        // Refreshes only after both group fields are set.
        f.refreshChannels();
    }

    /**
     * Met à jour le libellé du bouton de tri puis applique le mode reçu.
     */
    private void onChangedSortMode(final ChannelSortMode mode) {
        ChannelVisibilityListFragment f = fragment;
        TextView sortMode = f.sortButton;
        if (sortMode != null) {
            // A null mode is labeled as NONE. The button shows the other order: ascending shows
            // Z-A and every other mode shows A-Z. applySort still receives the original, possibly
            // null, mode.
            ChannelSortMode m = (mode != null) ? mode : ChannelSortMode.NONE;
            if (m == ChannelSortMode.ALPHA_ASC) {
                sortMode.setText(R.string.button_channel_sort_alpha_za);
            } else {
                sortMode.setText(R.string.button_channel_sort_alpha_az);
            }
        }
        f.applySort(mode, true);
    }
}
