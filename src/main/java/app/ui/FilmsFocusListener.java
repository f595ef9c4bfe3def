/*
 * Focus listener for FilmsActivity views. Kinds 0 and 1 both pass the change to animateFocus; any
 * other kind tints an ImageView with the accent colour while focused and with white once focus
 * leaves.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.FilmsActivity;

import androidx.core.content.ContextCompat;

public final class FilmsFocusListener implements View.OnFocusChangeListener {
    public final int kind;
    public final FilmsActivity activity;

    public FilmsFocusListener(FilmsActivity filmsActivity, int kind) {
        this.kind = kind;
        this.activity = filmsActivity;
    }

    public final void onFocusChange(View view, boolean hasFocus) {
        FilmsActivity filmsActivity = this.activity;
        switch (this.kind) {
            case 0:
                filmsActivity.animateFocus(view, hasFocus);
                return;
            case 1:
                filmsActivity.animateFocus(view, hasFocus);
                return;
            default:
                filmsActivity.getClass();
                // This branch casts the view to ImageView, so a listener of this kind on any other
                // view throws ClassCastException.
                if (hasFocus) {
                    ((ImageView) view).setColorFilter(ContextCompat.getColor(filmsActivity, R.color.accent_color));
                    return;
                } else {
                    ((ImageView) view).setColorFilter(ContextCompat.getColor(filmsActivity, android.R.color.white));
                    return;
                }
        }
    }
}
