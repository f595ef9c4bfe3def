/*
 * Runs one of two guide-fragment jobs chosen by kind: restoring the saved channel selection in the
 * grid, or rechecking the visible programs.
 */
package app.ui;

import com.albevo.wave_iptv.EpgFragment;

import kotlin.text.StringsKt;

/**
 * Tâches de {@link com.albevo.wave_iptv.EpgFragment} :
 *
 * <ul>
 *   <li>{@link #RESTORE} — sélectionne la chaîne enregistrée si sa position est
 *       connue et mémorise son identifiant, sinon applique la sélection par défaut ;</li>
 *   <li>autres valeurs — revérifie les programmes visibles.</li>
 * </ul>
 */
public final class EpgFragmentTask2 implements Runnable {
    static final int RESTORE = 0;

    public final int kind;
    public final EpgFragment fragment;

    public EpgFragmentTask2(final int kind, final EpgFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        EpgFragment fragment = this.fragment;
        if (kind == RESTORE) {
            String savedContextualChannelId = ChannelCache.getSavedChannelId();
            // A null, blank or unmapped saved id, or any exception while restoring, falls through
            // to selectDefaultChannel.
            if (savedContextualChannelId != null) {
                try {
                    if (!StringsKt.isBlank(savedContextualChannelId)) {
                        Integer groupPosition = fragment.channelPositions.positionOf(savedContextualChannelId);
                        if (groupPosition != null && groupPosition >= 0) {
                            fragment.getChannelGrid().selectPosition(groupPosition);
                            int channelId = -1;
                            try {
                                // A non-numeric saved id still selects its grid position but
                                // records -1 as the restored channel id.
                                channelId = Integer.parseInt(savedContextualChannelId);
                            } catch (NumberFormatException ignored) {
                            }
                            fragment.restoredChannelId = channelId;
                            // Returning here skips the default selection once the saved channel
                            // has been selected.
                            return;
                        }
                    }
                } catch (Exception e) {
                }
            }
            fragment.selectDefaultChannel();
        } else {
            fragment.recheckVisiblePrograms();
        }
    }
}
