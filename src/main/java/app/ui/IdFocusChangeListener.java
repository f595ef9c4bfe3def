/*
 * Focus listener for a fragment, with two behaviours chosen by mode. Mode 0 looks up the focused
 * view's resource entry name and falls back to a string resource when that fails. Any other mode
 * first forwards the event to the fragment's own focus listener. Then, when the URL field loses
 * focus, it prefixes the trimmed text with the http prefix string unless the text already starts
 * with the http or https prefix.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import com.myapp.wave.R;
import com.albevo.wave_iptv.IdFragment;

public final class IdFocusChangeListener implements android.view.View.OnFocusChangeListener {
    public final int mode;
    public final IdFragment fragment;

    public IdFocusChangeListener(IdFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        switch (mode) {
            case 0:
                // Resolves the focused view's id name; the result is not used.
                IdFragment fragment = this.fragment;
                String unknownId = fragment.getString(R.string.text_unknown_id);
                String viewId;
                try {
                    // getResourceEntryName throws when the view has no id or the id is not a
                    // resource, so the catch supplies the fallback name.
                    viewId = v.getResources().getResourceEntryName(v.getId());
                } catch (Exception e) {
                    viewId = unknownId;
                }
                break;

            default:
                // Prepends the http prefix when the URL field loses focus without a scheme.
                IdFragment f = this.fragment;
                // Delegation runs before the URL check for every view and in both focus
                // directions.
                f.focusListener.onFocusChange(v, hasFocus);
                if (v.getId() == R.id.editTextUrl && !hasFocus) {
                    final String TAG = "IdFragment";
                    Log.d(TAG, "URL field lost focus, checking/adding http://");
                    String url = f.urlInput.getText().toString().trim();
                    // Empty text is left as it is, so a cleared field never becomes a bare prefix.
                    // Example: 'example.tv:8080' gets the http prefix put in front of it.
                    if (!url.isEmpty() && !url.startsWith(f.getString(R.string.text_http_prefix)) && !url.startsWith(f.getString(R.string.text_https_prefix))) {
                        Log.d(TAG, "Adding http:// to URL: " + url);
                        // The trimmed text is written back, so surrounding spaces are also
                        // dropped, but only when the prefix is added.
                        f.urlInput.setText(f.getString(R.string.text_http_prefix) + url);
                    }
                }
                break;
        }
    }
}
