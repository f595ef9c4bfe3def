/*
 * Builds, in code rather than from the inflater, a vertical form with three single-line text
 * fields above an OK button. field() creates each input, sets its hint from a string resource and
 * appends it, so the order on screen is server, user name, password. The inputs and the analytics
 * object are public fields. The button's IdConnectionClickListener receives the fragment itself
 * and the value 1.
 */
package com.albevo.wave_iptv.onboarding.slides;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.myapp.wave.R;

import app.onboarding.OnboardingAnalytics;
import onboarding.listeners.IdConnectionClickListener;

/**
 * The older Xtream slide (server, user name and password, each required). The wizard no longer adds
 * it; the connection menu took its place.
 */
public class IdConnectionFragment extends Fragment {
    public EditText serverInput;
    public EditText usernameInput;
    public EditText passwordInput;
    public OnboardingAnalytics onboardingAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created anew in every onCreateView, so a recreated view gets a fresh
        // OnboardingAnalytics.
        onboardingAnalytics = new OnboardingAnalytics(requireContext());
        LinearLayout form = new LinearLayout(requireContext());
        form.setOrientation(LinearLayout.VERTICAL);
        serverInput = field(form, R.string.text_serveur);
        usernameInput = field(form, R.string.text_nom_utilisateur);
        passwordInput = field(form, R.string.text_mot_de_passe);
        Button load = new Button(requireContext());
        load.setText(R.string.btn_ok);
        load.setOnClickListener(new IdConnectionClickListener(this, 1));
        form.addView(load);
        return form;
    }

    /**
     * Appends to form as a side effect and returns the new input, so the call order sets the order
     * of the fields.
     */
    private EditText field(LinearLayout form, int hint) {
        EditText input = new EditText(requireContext());
        input.setHint(hint);
        input.setSingleLine(true);
        form.addView(input);
        return input;
    }
}
