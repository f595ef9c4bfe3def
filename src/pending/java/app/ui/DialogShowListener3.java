/*
 * When its dialog appears, scrolls the dialog's list to the item the adapter reports as selected.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.PreferencesFragment;

public final class DialogShowListener3 implements DialogInterface.OnShowListener {
    public final int kind;
    public final RecyclerView list;
    public final MultiViewAdapter provider;

    /**
     * The fragment argument is not kept; only the list and adapter are stored.
     */
    public DialogShowListener3(PreferencesFragment preferencesFragment, RecyclerView recyclerView, MultiViewAdapter parseRunnable, int i) {
        this.kind = i;
        this.list = recyclerView;
        this.provider = parseRunnable;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // Every kind value takes the same path, so kind does not change behaviour.
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            default:
                int index = this.provider.findSelectedIndex();
                // Done in onShow so the list already belongs to a shown dialog when it is
                // scrolled.
                PreferencesFragment.scrollToPosition(this.list, index);
                return;
        }
    }
}
