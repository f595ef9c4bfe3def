/*
 * Handles the Confirm press by scanning the radio buttons alongside the parallel codes and names
 * arrays. It asks the fragment to change the language for the first checked entry whose code
 * differs from currentLang, then closes the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.albevo.wave_iptv.PreferencesFragment;

/** The language picker's Confirm button: applies the checked language if it changed, then closes. */
public final class LanguageConfirmClickListener implements View.OnClickListener {
    public final PreferencesFragment fragment;
    public final RadioGroup group;
    public final RadioButton[] radios;
    public final String[] codes;
    public final String[] names;
    public final String currentLang;
    public final Dialog dialog;

    public LanguageConfirmClickListener(PreferencesFragment fragment, RadioGroup group, RadioButton[] radios, String[] codes, String[] names, String currentLang, Dialog dialog) {
        this.fragment = fragment;
        this.group = group;
        this.radios = radios;
        this.codes = codes;
        this.names = names;
        this.currentLang = currentLang;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // radios, codes and names must line up by index. For example, with radios[2] checked and
        // codes[2] not equal to currentLang, changeLanguage(codes[2], names[2]) runs and the loop
        // stops.
        for (int i = 0; i < radios.length; i++) {
            if (radios[i].isChecked() && !codes[i].equals(currentLang)) {
                fragment.changeLanguage(codes[i], names[i]);
                break;
            }
        }
        // Runs whether or not a change was made, so confirming the current language only closes
        // the picker.
        dialog.dismiss();
    }
}
