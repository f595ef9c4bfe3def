/*
 * Pushes each edit of a field into the matching view-model value once the text has changed; the
 * two earlier callbacks do nothing.
 */
package ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.albevo.wave_iptv.AddPlaylistActivity;

/**
 * The add-playlist fields as typed, by field: 0 the name, 1 the playlist URL, 2 the optional EPG
 * URL. A typed field clears its error.
 */
public final class BatchSaveCallback implements TextWatcher {
    public final AddPlaylistActivity activity;
    public final int field;

    public BatchSaveCallback(AddPlaylistActivity activity, int field) {
        this.activity = activity;
        this.field = field;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        switch (field) {
            case 0:
                activity.viewModel.playlistName.setValue(text);
                // The name and URL fields clear their layout's error on any change, including when
                // the text is emptied.
                activity.nameLayout.setError(null);
                return;
            case 1:
                activity.viewModel.playlistUrl.setValue(text);
                activity.serverUrlLayout.setError(null);
                return;
            // Any field number other than 0 or 1 writes the EPG URL, and that field has no error
            // to clear.
            default:
                activity.viewModel.epgUrl.setValue(text);
        }
    }
}
