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
import onboarding.listeners.UrlConnectionClickListener;

/**
 * The older M3U URL slide (http or https required, a warning when the URL names no .m3u). The wizard
 * no longer adds it; the connection menu took its place.
 */
public class UrlConnectionFragment extends Fragment {
    public EditText urlInput;
    public OnboardingAnalytics onboardingAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onboardingAnalytics = new OnboardingAnalytics(requireContext());
        LinearLayout form = new LinearLayout(requireContext());
        form.setOrientation(LinearLayout.VERTICAL);
        urlInput = new EditText(requireContext());
        urlInput.setHint(R.string.onboarding_url_method_title);
        urlInput.setSingleLine(true);
        form.addView(urlInput);
        Button load = new Button(requireContext());
        load.setText(R.string.btn_ok);
        load.setOnClickListener(new UrlConnectionClickListener(this, 1));
        form.addView(load);
        return form;
    }
}
